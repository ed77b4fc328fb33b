/*
 * Checks TaskOrderValidator.validateTaskOrder on small plans of no-op TestTask tasks declared on a
 * fresh TrialPlan. Each task has a kind, a sample (empty for shared tasks) and the paths it reads,
 * writes and deletes. A valid order must pass and seal the plan. Each invalid one must throw
 * IllegalArgumentException, and three of the four also check its message.
 */
package jp.elvera.variationplugins.vcfpipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jp.elvera.framework.rnaseq.task.PublishableTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The task order rules: reference first, one block per sample, no deletion before the last reader. */
class TaskOrderValidatorTest {
	/**
	 * JUnit gives each test a new empty folder.
	 */
	@TempDir
	Path dir;

	/**
	 * Adds a fresh TestTask and an empty map, so tests state only the kind, sample and paths.
	 */
	private PublishableTask declare(TrialPlan plan, TaskKind kind, String sample, List<Path> inputs, List<Path> outputs,
			List<Path> deletions) {
		return plan.declareTask(new TestTask(), kind, sample, inputs, outputs, deletions, Map.of());
	}

	/**
	 * SUMMARY, which has no sample, may sit between the blocks of A and B. HISAT2 A reads the
	 * fasta that FASTA writes, so FASTA must be its only dependency.
	 */
	@Test
	void referenceThenOneBlockPerSampleIsFrozen() {
		// Declared outputs are resolved under the plan root.
		TrialPlan plan = new TrialPlan(dir.resolve("fastq-to-vcf.t"));
		Path fasta = plan.getRoot().resolve("reference/ref.fasta");
		var tasks = List.of(declare(plan, TaskKind.FASTA, "", List.of(), List.of(fasta), List.of()),
				declare(plan, TaskKind.HISAT2, "A", List.of(fasta), List.of(plan.getRoot().resolve("alignment/A.sam")), List.of()),
				declare(plan, TaskKind.SUMMARY, "", List.of(), List.of(plan.getRoot().resolve("summary.txt")), List.of()),
				declare(plan, TaskKind.HISAT2, "B", List.of(fasta), List.of(plan.getRoot().resolve("alignment/B.sam")), List.of()));

		// Must return normally; any exception fails the test.
		TaskOrderValidator.validateTaskOrder(plan, tasks);

		assertTrue(plan.isSealed());
		assertEquals(List.of(plan.getNode(tasks.get(0))), plan.getNode(tasks.get(1)).dependencies);
	}

	/**
	 * A sample task before the reference task must be rejected.
	 */
	@Test
	void referenceAfterASampleIsRejected() {
		TrialPlan plan = new TrialPlan(dir.resolve("fastq-to-vcf.t"));
		var tasks = List.of(declare(plan, TaskKind.FASTP, "A", List.of(), List.of(plan.getRoot().resolve("pre-alignment/A.json")), List.of()),
				declare(plan, TaskKind.FASTA, "", List.of(), List.of(plan.getRoot().resolve("reference/ref.fasta")), List.of()));

		var error = assertThrows(IllegalArgumentException.class, () -> TaskOrderValidator.validateTaskOrder(plan, tasks));
		assertTrue(error.getMessage().contains("must precede"));
	}

	/**
	 * The order A, B, A splits sample A into two blocks.
	 */
	@Test
	void interleavedSamplesAreRejected() {
		TrialPlan plan = new TrialPlan(dir.resolve("fastq-to-vcf.t"));
		var tasks = List.of(declare(plan, TaskKind.FASTP, "A", List.of(), List.of(plan.getRoot().resolve("pre-alignment/A.json")), List.of()),
				declare(plan, TaskKind.FASTP, "B", List.of(), List.of(plan.getRoot().resolve("pre-alignment/B.json")), List.of()),
				declare(plan, TaskKind.HISAT2, "A", List.of(), List.of(plan.getRoot().resolve("alignment/A.sam")), List.of()));

		var error = assertThrows(IllegalArgumentException.class, () -> TaskOrderValidator.validateTaskOrder(plan, tasks));
		assertTrue(error.getMessage().contains("interleaved"));
	}

	/**
	 * Deleting a file under reference/ is rejected even when it is the only task; the message is
	 * not checked.
	 */
	@Test
	void deletingReferenceDataIsRejected() {
		TrialPlan plan = new TrialPlan(dir.resolve("fastq-to-vcf.t"));
		var tasks = List.of(declare(plan, TaskKind.DELETE, "", List.of(), List.of(), List.of(plan.getRoot().resolve("reference/ref.fasta"))));

		assertThrows(IllegalArgumentException.class, () -> TaskOrderValidator.validateTaskOrder(plan, tasks));
	}

	/**
	 * The third task reads the SAM that the second has already deleted.
	 */
	@Test
	void deletionBeforeTheLastReaderIsRejected() {
		TrialPlan plan = new TrialPlan(dir.resolve("fastq-to-vcf.t"));
		Path sam = plan.getRoot().resolve("alignment/A.sam");
		var tasks = List.of(declare(plan, TaskKind.HISAT2, "A", List.of(), List.of(sam), List.of()),
				declare(plan, TaskKind.DELETE, "A", List.of(), List.of(), List.of(sam)),
				declare(plan, TaskKind.SAM_TO_BAM, "A", List.of(sam), List.of(plan.getRoot().resolve("alignment/A.bam")), List.of()));

		var error = assertThrows(IllegalArgumentException.class, () -> TaskOrderValidator.validateTaskOrder(plan, tasks));
		assertTrue(error.getMessage().startsWith("Deletion precedes its last consumer"));
	}
}
