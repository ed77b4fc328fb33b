/*
 * Builds two trial folders with the same four-step plan: a directory step, HISAT2 writing a SAM,
 * SAM to BAM reading that SAM, and a final VCF from the BAM. The earlier trial saves a checkpoint
 * for its BAM step and completes its run. The current trial's queue must then plan RUN, OMIT,
 * REUSE, RUN; when its deferred validation task runs, it copies the old BAM in, records its
 * validation and writes a checkpoint file. A second test takes a lease on a trial whose lock file
 * is empty.
 */
package jp.elvera.variationplugins.vcfpipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;
import jp.elvera.framework.rnaseq.task.PublishableTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resume planning on a small plan whose BAM step an earlier trial validated: the aligner is
 * omitted, the BAM step reused and the VCF step run.
 */
class ResumeDecisionTest {
	@TempDir
	Path parent;

	/**
	 * Both trials are built by this same method, so their plans have the same steps in the same
	 * order; index 2 is always the SAM to BAM node.
	 */
	private static TrialPlan plan(Path trial) throws Exception {
		Files.createDirectories(trial);
		// A random owner id written to the owner file; TrialLease.readOwnerId reads it back for
		// checkpoints and locks.
		Files.writeString(trial.resolve(".subio-directory-owner"), UUID.randomUUID().toString());
		TrialPlan plan = new TrialPlan(trial);
		Path sam = plan.getRoot().resolve("alignment/A.sam");
		Path bam = plan.getRoot().resolve("alignment/A.bam");
		List<PublishableTask> tasks = List.of(
				plan.declareTask(new TestTask(), TaskKind.DIRECTORY, "", List.of(), List.of(), List.of(), Map.of()),
				plan.declareTask(new TestTask(), TaskKind.HISAT2, "A", List.of(), List.of(sam), List.of(), Map.of()),
				plan.declareTask(new TestTask(), TaskKind.SAM_TO_BAM, "A", List.of(sam), List.of(bam), List.of(sam), Map.of()),
				plan.declareTask(new TestTask(), TaskKind.FINAL_VCF, "A", List.of(bam), List.of(plan.getRoot().resolve("output-vcf/A.vcf.gz")),
						List.of(), Map.of()));
		// The plan is frozen before any signatures are computed or queues are built on it.
		plan.freeze(tasks);
		return plan;
	}

	@Test
	void validatedHistoryIsReusedAndTransferred() throws Exception {
		TrialPlan earlier = plan(parent.resolve("fastq-to-vcf.1"));
		PlanNode earlierBam = earlier.getPlan().get(2);
		Path oldBam = Files.writeString(Files.createDirectories(earlier.getRoot().resolve("alignment")).resolve("A.bam"), "bam");
		// The checkpoint stores the trial's owner id, the node's signature from computeSignatures
		// and a manifest that fingerprints the BAM file.
		new CheckpointSession(earlier.getRoot()).save(earlier, earlierBam, TrialLease.readOwnerId(earlier.getRoot()),
				earlier.computeSignatures().get(earlierBam), Map.of("files", List.of(PipelineArtifactChecks.fingerprint(oldBam))), Map.of(), Map.of());
		// The earlier run is completed before the current trial is planned.
		new PipelineRunRecorder(earlier.getRoot(), Map.of(), List.of(), earlier, new VcfTrialQueue(earlier, true)).completeRun();

		TrialPlan current = plan(parent.resolve("fastq-to-vcf.2"));
		// Both callbacks do nothing, so the queue can be built without the window.
		VcfTrialQueue queue = new VcfTrialQueue(current, task -> { }, root -> { });
		var tasks = queue.createQueue();
		((PublishableTask) tasks.toArray()[1]).call();
		tasks.removeFirst();
		tasks.removeFirst();

		List<PlanNode> nodes = current.getPlan();
		// One action per node in plan order: the directory step runs, HISAT2 is omitted, SAM to
		// BAM is reused and the final VCF runs.
		assertEquals(List.of(StepAction.RUN, StepAction.OMIT, StepAction.REUSE, StepAction.RUN),
				nodes.stream().map(node -> queue.outputPlan.stepFor(node).action()).toList());
		assertEquals(List.of(VcfTrialQueue.DeferredValidationTask.class, VcfTrialQueue.ParentDirectoryGuard.class, TestTask.class,
				VcfTrialQueue.OutputValidationTask.class, VcfTrialQueue.FinalVerificationTask.class),
				tasks.stream().map(Object::getClass).toList());

		// Running the deferred validation task carries out the transfer that the three checks
		// below confirm.
		tasks.getFirst().call();

		assertEquals("bam", Files.readString(current.getRoot().resolve("alignment/A.bam")));
		assertTrue(queue.validationResults.containsKey(nodes.get(2)));
		assertTrue(Files.exists(current.getRoot().resolve(".vcf-checkpoints").resolve(nodes.get(2).key + ".json")));
		// The queue's checkpoint is closed before the temp folder is removed.
		queue.closeCheckpoint();
	}

	/**
	 * A lock file that its creator left empty, having stopped before writing its owner id, does not
	 * keep the trial from being leased.
	 */
	@Test
	void trialWithAnEmptyLockFileIsLeased() throws Exception {
		Path trial = plan(parent.resolve("fastq-to-vcf.1")).getRoot();
		// An empty lock file, as a creator that stopped before writing its owner id would leave
		// behind.
		Files.createFile(trial.resolve(".vcf-trial.lock"));
		try (TrialLease lease = TrialLease.acquire(trial)) {
			// After acquire, the lock holds this trial's owner id followed by a newline.
			assertEquals(TrialLease.readOwnerId(trial) + "\n", Files.readString(trial.resolve(".vcf-trial.lock")));
		}
	}
}
