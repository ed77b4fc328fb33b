/*
 * Gives tasks a HistoryResumer wired to their own hooks. verifyProcess acts as the history
 * verifier, running process-usage verification in that directory, and publishMessage reports
 * skipped histories as task notifications.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;

import jp.elvera.framework.rnaseq.pipeline.PipelineProcessUsage;
import jp.elvera.framework.rnaseq.task.PublishableTask;

/** Task base that verifies process usage and publishes messages. */
abstract class ProcessTaskBase extends PublishableTask {
	final void verifyProcess(Path directory) {
		PipelineProcessUsage.verify(directory, builder -> startLogged(builder),
				managedResourcesAttached(), this::cancellationRequested);
	}

	final void publishMessage(String message) {
		notifyPublished(message);
	}

	final HistoryResumer createHistoryResumer(TrialPlan trial) {
		return new HistoryResumer(trial, this::verifyProcess, this::publishMessage);
	}
}
