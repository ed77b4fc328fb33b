/*
 * Drives the FASTQ to VCF plug-in end to end through its Swing window with the real tools. open
 * fills in the plug-in's preferences, executes the plug-in and finds the panel among the showing
 * windows; click and await then press action buttons and poll conditions on the event thread.
 * Every test runs on its own copy of the reads, taken from one RnaSeqTestData set built once in a
 * static temp folder, so trial folders and the saved HISAT2 mode file never pass from one test to
 * another. After each test, every opened panel is stopped and every window except the host frame
 * is disposed.
 */
package jp.elvera.variationplugins.vcfpipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.rnaseq.status.State;
import jp.elvera.plugins.common.PluginConfigWrapper;
import jp.elvera.variationplugins.FastqToVcfPlugin;
import jp.elvera.variationplugins.vcfpipeline.rnaseq.FastqToVcfRnaSeqPreference;

/**
 * Runs the FASTQ to VCF job as a user does: the plug-in's settings, its window, Run. fastp, hisat2
 * and python3 come from Debian's packages, GATK from tools/gatk/install.sh.
 */
class FastqToVcfRunTest {
	/**
	 * Taken from the variationplugins.gatkJar system property, or from the default path the
	 * install script fills. It is made absolute so that it stays valid when the tools run in
	 * another working directory, such as java's bin folder.
	 */
	static final Path GATK = Path.of(System.getProperty("variationplugins.gatkJar",
			"target/tools/gatk/gatk-4.6.0.0-local.jar")).toAbsolutePath();
	@TempDir
	static Path dir;
	static RnaSeqTestData data;

	@BeforeAll
	static void makeInput() throws Exception {
		assertTrue(Files.isReadable(GATK), GATK + " is missing: run tools/gatk/install.sh");
		data = new RnaSeqTestData(dir, 1500);
		// The platform gets a host frame on the event thread before any plug-in window opens;
		// closeWindows keeps this frame and disposes all other windows.
		SwingUtilities.invokeAndWait(() -> SubioPlatform.getInstance().setMainFrame(new JFrame("host")));
	}

	/**
	 * Every panel that open returned, so that closeWindows can stop its run after the test.
	 */
	static final List<FastqToVcfRnaSeqPanel> opened = new ArrayList<>();

