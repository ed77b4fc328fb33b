package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.util.Map;

import jp.elvera.framework.rnaseq.pipeline.PipelineRunLog;

/** Records the end of one task attempt in the run log; a record that cannot be saved throws. */
final class RecordedAttempt {
	final PipelineRunRecorder recorder;
	private final PipelineRunLog.Attempt attempt;

	RecordedAttempt(PipelineRunRecorder recorder, PipelineRunLog.Attempt attempt) {
		this.recorder = recorder;
		this.attempt = attempt;
	}

	void succeeded(Map<String, Object> result) {
		persistOrThrow(attempt.succeeded(result));
	}

	void failed(Throwable failure) {
		persistOrThrow(attempt.failed(failure));
	}

	void stopped() {
		persistOrThrow(attempt.stopped());
	}

	private static void persistOrThrow(boolean saved) {
		// The IOException escapes unchecked, so succeeded, failed and stopped raise it without
		// declaring it.
		if (!saved) throw sneakyThrow(new IOException("Cannot persist the FASTQ to VCF task attempt."));
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the exception is thrown unchanged; the return type
		// only lets callers write "throw".
		throw (T) thrown;
	}
}
