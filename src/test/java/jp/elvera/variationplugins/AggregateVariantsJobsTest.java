/*
 * Drives the two aggregation windows through their own controls. Before each test, four small VCFs
 * are written into a temporary folder, and a Swing timer disposes any option-pane dialog. open()
 * shows a frame, enters the folder by typing or by drop, and moves c1 and c2 to the control group.
 * aggregate() starts the job, and population() sets the sign combos and value fields, then clicks
 * the second Filter button. exported() and only() read the single file a job writes. Swing state
 * is read through on(), which runs a callable via invokeAndWait, and waitFor polls on() until a
 * 20-second limit.
 */
package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler.TransferSupport;

import jp.elvera.framework.ui.FloatDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Aggregate Variants" and "Aggregate Variants per Gene" driven through their windows' own
 * controls, on two control and two case VCFs in SnpEff's EFF form.
 *
 * <p>Variants: chr1:100 A>G missense GENE1 in c1, c2, k1; chr1:200 C>T synonymous GENE1 in c1;
 * chr2:300 G>T stop_gained GENE2 in k1, k2; chr1:100 A>C missense GENE1 in k2.
 */
class AggregateVariantsJobsTest {
	/**
	 * The exports repeat these EFF strings verbatim in their effect column, so the expected rows
	 * reuse the constants.
	 */
	private static final String MISSENSE = "missense_variant(MODERATE|MISSENSE|Gcc/Acc|p.Ala12Thr/c.34G>A|120|GENE1|protein_coding|CODING|TR1|2|1)";
	private static final String MISSENSE_C = "missense_variant(MODERATE|MISSENSE|Gcc/Ccc|p.Ala12Pro/c.34G>C|120|GENE1|protein_coding|CODING|TR1|2|1)";
	private static final String SYNONYMOUS = "synonymous_variant(LOW|SILENT|ctC/ctT|p.Leu45Leu/c.135C>T|120|GENE1|protein_coding|CODING|TR1|3|1)";
	private static final String STOP = "stop_gained(HIGH|NONSENSE|Gaa/Taa|p.Glu7*/c.19G>T|80|GENE2|protein_coding|CODING|TR2|1|1)";

	/**
	 * JUnit gives each test a fresh folder; exports create subfolders in it such as
	 * aggregate_per_variant and aggregate_per_gene.
	 */
	@TempDir
	Path dir;
	/**
	 * Set by open() before the window is shown, so close() disposes it even when a later assertion
	 * fails.
	 */
	private AbstractVcfSelectionFrame frame;
	/**
	 * Started in writeVcfs and stopped in close, so it never outlives its test.
	 */
	private Timer dialogCloser;

