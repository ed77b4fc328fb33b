/*
 * Drives the SnpEff annotation window end to end. A one-time setup runs a shell script that
 * installs SnpEff into the plugin folder. Each test then opens the window through openFrame,
 * clicks Annotate with invokeLater so the test thread stays free, and polls for the resulting
 * message dialog with closeMessage before reading the written files. Each test sets the frame
 * field, and closeFrame disposes it afterwards. One test replaces the installed jar with a small
 * compiled program and moves the original back in a finally block.
 */
package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.elvera.framework.ui.PlaceholderTextField;

/**
 * Annotate VCF through its window, with Debian's SnpEff set up offline by tools/snpeff/setup.sh.
 */
class AnnotateVcfFrameTest {

	/**
	 * A minimal header with one INFO definition; every test appends exactly one data line, which
	 * dataLine relies on when it asserts a single non-header line.
	 */
	private static final String HEADER = "##fileformat=VCFv4.2\n##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">\n"
			+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

	private AnnotateVcfFrame frame;

	@BeforeAll
	static void setUpSnpEff() throws Exception {
		// A failed assumption in a BeforeAll method skips every test in the class instead of
		// failing it, so machines without the jar still pass.
		assumeTrue(Files.isRegularFile(Path.of("/usr/share/java/snpeff.jar")), "snpeff is not installed");
		// The script receives the plugin folder as its argument, and its merged output goes to the
		// test log; exit code 0 is required before any test runs.
		Process setup = new ProcessBuilder("bash", "tools/snpeff/setup.sh", VariationPluginsLoader.PLUGIN_DIR.toString())
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		assertEquals(0, setup.waitFor());
	}

	@AfterEach
	void closeFrame() throws Exception {
		// Disposal runs on the event thread, and invokeAndWait blocks until it is done, so no
		// window from one test is left for the next.
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void annotatesPlainAndGzippedVcfFiles(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.vcf"), HEADER + "chr1\t105\t.\tC\tA\t50\tPASS\tDP=3\n");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("b.vcf.gz")))) {
			out.write((HEADER + "chr1\t20\t.\tA\tG\t50\tPASS\tDP=7\n").getBytes());
		}
		// The keyword is upper case but the only row left is "tiny", so the genome filter matches
		// regardless of case.
		AbstractButton annotate = openFrame(dir, "TINY");

		assertEquals("tiny", frame.genomeTable.getValueAt(0, 0));
		assertTrue(annotate.isEnabled());
		// invokeLater, not invokeAndWait: the click ends in a modal message dialog, and waiting
		// for the click would block this thread, which has to close that dialog.
		SwingUtilities.invokeLater(annotate::doClick);
		assertEquals("Annotating files was finished successfully.", closeMessage());

		// Output goes to a folder inside the input folder, named after the chosen genome in
		// parentheses.
		Path out = dir.resolve("annotated_vcf(tiny)");
		// The QUAL 50 comes back as 50.0 and the INFO column is replaced by the EFF annotation.
		assertTrue(dataLine(out.resolve("a.eff.vcf"))
			.startsWith("chr1\t105\t.\tC\tA\t50.0\tPASS\tEFF=missense_variant(MODERATE|MISSENSE|gCt/gAt|A2D|99|GENE1|"));
		// The gzipped input b.vcf.gz is written as the plain b.eff.vcf; the regex escapes the
		// parentheses and bars of the EFF value.
		assertTrue(dataLine(out.resolve("b.eff.vcf")).matches("chr1\t20\t.\tA\tG\t50.0\tPASS\tEFF=upstream_gene_variant\\(.*\\|GENE1\\|.*"));
		Properties summary = new Properties();
		try (Reader reader = Files.newBufferedReader(out.resolve("annotate_summary.properties"))) {
			summary.load(reader);
		}
		assertEquals("tiny", summary.getProperty("referenceGenome"));
		assertEquals(dir.toString(), summary.getProperty("directoryOfAnnotatedVCFFiles"));
	}

	@Test
	void genomeWithoutDatabaseShowsTheDownloadFailedMessage(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.vcf"), HEADER + "chr1\t105\t.\tC\tA\t50\tPASS\tDP=3\n");
		AbstractButton annotate = openFrame(dir, "without database");

		assertEquals("nodata", frame.genomeTable.getValueAt(0, 0));
		SwingUtilities.invokeLater(annotate::doClick);
		assertTrue(closeMessage().contains("An error prevents downloading a zip file of the SnpEff database."));
		// When the database download fails, no annotated file is written.
		assertFalse(Files.exists(dir.resolve("annotated_vcf(nodata)/a.eff.vcf")));
	}

