/*
 * Checks how a RetryFacade created on an input folder decides whether a failed HISAT2 step may
 * retry. Exit code 137 at 8 threads is allowed and halves the count to 4, which is saved beside
 * the trials for any later facade on that folder, and a ticket for that outcome can be armed. A
 * failure that is not a process failure gets no reduction and no ticket, and repeated halvings
 * stop at a retry limit.
 */
package jp.elvera.variationplugins.vcfpipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jp.elvera.framework.rnaseq.task.ProcessFailedException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Automatic retries: a killed HISAT2 run retries with fewer threads, a plain fault is refused. */
class RetryFacadeTest {
	@TempDir
	Path input;

	private PlanNode hisat2Node(Path trial) {
		// A plan with a single HISAT2 task for sample A, used only to obtain its node.
		TrialPlan plan = new TrialPlan(trial);
		var task = plan.declareTask(new TestTask(), TaskKind.HISAT2, "A", List.of(), List.of(plan.getRoot().resolve("alignment/A.sam")),
				List.of(), Map.of());
		return plan.getNode(task);
	}

	@Test
	void killedHisat2RetriesWithHalfTheThreads() throws Exception {
		Path trial = Files.createDirectory(input.resolve("fastq-to-vcf.1"));
		RetryFacade retries = new RetryFacade(input);

		// A HISAT2 process that exited with 137 while running with 8 threads.
		RetryOutcome outcome = retries.decideFailure(hisat2Node(trial), new ProcessFailedException(137, "hisat2 -p 8"), true, 8, trial);

		assertTrue(outcome.status().allowed());
		assertEquals(4, outcome.reduction().reducedTo());
		// lookupCount maps the configured 8 threads to the saved reduced count.
		assertEquals(4, retries.lookupCount(AlignerMode.HISAT2, 8));
		// The reduced mode is saved beside the trials, so a new facade for the folder uses it too.
		assertEquals(4, new RetryFacade(input).lookupCount(AlignerMode.HISAT2, 8));
		assertTrue(retries.armTicket(retries.requestTicket(outcome)));
	}

	@Test
	void plainFailureIsRefusedWithoutTicket() throws Exception {
		Path trial = Files.createDirectory(input.resolve("fastq-to-vcf.1"));
		RetryFacade retries = new RetryFacade(input);

		RetryOutcome outcome = retries.decideFailure(hisat2Node(trial), new IllegalArgumentException("bad option"), true, 8, trial);

		assertFalse(outcome.status().allowed());
		assertNull(outcome.reduction());
		assertNull(retries.requestTicket(outcome));
		// A refused failure saves nothing, so 8 still maps to 8.
		assertEquals(8, retries.lookupCount(AlignerMode.HISAT2, 8));
	}

	@Test
	void retriesStopAtTheLimit() throws Exception {
		Path trial = Files.createDirectory(input.resolve("fastq-to-vcf.1"));
		RetryFacade retries = new RetryFacade(input);
		PlanNode node = hisat2Node(trial);

		RetryOutcome outcome = null;
		// Failures at 8, 4 and then 2 threads; the third one is refused because the limit has been
		// reached.
		for (int threads : new int[] {8, 4, 2}) outcome = retries.decideFailure(node, new ProcessFailedException(137, "hisat2"), true, threads, trial);

		assertFalse(outcome.status().allowed());
		assertTrue(outcome.status().limitReached());
	}
}