	@BeforeEach
	void writeVcfs() throws Exception {
		// Data lines are tab-separated CHROM, POS, ID, REF, ALT, QUAL, FILTER and INFO, matching
		// the header that vcf() writes.
		vcf("c1.vcf", "chr1\t100\t.\tA\tG\t50\tPASS\tEFF=" + MISSENSE, "chr1\t200\t.\tC\tT\t40\tPASS\tEFF=" + SYNONYMOUS);
		vcf("c2.vcf", "chr1\t100\t.\tA\tG\t50\tPASS\tEFF=" + MISSENSE);
		vcf("k1.vcf", "chr1\t100\t.\tA\tG\t50\tPASS\tEFF=" + MISSENSE, "chr2\t300\t.\tG\tT\t60\tPASS\tEFF=" + STOP);
		vcf("k2.vcf", "chr1\t100\t.\tA\tC\t50\tPASS\tEFF=" + MISSENSE_C, "chr2\t300\t.\tG\tT\t60\tPASS\tEFF=" + STOP);
		// Answers the "finished" messages as a user would.
		SwingUtilities.invokeAndWait(() -> {
			// Runs on the event thread every 100 ms, so modal messages are closed even while the
			// test thread is blocked in a wait.
			dialogCloser = new Timer(100, e -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane)
						d.dispose();
			});
			dialogCloser.start();
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			dialogCloser.stop();
			if (frame != null)
				frame.dispose();
		});
	}

	@Test
	void aggregateVariantsByVariantThenByLocationExportsRatios() throws Exception {
		AggregateVariantsFrame2 f = open(new AggregateVariantsFrame2(null));
		VariantFilterPanel panel = f.aggregateVariantsFilterPanel;
		aggregate(panel);
		// Four variants, because A>G and A>C at chr1:100 count separately; under the default
		// population filter, 2 of them pass.
		assertEquals("4 variants passed", on(() -> label(panel, 0)));
		assertEquals("2/4 variants passed", on(() -> label(panel, 1)));

		press(button(panel, "Export Table"));
		List<String> table = exported("aggregate_per_variant", "aggregate_per_variant_");
		// subList(1, 4) skips the header. A>C is in k2 only, so its case ratio is 1/2 = 0.5; G>T
		// is in both cases, giving 1.0; neither is in a control, giving 0.0.
		assertEquals(List.of("#SUM\tNA\tNA\tNA\tNA\tNA\tNA\tNA\t1\t1\t0",
				"chr1\t100\tA\tC\t" + MISSENSE_C + "\tGENE1\t0.0\t0.5\t1\t0\t0",
				"chr2\t300\tG\tT\t" + STOP + "\tGENE2\t0.0\t1.0\t0\t1\t0"), table.subList(1, 4));
		// only() skips names starting with the prefix plus "filter", so this checks the filter
		// file that is written alongside the table.
		assertTrue(Files.exists(only(dir.resolve("aggregate_per_variant"), "aggregate_per_variant_filter_")));

		press(button(panel, "Export BED"));
		Path bedDir = only(dir.resolve("aggregate_per_variant"), "bed_files_");
		// The empty control file goes once the export is done.
		waitFor(() -> Files.exists(bedDir.resolve("case_group.bed")) && !Files.exists(bedDir.resolve("control_group.bed")));
		// BED starts are POS minus one (100 becomes 99) and ends are POS; the last column is the
		// case ratio, 0.5 for A>C.
		assertEquals(List.of("chr1\t99\t100\t" + MISSENSE_C + "\t0.5", "chr2\t299\t300\t" + STOP + "\t1.0"),
				Files.readAllLines(bedDir.resolve("case_group.bed")));

		// Back, as a user: the click on the mode moves the focus, and the split must survive it.
		press(button(panel, "< Back"));
		// The second radio button in component order is the by-location mode.
		JRadioButton byLocation = on(() -> all(f, JRadioButton.class).get(1));
		// A real mouse click through Robot, so the focus moves just as it does for a user.
		click(byLocation);
		waitFor(byLocation::isSelected);
		// Both control files must still be in the control list after the focus change.
		assertEquals(2, on(() -> f.controlGroupList.getModel().getSize()));
		aggregate(panel);
		// Three locations: chr1:100 merges A>G and A>C, plus chr1:200 and chr2:300.
		assertEquals("3 locations passed", on(() -> label(panel, 0)));
		assertEquals("1/3 locations passed", on(() -> label(panel, 1)));
		// chr1:100 is in c1 and c2 (100%) and in k1 and k2 (100%), so it alone passes ≧50 on both
		// sides, and its row shows 1.0 and 1.0.
		population(panel, "\u2267", "50", "\u2267", "50");
		assertEquals("1/3 locations passed", on(() -> label(panel, 1)));
		press(button(panel, "Export Table"));
		assertEquals(List.of("#SUM\tNA\tNA\tNA\tNA\t1\t0\t0", "chr1\t100\tGENE1\t1.0\t1.0\t1\t0\t0"),
				exported("aggregate_per_location", "aggregate_per_location_").subList(1, 3));
	}

	@Test
	void aggregateVariantsFiltersFollowSignsAndTypes() throws Exception {
		AggregateVariantsFrame2 f = open(new AggregateVariantsFrame2(null));
		VariantFilterPanel panel = f.aggregateVariantsFilterPanel;
		aggregate(panel);
		// control / case %: A>G 100/50, C>T 50/0, G>T 0/100, A>C 0/50
		assertEquals(List.of("chr1:100:G"), passing(f, "\u2267", "50", "\u2267", "50"));
		// C>T has 50 in control and 0 in case, which is the only one matching ≧50 and <50.
		assertEquals(List.of("chr1:200:T"), passing(f, "\u2267", "50", "<", "50"));
		assertEquals(List.of(), passing(f, "<", "50", "<", "50"));
		// With no variant passing, Export Table is disabled.
		assertFalse(on(() -> button(panel, "Export Table").isEnabled()));
		// An empty control value with < still lets G>T through; it is the only variant at 100% in
		// case.
		assertEquals(List.of("chr2:300:T"), passing(f, "<", "", "\u2267", "100"));

		// Without missense the A>G and A>C variants drop out, and their frequencies too.
		SwingUtilities.invokeAndWait(() -> all(panel, JTable.class).get(0).setValueAt(false, 0, 0));
		// Changing the types disables Export BED until the variation Filter has run again.
		assertFalse(on(() -> button(panel, "Export BED").isEnabled()));
		press(filter(panel, 0));
		// The variation Filter runs on a worker; the aggregator's worker field goes back to null
		// when it is done.
		waitFor(() -> f.aggregator.worker == null);
		assertEquals("2 variants passed", on(() -> label(panel, 0)));
		// With both values empty, the population filter lets both remaining variants through.
		assertEquals(List.of("chr1:200:T", "chr2:300:T"), passing(f, "<", "", "<", ""));
	}

	@Test
	void aggregatePerGeneExportsRatiosAndBeds() throws Exception {
		// drop = true exercises the directory field's transfer handler instead of typing.
		AggregatePerGeneFrame f = open(new AggregatePerGeneFrame(null), true);
		VariantFilterPanel panel = f.aggregateVariantsFilterPanel;
		aggregate(panel);
		assertEquals("2 genes passed", on(() -> label(panel, 0)));
		assertEquals("1/2 genes passed", on(() -> label(panel, 1)));

		press(button(panel, "Export Table"));
		// Only GENE2 passes, so it is the only gene row: 0 in both controls (ratio 0.0) and 1 in
		// both cases (average and ratio 1.0), with one stop_gained effect.
		assertEquals(List.of(
				"#Gene Name\tc1.vcf\tc2.vcf\tControl Group Average\tControl Group Ratio of samples with the variation"
						+ "\tk1.vcf\tk2.vcf\tCase Group Average\tCase Group Ratio of samples with the variation"
						+ "\tmissense_variant\tstop_gained\tsynonymous_variant",
				"#SUM\t0\t0\t0.0\tNA\t1\t1\t1.0\tNA\t0\t1\t0",
				"GENE2\t0\t0\t0.0\t0.0\t1\t1\t1.0\t1.0\t0\t1\t0"), exported("aggregate_per_gene", "aggregate_per_gene_"));

		press(button(panel, "Export BED"));
		Path bedDir = only(dir.resolve("aggregate_per_gene"), "bed_files_");
		// The per-sample files for the controls, which hold no passing gene, are removed once the
		// export finishes.
		waitFor(() -> !Files.exists(bedDir.resolve("c1.bed")));
		try (Stream<Path> beds = Files.list(bedDir)) {
			assertEquals(List.of("case_group.bed", "k1.bed", "k2.bed"),
					beds.map(p -> p.getFileName().toString()).sorted().toList());
		}
		// Per-sample BEDs carry the record's QUAL (60) as their last column, while the group BED
		// has an empty effect column and the case ratio of 1.0.
		assertEquals(List.of("chr2\t299\t300\t" + STOP + "\t60"), Files.readAllLines(bedDir.resolve("k2.bed")));
		assertEquals(List.of("chr2\t299\t300\t\t1.0"), Files.readAllLines(bedDir.resolve("case_group.bed")));
	}

	@Test
	void aggregatePerGeneFiltersFollowSignsAndTypes() throws Exception {
		AggregatePerGeneFrame f = open(new AggregatePerGeneFrame(null));
		VariantFilterPanel panel = f.aggregateVariantsFilterPanel;
		aggregate(panel);
		// control / case %: GENE1 100/100, GENE2 0/100
		population(panel, "\u2267", "100", "\u2267", "100");
		assertEquals("1/2 genes passed", on(() -> label(panel, 1)));
		// Under <100, GENE1 fails on control and GENE2 fails on case, giving 0/2.
		population(panel, "<", "100", "<", "100");
		assertEquals("0/2 genes passed", on(() -> label(panel, 1)));
		assertFalse(on(() -> button(panel, "Export Table").isEnabled()));

		// Only synonymous: GENE1 is then in c1 only (50/0) and GENE2 has none.
		SwingUtilities.invokeAndWait(() -> {
			JTable types = all(panel, JTable.class).get(0);
			// With rows 0 and 1 unchecked, only synonymous remains, per the comment above.
			types.setValueAt(false, 0, 0);
			types.setValueAt(false, 1, 0);
		});
		press(filter(panel, 0));
		waitFor(() -> f.worker == null);
		assertEquals("1 genes passed", on(() -> label(panel, 0)));
		// GENE1's control 50 is not <50, so 0/1; with ≧50 on control and case 0 < 10, it passes,
		// giving 1/1.
		population(panel, "<", "50", "<", "10");
		assertEquals("0/1 genes passed", on(() -> label(panel, 1)));
		population(panel, "\u2267", "50", "<", "10");
		assertEquals("1/1 genes passed", on(() -> label(panel, 1)));
	}

	// ---- shared helpers

	private void vcf(String name, String... lines) throws IOException {
		// Each file gets the format line and the column header, then the given data lines.
		Files.write(dir.resolve(name), Stream.concat(
				Stream.of("##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO"), Stream.of(lines)).toList());
	}

	private <F extends AbstractVcfSelectionFrame> F open(F f) throws Exception {
		return open(f, false);
	}

	/**
	 * Shows the window and, as a user, enters (or drops) the folder and moves c1 and c2 to the
	 * control group.
	 */
	private <F extends AbstractVcfSelectionFrame> F open(F f, boolean drop) throws Exception {
		frame = f;
		SwingUtilities.invokeAndWait(() -> {
			f.pack();
			f.setVisible(true);
			// Aggregate must stay disabled until a folder and a control group are set.
			assertFalse(f.aggregateButton.isEnabled());
		});
		focus(f.directoryField);
		SwingUtilities.invokeAndWait(() -> {
			if (drop) {
				// A Transferable offering only the file-list flavor, holding the temp folder;
				// importData must accept it.
				assertTrue(f.directoryField.getTransferHandler().importData(new TransferSupport(f.directoryField, new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor) {
						return List.of(dir.toFile());
					}
				})));
			} else {
				f.directoryField.setText(dir.toString());
				// postActionEvent fires the field's action as pressing Enter would, so the folder
				// gets loaded.
				f.directoryField.postActionEvent();
			}
		});
		focus(f.caseGroupList);
		SwingUtilities.invokeAndWait(() -> {
			// The first two list entries are c1 and c2; the "<" button moves the selection to the
			// control group.
			f.caseGroupList.setSelectedIndices(new int[] { 0, 1 });
			button(f, "<").doClick();
			assertEquals(List.of("c1.vcf", "c2.vcf"), names(f.controlGroupList));
			assertEquals(List.of("k1.vcf", "k2.vcf"), names(f.caseGroupList));
			assertTrue(f.aggregateButton.isEnabled());
		});
		return f;
	}

	private void aggregate(VariantFilterPanel panel) throws Exception {
		// The progress dialog is modal, so the click is not waited for.
		focus(frame.aggregateButton);
		// invokeAndWait would block behind the modal progress dialog, so the click is queued and
		// the panel appearing marks the end of the job.
		SwingUtilities.invokeLater(frame.aggregateButton::doClick);
		waitFor(panel::isShowing);
	}

	private void population(VariantFilterPanel panel, String controlSign, String control, String caseSign, String case_)
			throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Sign combos and value fields are taken in component order, control first; value
			// fields are picked out by their FloatDocument.
			List<JComboBox> signs = all(panel, JComboBox.class);
			List<JTextField> values = all(panel, JTextField.class).stream()
					.filter(t -> t.getDocument() instanceof FloatDocument).toList();
			signs.get(0).setSelectedItem(controlSign);
			values.get(0).setText(control);
			signs.get(1).setSelectedItem(caseSign);
			values.get(1).setText(case_);
			filter(panel, 1).doClick();
		});
		// The glass pane is visible while the population filter runs, so its hiding marks the end.
		waitFor(() -> !frame.getGlassPane().isVisible());
	}

	private List<String> passing(AggregateVariantsFrame2 f, String controlSign, String control, String caseSign, String case_)
			throws Exception {
		population(f.aggregateVariantsFilterPanel, controlSign, control, caseSign, case_);
		// Keys are chromosome:position:alt, read from the controller's filteredVariants on the
		// event thread.
		return on(() -> ((VariantAggregationController) f.aggregator).filteredVariants.stream()
				.map(v -> v.getChromosome() + ":" + v.getPosition() + ":" + v.getAlt()).collect(Collectors.toList()));
	}

	private void press(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
		// The empty task returns only after the events queued by the click have been handled.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * The lines of the one table exported into the folder, once its worker is done.
	 */
	private List<String> exported(String folder, String prefix) throws Exception {
		waitFor(() -> !frame.getGlassPane().isVisible());
		return Files.readAllLines(only(dir.resolve(folder), prefix));
	}

	private static Path only(Path folder, String prefix) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			// Names starting with the prefix plus "filter" are excluded; exactly one file must
			// remain, or the list is shown in the failure.
			List<Path> found = files.filter(p -> p.getFileName().toString().startsWith(prefix)
					&& !p.getFileName().toString().startsWith(prefix + "filter")).toList();
			assertEquals(1, found.size(), found.toString());
			return found.get(0);
		}
	}

	private static List<String> names(JList<File> list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			names.add(list.getModel().getElementAt(i).getName());
		return names;
	}

	/** The text of the variation (0) or population (1) result label. */
	private static String label(VariantFilterPanel panel, int index) {
		// Labels are matched by "passed" in component order, so index 0 is the variation result
		// and index 1 is the population result.
		return all(panel, JLabel.class).stream().filter(l -> l.getText() != null && l.getText().contains("passed"))
				.toList().get(index).getText();
	}

	/** The variation (0) or population (1) Filter button. */
	private static JButton filter(VariantFilterPanel panel, int index) {
		return all(panel, JButton.class).stream().filter(b -> b.getText().equals("Filter")).toList().get(index);
	}

	private static JButton button(Container root, String text) {
		return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/**
	 * Depth-first: each component is added before its own descendants.
	 */
	private static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container k)
				found.addAll(all(k, type));
		}
		return found;
	}

	/** A click with the mouse, focus moves included. */
	private static void click(JComponent c) throws Exception {
		Point at = on(() -> {
			Point p = c.getLocationOnScreen();
			// Aims at the component's centre on screen.
			p.translate(c.getWidth() / 2, c.getHeight() / 2);
			return p;
		});
		Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the events from the press and release are processed.
		robot.waitForIdle();
	}

	/** Moves the focus as a click would. */
	private static void focus(JComponent c) throws Exception {
		// Each round requests the focus but yields false, so polling continues until the component
		// really owns the focus.
		waitFor(() -> c.isFocusOwner() || c.requestFocusInWindow() && false);
	}

	private static <T> T on(Callable<T> call) throws Exception {
		// Carries the callable's result out of the event thread; checked exceptions are wrapped,
		// and invokeAndWait rethrows them.
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms, checking the condition on the event thread, and fails after 20
		// seconds.
		for (long end = System.currentTimeMillis() + 20_000; !on(condition::getAsBoolean);) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