	/**
	 * An annotator that writes more to standard error than a pipe holds, as SnpEff does with many
	 * warnings, and then echoes the VCF that it was given: both workers finish, and the earlier one
	 * reads a gzip-compressed VCF as text.
	 */
	@Test
	void annotatorWritingMuchToStandardErrorFinishes(@TempDir Path dir) throws Exception {
		// The installed jar is moved into the temporary folder, and the finally block moves it
		// back even when an assertion fails.
		Path jar = VariationPluginsLoader.PLUGIN_DIR.resolve("snpEff.jar");
		Path snpEff = Files.move(jar, dir.resolve("snpEff.jar"));
		try {
			// The program writes 200000 lines of eight bytes, 1600000 bytes in all, to standard
			// error before it copies its last argument, the input file, to standard output.
			Files.writeString(dir.resolve("Noisy.java"), "public class Noisy { public static void main(String[] a) throws Exception {"
					+ " System.err.print(\"WARNING\\n\".repeat(200000));"
					+ " java.nio.file.Files.copy(java.nio.file.Path.of(a[a.length - 1]), System.out); } }");
			// A null stream argument makes the compiler use the standard streams; a return of 0
			// means compilation succeeded.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", dir.resolve("Noisy.java").toString()));
			// The jar tool builds an executable jar with Noisy as its main class, at the path
			// where the window expects snpEff.jar.
			assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
					"--create", "--file", jar.toString(), "--main-class", "Noisy", "-C", dir.toString(), "Noisy.class"));
			Path in = Files.createDirectories(dir.resolve("in"));
			Files.writeString(in.resolve("a.vcf"), HEADER + "chr1\t105\t.\tC\tA\t50\tPASS\tDP=3\n");
			try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(in.resolve("b.vcf.gz")))) {
				out.write((HEADER + "chr1\t20\t.\tA\tG\t50\tPASS\tDP=7\n").getBytes());
			}
			AbstractButton annotate = openFrame(in, "TINY");
			SwingUtilities.invokeLater(annotate::doClick);
			assertEquals("Annotating files was finished successfully.", closeMessage());
			// The echoed record comes back with QUAL still 50 and the INFO column as ".".
			assertEquals("chr1\t105\t.\tC\tA\t50\tPASS\t.", dataLine(in.resolve("annotated_vcf(tiny)/a.eff.vcf")));

			File[] gzipped = { in.resolve("b.vcf.gz").toFile() };
			// AnnotateWorker runs directly on the gzipped file; the preemptive one-minute timeout
			// makes a hang fail the test instead of stalling it.
			assertTimeoutPreemptively(Duration.ofMinutes(1), () -> new AnnotateWorker(frame, gzipped, "tiny").runAnnotation());
			assertEquals("chr1\t20\t.\tA\tG\t50\tPASS\t", dataLine(in.resolve("annotated_vcf(tiny)/b.eff.vcf")));
		} finally {
			Files.move(snpEff, jar, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	void folderWithoutVcfKeepsAnnotateDisabled(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("notes.txt"), "no VCF here\n");
		// The frame is built but never shown; the folder is entered through invokeLater because it
		// leads to a message dialog.
		SwingUtilities.invokeAndWait(() -> frame = new AnnotateVcfFrame(null));
		SwingUtilities.invokeLater(() -> {
			frame.inputDirectoryField.setText(dir.toString());
			frame.inputDirectoryField.postActionEvent();
		});

		assertEquals("No VCF file in " + dir, closeMessage());
		// Even with a genome row selected, Annotate stays disabled while the folder holds no VCF
		// file.
		SwingUtilities.invokeAndWait(() -> frame.genomeTable.setRowSelectionInterval(0, 0));
		assertFalse(find(frame, AbstractButton.class, b -> "Annotate".equals(b.getText())).isEnabled());
	}

	/**
	 * Opens the window, enters the folder, filters the genome list by the keyword, selects the first
	 * genome left and returns the Annotate button.
	 */
	private AbstractButton openFrame(Path dir, String keyword) throws Exception {
		// All setup runs in one event-thread task, so the folder's listing and the genome filter
		// are applied before the row is selected.
		SwingUtilities.invokeAndWait(() -> {
			frame = new AnnotateVcfFrame(null);
			frame.pack();
			frame.setVisible(true);
			frame.inputDirectoryField.setText(dir.toString());
			frame.inputDirectoryField.postActionEvent();
			// The first PlaceholderTextField in depth-first component order is taken as the genome
			// filter.
			PlaceholderTextField filter = find(frame, PlaceholderTextField.class, f -> true);
			filter.setText(keyword);
			filter.postActionEvent();
			// Exactly one row must remain, so row 0 is the genome that the keyword names.
			assertEquals(1, frame.genomeTable.getRowCount());
			frame.genomeTable.setRowSelectionInterval(0, 0);
		});
		return find(frame, AbstractButton.class, b -> "Annotate".equals(b.getText()));
	}

	private static String dataLine(Path vcf) throws Exception {
		// Meta lines and the column header both start with "#", so only records remain.
		List<String> lines = Files.readAllLines(vcf).stream().filter(l -> !l.startsWith("#")).toList();
		assertEquals(1, lines.size());
		return lines.getFirst();
	}

	/**
	 * Waits for a message dialog, closes it and returns its text.
	 */
	private static String closeMessage() throws Exception {
		AtomicReference<String> message = new AtomicReference<>();
		// Polls up to 1200 times at 100 ms, two minutes in all; each scan runs on the event thread
		// because it reads Swing components.
		for (int i = 0; i < 1200 && message.get() == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					// Only a showing dialog whose first content component is an option pane counts
					// as a message.
					if (window instanceof JDialog dialog && dialog.isShowing()
							&& dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
						Object text = pane.getMessage();
						// An HTML message arrives as a JEditorPane, so its document text is read
						// and the markup is dropped; any other message is turned into a string.
						message.set(text instanceof JEditorPane editor ? plainText(editor) : String.valueOf(text));
						// Setting the pane's value closes the dialog, as clicking OK does.
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}
			});
		}
		if (message.get() == null)
			fail("no message shown");
		return message.get();
	}

	private static String plainText(JEditorPane editor) {
		try {
			// Reads the whole document, from offset 0 through its length, so the range is always
			// valid.
			return editor.getDocument().getText(0, editor.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Searches depth first, testing each child before descending into it, and returns null when no
	 * component matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container inner) {
				T found = find(inner, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