	@AfterEach
	void closeWindows() throws Exception {
		// A run a failed test left behind is stopped first; a running window asks before closing.
		for (FastqToVcfRnaSeqPanel panel : opened) {
			// Stopping each panel, then waiting until its execution gate is inactive, keeps a run
			// left by a failed test from writing to the shared folder or showing dialogs in the
			// next test.
			SwingUtilities.invokeAndWait(() -> panel.requestStop(StopKind.STOP, null));
			await(panel, () -> !panel.executionGate.isActive());
		}
		opened.clear();
		// Disposal runs only after every run has stopped, so no window is asked to close while it
		// is still running.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows())
				.filter(window -> window != SubioPlatform.getInstance().getMainFrame()).forEach(Window::dispose));
	}

	@Test
	void runsBothSamplesToFilteredVcfs() throws Exception {
		// A full run with the real hisat2 and the prepared index; the open-output-folder button
		// becomes visible only when the run has finished.
		FastqToVcfRnaSeqPanel panel = open(readsCopy("run"), "/usr/bin/hisat2", data.index);
		click(panel, RunAction.class);
		await(panel, () -> panel.openOutputFolderButton.isVisible());

		Path work = panel.workingDirectory;
		for (String sample : List.of("sampleA", "sampleB")) {
			assertTrue(Files.isRegularFile(work.resolve("output-vcf/" + sample + ".vcf.gz.tbi")));
			List<String> passing = new ArrayList<>();
			try (var reader = new VCFFileReader(work.resolve("output-vcf/" + sample + ".vcf.gz"))) {
				// Only unfiltered records are kept, each written as contig:start:first alternate
				// base:ID, for example chr1:300:<base>:rs1.
				for (VariantContext variant : reader)
					if (variant.isNotFiltered()) passing.add(variant.getContig() + ":" + variant.getStart() + ":"
							+ variant.getAlternateAllele(0).getBaseString() + ":" + variant.getID());
				assertTrue(reader.getFileHeader().getOtherHeaderLine("VERSION") != null);
			}
			// containsAll allows other passing calls; only these four sites must pass in both
			// samples. Two of them carry dbSNP IDs and two carry ".".
			assertTrue(passing.containsAll(List.of("chr1:300:" + data.alt(0, 300) + ":rs1",
					"chr2:1700:" + data.alt(1, 1700) + ":rs2", "chr1:1000:" + data.alt(0, 1000) + ":.",
					"chr2:2400:" + data.alt(1, 2400) + ":.")), sample + " " + passing);
		}
		for (String file : List.of("summary.txt", "versions.log", "run.log", "run.json", "state.json"))
			assertTrue(Files.isRegularFile(work.resolve(file)), file);
		assertTrue(Files.readString(work.resolve("versions.log")).contains("GATK"));
		// The table model is read through edt so that it is accessed on the event thread; the row
		// is columns 1 to 3 of the first row.
		String row = edt(() -> panel.processTableModel.getValueAt(0, 1) + " | "
				+ panel.processTableModel.getValueAt(0, 2) + " | " + panel.processTableModel.getValueAt(0, 3));
		assertEquals("3,000 (100.00%) | 100.00% | 4 (100.00%)", row);
	}

	@Test
	void refusesAnIndexThatIsNotHt2() throws Exception {
		// The test waits until Run is enabled first, so the later disabled state can only come
		// from the new index path.
		FastqToVcfRnaSeqPanel panel = open(readsCopy("refused"), "/usr/bin/hisat2", data.index);
		await(panel, () -> button(panel, RunAction.class).isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			panel.hisat2IndexPathTextField.setText(dir.resolve("genome.fa").toString());
			// Calling the field's input verifier directly stands in for the user leaving the
			// field, which is when the verifier runs.
			panel.hisat2IndexPathTextField.getInputVerifier().shouldYieldFocus(panel.hisat2IndexPathTextField, null);
		});
		assertFalse(edt(() -> button(panel, RunAction.class).isEnabled()));
	}

	@Test
	void incompleteSettingsKeepRunDisabledWhenASampleIsTicked() throws Exception {
		FastqToVcfRnaSeqPanel panel = open(readsCopy("incomplete"), "/usr/bin/hisat2", data.index);
		await(panel, () -> button(panel, RunAction.class).isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			panel.preference.setGatkJar("");
			// Unticking the second row leaves sampleA ticked and makes the panel check its
			// settings again; with the GATK jar now blank, Run must stay disabled.
			panel.prepareTableModel.setValueAt(false, 1, 3);
		});
		assertFalse(edt(() -> button(panel, RunAction.class).isEnabled()));
	}

	@Test
	void pauseResumesTheRunAndANewRunAfterStopReusesItsOutputs() throws Exception {
		Path reads = readsCopy("resume");
		FastqToVcfRnaSeqPanel panel = open(reads, "/usr/bin/hisat2", data.index);
		// Unticking the second row makes the run cover sampleA alone.
		SwingUtilities.invokeAndWait(() -> panel.prepareTableModel.setValueAt(false, 1, 3));
		click(panel, RunAction.class);
		// The pause is clicked only after sampleA's first status column reports DONE, so there is
		// finished work for the later run to reuse.
		await(panel, () -> panel.statusOf("sampleA", 1).getState() == State.DONE);
		Path work = panel.workingDirectory;
		click(panel, PauseAction.class);
		await(panel, () -> panel.executionGate.getState() == RunStatus.PAUSED);
		click(panel, ResumeAction.class);
		await(panel, () -> panel.statusOf("sampleA", 2).getState() == State.DONE);
		// Resuming continues in the same working directory instead of starting a new trial.
		assertEquals(work, panel.workingDirectory);
		// SAM to BAM is done, and validated, once the run has deleted the SAM
		await(panel, () -> !Files.exists(work.resolve("alignment/sampleA.sam")));
		click(panel, StopAction.class);
		await(panel, () -> panel.executionGate.getState() == RunStatus.STOPPED);
		assertTrue(Files.isRegularFile(work.resolve("alignment/sampleA.bam")));

		// A new Run after Stop is expected to take over the stopped trial's validated outputs, and
		// the log has to show REUSE lines for the fastp and sam_to_bam steps.
		click(panel, RunAction.class);
		await(panel, () -> panel.openOutputFolderButton.isVisible());
		String log = edt(panel.logTextArea::getText);
		assertTrue(log.contains("REUSE fastp-") && log.contains("REUSE sam_to_bam-"), log);
		assertTrue(Files.isRegularFile(panel.workingDirectory.resolve("output-vcf/sampleA.vcf.gz")));
	}

	@Test
	void retriesAFailedHisat2WithFewerThreads() throws Exception {
		assumeTrue(Runtime.getRuntime().availableProcessors() > 1, "one processor: no fewer threads");
		// hisat2 that runs out of memory unless it has a single thread
		Path bin = Files.createDirectories(dir.resolve("bin"));
		// The wrapper hands its arguments to the real hisat2 only when they contain "-p 1"; with
		// any other thread count it prints "Out of memory." and exits with 1. The spaces added
		// around $* let the pattern match even when -p 1 is at the start or end of the argument
		// list.
		Files.writeString(bin.resolve("hisat2"), "#!/bin/sh\ncase \" $* \" in *\" -p 1 \"*) exec /usr/bin/hisat2 \"$@\";; esac\n"
				+ "echo 'Out of memory.' >&2\nexit 1\n");
		bin.resolve("hisat2").toFile().setExecutable(true);
		// The same bin folder also provides the real hisat2-inspect through a symbolic link.
		Files.createSymbolicLink(bin.resolve("hisat2-inspect"), Path.of("/usr/bin/hisat2-inspect"));
		Path reads = readsCopy("retry");
		FastqToVcfRnaSeqPanel panel = open(reads, bin.resolve("hisat2").toString(), data.index);
		SwingUtilities.invokeAndWait(() -> panel.prepareTableModel.setValueAt(false, 1, 3));
		click(panel, RunAction.class);
		await(panel, () -> panel.workingDirectory != null);
		// The first trial's folder is kept; the retry is expected in a different working directory
		// that gets through sampleA's second status column.
		Path failed = panel.workingDirectory;
		await(panel, () -> !failed.equals(panel.workingDirectory) && panel.statusOf("sampleA", 2) != null
				&& panel.statusOf("sampleA", 2).getState() == State.DONE);
		assertTrue(Files.readString(failed.resolve("run.log")).contains("HISAT2_MODE_SWITCHED"));
		// The mode file in the reads folder records a single thread, and the failed trial's
		// run.log records the switch.
		assertTrue(Files.readString(reads.resolve(ThreadModeController.HISAT2_MODE_FILE)).contains("\"threads\":1"));
		click(panel, StopAction.class);
		await(panel, () -> panel.executionGate.getState() == RunStatus.STOPPED);
	}

	/** Opens the plug-in's window with its settings filled in and the reads' folder chosen. */
	static FastqToVcfRnaSeqPanel open(Path reads, String hisat2, Path index) throws Exception {
		// Each reads folder gets its own settings file, named after the folder, so no two tests
		// share preferences.
		var config = new PluginConfigWrapper(dir.resolve("settings-" + reads.getFileName() + ".properties"));
		var plugin = new FastqToVcfPlugin(config);
		var preference = (FastqToVcfRnaSeqPreference) plugin.getPreference();
		config.setProperty("fastqToVcfRnaSeq.python3Executable", "/usr/bin/python3");
		preference.setFastpExecutable("/usr/bin/fastp");
		preference.setHisat2Executable(hisat2);
		preference.setHisat2Index(index.toString());
		preference.setJava17Executable(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		preference.setGatkJar(GATK.toString());
		preference.setGtf(data.gtf.toString());
		preference.setDbSnpVcf(data.dbSnp.toString());
		// The plug-in is executed on the event thread, and the panel is then looked up as the
		// first one found in a showing window.
		SwingUtilities.invokeAndWait(() -> plugin.execute(null));
		FastqToVcfRnaSeqPanel panel = edt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(window -> find(window, FastqToVcfRnaSeqPanel.class)).filter(p -> p != null).findFirst().orElseThrow());
		opened.add(panel);
		SwingUtilities.invokeAndWait(() -> {
			panel.pairedEndButton.setSelected(true);
			panel.directoryTextField.setText(reads.toString());
			// Paired-end mode and the folder are set before refreshSamplesFromFolder, so that the
			// sample table lists the copied reads.
			panel.refreshSamplesFromFolder();
		});
		return panel;
	}

	/** Copies the reads into a folder of their own, so that each run sees only its own trials. */
	static Path readsCopy(String name) throws Exception {
		// The folder names are fixed, so each name may be used only once while the shared temp
		// folder exists.
		Path copy = Files.createDirectories(dir.resolve(name));
		try (var files = Files.list(data.fastqDir)) {
			for (Path file : files.toList()) Files.copy(file, copy.resolve(file.getFileName()));
		}
		return copy;
	}

	/** Clicks the panel's button of the given action once it is enabled. */
	static void click(FastqToVcfRnaSeqPanel panel, Class<?> action) throws Exception {
		// Waits, within await's time limit, until a matching button is showing and enabled; only
		// then does it click.
		await(panel, () -> button(panel, action) != null && button(panel, action).isEnabled());
		SwingUtilities.invokeAndWait(() -> button(panel, action).doClick());
	}

	/**
	 * Depth-first search for the first showing button whose Action is an instance of the given
	 * class; returns null if there is none.
	 */
	static AbstractButton button(Container container, Class<?> action) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton button && action.isInstance(button.getAction()) && button.isShowing())
				return button;
			// The nested search is run again to return the same button it just found.
			if (child instanceof Container inner && button(inner, action) != null) return button(inner, action);
		}
		return null;
	}

	/**
	 * Depth-first search that returns the component itself or its first descendant of the given
	 * type, or null.
	 */
	static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) return type.cast(component);
		if (component instanceof Container container)
			for (Component child : container.getComponents())
				if (find(child, type) != null) return find(child, type);
		return null;
	}

	/**
	 * Waits for the condition on the event thread; answers "Delete" to the question about the
	 * reference data and fails on an error message.
	 */
	static void await(FastqToVcfRnaSeqPanel panel, BooleanSupplier condition) throws Exception {
		// 12000 polls, 100 ms apart, give a run about 20 minutes before the test fails.
		for (int i = 0; i < 12000; i++) {
			if (edt(condition::getAsBoolean)) return;
			// Only showing dialogs whose content pane holds a JOptionPane first are examined.
			String error = edt(() -> {
				for (Window window : Window.getWindows())
					if (window.isShowing() && window instanceof JDialog dialog
							&& dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
						if ("Reference data".equals(dialog.getTitle())) {
							// Setting the pane's value before disposing the dialog is how the
							// "Reference data" question is answered with "Delete".
							pane.setValue("Delete");
							dialog.dispose();
						} else {
							// Any other option-pane dialog is closed and counts as an error; its
							// message fails the test together with the run log.
							dialog.dispose();
							return String.valueOf(pane.getMessage());
						}
					}
				return null;
			});
			assertEquals(null, error, () -> "Message shown; log:\n" + panel.logTextArea.getText());
			Thread.sleep(100);
		}
		// Reached only when no poll found the condition true.
		assertFalse(true, "Timed out; log:\n" + panel.logTextArea.getText());
	}

	/**
	 * Runs the callable on the event thread and blocks until it returns; a thrown exception comes
	 * back as an ExecutionException. Calling it on the event thread itself would wait forever.
	 */
	static <T> T edt(Callable<T> callable) throws Exception {
		var task = new FutureTask<>(callable);
		SwingUtilities.invokeLater(task);
		return task.get();
	}
}
