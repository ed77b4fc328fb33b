package jp.elvera.variationplugins.vcfpipeline;

import java.time.Instant;

/** Whether a process is alive and when it started. */
final class ProcessProbe {
	final boolean alive;
	/**
	 * Null when the start instant is unknown.
	 */
	final Instant startedAt;

	/**
	 * Neither value is checked; startedAt is stored as given, null included.
	 */
	ProcessProbe(boolean alive, Instant startedAt) {
		this.alive = alive;
		this.startedAt = startedAt;
	}
}
