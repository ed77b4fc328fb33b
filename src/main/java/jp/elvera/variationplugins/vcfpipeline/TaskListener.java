package jp.elvera.variationplugins.vcfpipeline;

import jp.elvera.framework.rnaseq.task.PublishableTask;

/** Receives the tasks of a VCF queue. */
@FunctionalInterface
interface TaskListener {
	/**
	 * Its single abstract method lets a lambda serve as the listener.
	 */
	void onTask(PublishableTask task);
}
