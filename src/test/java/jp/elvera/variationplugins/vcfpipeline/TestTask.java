package jp.elvera.variationplugins.vcfpipeline;

import java.util.Map;

import jp.elvera.framework.rnaseq.task.PublishableTask;

/** A task that does nothing, for declaring plans. */
final class TestTask extends PublishableTask {
	@Override
	public Object call() {
		// This runs no process and returns a small result that is never null.
		return Map.of("class", getClass());
	}

	@Override
	public void cleanup() {
	}
}
