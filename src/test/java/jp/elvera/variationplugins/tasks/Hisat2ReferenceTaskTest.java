/*
 * Runs three preparation tasks against real files. Hisat2ReferenceTask writes the sequence held in
 * a hisat2 index back out as FASTA through hisat2-inspect. FastaIndexTask makes a .fai, and its
 * cleanup removes only an index that it created itself. WorkingDirectoryTask creates a new working
 * folder with an output-vcf subfolder and refuses a folder that already exists. The hisat2 test is
 * skipped unless hisat2-inspect and hisat2-build are both executable under /usr/bin.
 */
package jp.elvera.variationplugins.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Hisat2ReferenceTaskTest {

	@Test
	void writesTheIndexedSequenceAsFasta(@TempDir Path dir) throws Exception {
		Path inspect = Path.of("/usr/bin/hisat2-inspect");
		assumeTrue(Files.isExecutable(inspect) && Files.isExecutable(Path.of("/usr/bin/hisat2-build")),
				"hisat2 is not installed");
		// The check below joins every line after the header, so it holds however hisat2-inspect
		// wraps the sequence.
		String sequence = "TTGACCGATAGGCTAGCTTAGCGGATCCATGCAAGTCGATCGTAGCTAGGCATCGATTGCAGCTAGTC".repeat(4);
		Files.writeString(dir.resolve("ref.fa"), ">chrM\n" + sequence + "\n");
		// The build's output is discarded so that its messages cannot fill an unread pipe and
		// stall it; only the exit code is checked.
		Process build = new ProcessBuilder("hisat2-build", "-q", "ref.fa", "genome").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, build.waitFor());
		Path fasta = dir.resolve("genome.fasta");
		// The index is passed as its genome.3.ht2 file, one of the files hisat2-build writes under
		// the "genome" base name in the same folder.
		var task = new Hisat2ReferenceTask(inspect, dir.resolve("genome.3.ht2"), fasta);

		task.writeReference();

		List<String> lines = Files.readAllLines(fasta);
		assertEquals(">chrM", lines.get(0));
		assertEquals(sequence, String.join("", lines.subList(1, lines.size())));
		// The same task instance refuses a second writeReference with IllegalStateException.
		assertThrows(IllegalStateException.class, task::writeReference);
	}

	/**
	 * Cleanup deletes the index that the task made, and keeps one that was there before, which the
	 * task refuses to overwrite.
	 */
	@Test
	void fastaIndexCleanupDeletesOnlyItsOwnIndex(@TempDir Path dir) throws Exception {
		Path fasta = Files.writeString(dir.resolve("ref.fa"), ">chr1\nACGT\n");
		Path index = dir.resolve("ref.fa.fai");
		var task = new FastaIndexTask(fasta);
		task.createIndex();
		task.cleanup();
		assertFalse(Files.exists(index));

		// This .fai exists before the second task starts, so its createIndex fails with
		// ExecutionException, and its cleanup must leave the file in place.
		Files.writeString(index, "chr1\t4\t6\t4\t5\n");
		var refused = new FastaIndexTask(fasta);
		assertThrows(ExecutionException.class, refused::createIndex);
		refused.cleanup();
		assertTrue(Files.exists(index));
	}

	@Test
	void workingDirectoryMustBeNew(@TempDir Path dir) {
		var result = new WorkingDirectoryTask(dir.resolve("work")).createWorkingDirectory();

		assertEquals(dir.resolve("work/output-vcf"), result.get(WorkingDirectoryTask.OUTPUT_VCF_DIR));
		// A second task on the same path throws IllegalStateException, because the first call has
		// already created the folder.
		assertThrows(IllegalStateException.class, () -> new WorkingDirectoryTask(dir.resolve("work")).createWorkingDirectory());
	}
}
