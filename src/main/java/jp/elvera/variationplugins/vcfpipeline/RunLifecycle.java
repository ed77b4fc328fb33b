/*
 * Tracks one run's status together with a generation counter, so that calls carrying an earlier
 * run's generation can be told apart from the current one. beginRun and resumeRun each increase
 * the generation. requestStop moves to STOPPING, and confirmStop maps the recorded StopKind to its
 * final status.
 */
package jp.elvera.variationplugins.vcfpipeline;

/** State machine for a single run. */
final class RunLifecycle {
	private RunStatus state = RunStatus.IDLE;
	private StopKind stopRequest;
	private long generation;

	long beginRun() {
		if (state == RunStatus.RUNNING || state == RunStatus.STOPPING)
			throw new IllegalStateException("A VCF run is still active");
		state = RunStatus.RUNNING;
		return ++generation;
	}

	long resumeRun() {
		if (state != RunStatus.PAUSED && state != RunStatus.FAILED)
			throw new IllegalStateException("VCF stopping has not been confirmed");
		state = RunStatus.RUNNING;
		return ++generation;
	}

	/**
	 * Accepted from any state, and it overwrites an earlier request.
	 */
	void requestStop(StopKind action) {
		stopRequest = action;
		state = RunStatus.STOPPING;
	}

	/**
	 * Only a completed stop for the current generation while STOPPING takes effect. For example,
	 * after resumeRun returns 4, a late confirmStop(3, true) returns false and changes nothing.
	 */
	boolean confirmStop(long generation, boolean completed) {
		if (this.generation != generation || state != RunStatus.STOPPING || !completed)
			return false;
		state = switch (stopRequest) {
		case PAUSE -> RunStatus.PAUSED;
		case STOP -> RunStatus.STOPPED;
		case CLOSE -> RunStatus.CLOSED;
		case ERROR -> RunStatus.FAILED;
		};
		return true;
	}

	void completeRun(long generation) {
		if (isRunningGeneration(generation))
			state = RunStatus.COMPLETED;
	}

	boolean isRunningGeneration(long generation) {
		return state == RunStatus.RUNNING && generation == this.generation;
	}

	boolean isActiveGeneration(long generation) {
		return generation == this.generation
				&& (state == RunStatus.RUNNING || state == RunStatus.COMPLETED);
	}

	boolean isActive() {
		return state == RunStatus.RUNNING || state == RunStatus.STOPPING;
	}

	boolean isHalted() {
		return state == RunStatus.PAUSED || state == RunStatus.FAILED;
	}

	RunStatus getState() {
		return state;
	}

	StopKind getStopRequest() {
		return stopRequest;
	}

	long getGeneration() {
		return generation;
	}
}
