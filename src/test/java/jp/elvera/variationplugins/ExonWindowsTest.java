/*
 * Exercises the two exon windows and the variant-type panel against the host's genome table and
 * region list. Each test writes inputs to a temporary folder and opens a window with
 * openAggregateFrame or openFilterFrame, both of which set the shared frame field that closeFrame
 * disposes. Buttons are clicked with invokeLater, and the test thread then polls the event thread
 * through await, either directly or through closeDialog, for a dialog or for a region saved in the
 * platform's region tree. Saved regions are removed at the end so that lookups by name in later
 * tests find only their own.
 */
package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.model.BiologicalEntry;
import jp.elvera.framework.model.IBiologicalEntry;
import jp.elvera.framework.model.RegionItemTreeNode;
import jp.elvera.framework.ui.PlaceholderTextField;
import jp.elvera.framework.ui.RegionChooser;
import jp.elvera.framework.ui.RegionLabel;

/**
 * "Aggregate Variants per Exon" and "Filter by Exon" through their windows, on the host genome
 * table src/test/resources/host/genome.bed (NM_0001 on chr1: exons 1000-1100, 1400-1500,
 * 1800-2000) and the host's region list regions.bed (r1 in exon 1, r2 in exon 2, r3 across the end
 * of exon 1, r4 in exon 3, r5 and r6 on other transcripts) or one dropped on the window.
 */
class ExonWindowsTest {

	/**
	 * A bare VCF 4.1 header; line appends records that carry DP and an EFF value.
	 */
	private static final String HEADER = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

	private JFrame frame;

	@AfterEach
	void closeFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void aggregatesVariantsPerExonAndExportsTheTable(@TempDir Path dir) throws Exception {
		// ctrl1 has one record in each exon (1050, 1450, 1900) and one in the intron at 1200; the
		// record at 1900 joins two effects with "+".
		Files.writeString(dir.resolve("ctrl1.vcf"), HEADER + line("chr1", 1050, eff("NON_SYNONYMOUS_CODING"))
				+ line("chr1", 1200, eff("INTRON")) + line("chr1", 1450, eff("SYNONYMOUS_CODING"))
				+ line("chr1", 1900, eff("NON_SYNONYMOUS_CODING+SPLICE_SITE_REGION")));
		Files.writeString(dir.resolve("ctrl2.vcf"), HEADER + line("chr1", 1060, eff("SYNONYMOUS_CODING")));
		// case1 names its chromosome "1" without the chr prefix and gives two comma-separated
		// effects at 1070; the chr2 record lies off the transcript.
		Files.writeString(dir.resolve("case1.vcf"), HEADER
				+ line("1", 1070, eff("NON_SYNONYMOUS_CODING") + "," + eff("STOP_GAINED"))
				+ line("chr1", 1850, eff("STOP_GAINED")) + line("chr2", 150, eff("NON_SYNONYMOUS_CODING")));
		// The folder's annotation summary supplies the reference genome that the window shows as a
		// label.
		Files.writeString(dir.resolve("annotate_summary.properties"), "referenceGenome=GRCh38.99\n");
		AggregateVariantsFrame window = openAggregateFrame(dir, "NM_0001");
		SwingUtilities.invokeAndWait(() -> {
			assertNotNull(find(window, JLabel.class, l -> "GRCh38.99".equals(l.getText())));
			// The list is sorted by name (case1, ctrl1, ctrl2), so indices 1 and 2 are the two
			// controls, and "<" moves them to the control group.
			window.caseGroupList.setSelectedIndices(new int[] { 1, 2 });
			find(window, JButton.class, b -> "<".equals(b.getText())).doClick();
		});

		SwingUtilities.invokeLater(window.aggregateButton::doClick);
		// An empty list counts as not ready, so this waits until aggregation has filled in the
		// types: sorted, distinct, with "+" split into two and the intronic INTRON left out.
		List<String> types = await(() -> window.aggregateVariantSelectionPanel.getSelectedVariantTypes());
		assertEquals(List.of("NON_SYNONYMOUS_CODING", "SPLICE_SITE_REGION", "STOP_GAINED", "SYNONYMOUS_CODING"), types);
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(window.aggregateVariantSelectionPanel, JTable.class, t -> true);
			// Row 3 is SYNONYMOUS_CODING, fourth in the sorted list; unchecking it drops that type
			// from the export.
			table.setValueAt(false, 3, VariantTypesPanel.CHECK_COLUMN);
		});
		SwingUtilities.invokeLater(find(window, JButton.class, b -> "Export Table".equals(b.getText()))::doClick);
		assertEquals("Exporting a file was finished successfully.", closeDialog());

		Path out = dir.resolve("aggregate_per_exon(NM_0001)");
		try (Stream<Path> files = Files.list(out)) {
			Path table = files.filter(f -> f.getFileName().toString().endsWith(".tsv")).findFirst().orElseThrow();
			// Worked rows: exon 1 counts ctrl1 at 1050 and case1 at 1070, so control ratio is 1/2
			// = 0.5 and case ratio 1/1 = 1.0. ctrl2 is 0 because its only variant is synonymous.
			// Exon 2 holds only the synonymous 1450, so it is all zeros. The SUM row adds the
			// exons, for example case1 = 1 + 1 = 2.
			assertEquals(List.of(
					"#Exon Number\tctrl1.vcf\tctrl2.vcf\tSum of Control Group\tControl Group Ratio of samples\tcase1.vcf"
							+ "\tSum of Case Group\tCase Group Ratio of samples\tNON_SYNONYMOUS_CODING\tSPLICE_SITE_REGION\tSTOP_GAINED",
					"#SUM\t2\t0\tNA\tNA\t2\tNA\tNA\t3\t1\t2",
					"1\t1\t0\t1\t0.5\t1\t1\t1.0\t2\t0\t1",
					"2\t0\t0\t0\t0.0\t0\t0\t0.0\t0\t0\t0",
					"3\t1\t0\t1\t0.5\t1\t1\t1.0\t1\t1\t1"), Files.readAllLines(table));
			// The filter file's name comes from the table's, with "filter_" after ")_" and .txt in
			// place of .tsv; it lists the checked types.
			Path filter = Path.of(table.toString().replace(")_", ")_filter_").replace(".tsv", ".txt"));
			assertTrue(Files.readAllLines(filter)
					.contains("variationFilter = NON_SYNONYMOUS_CODING,SPLICE_SITE_REGION,STOP_GAINED"));
		}
	}

	@Test
	void extractsTheDroppedRegionEntriesInsideTheChosenExons(@TempDir Path dir) throws Exception {
		// BED starts are zero-based: a (1019-1030) lies in exon 1, b (1089-1110) crosses exon 1's
		// end, c (1859-1870) lies in exon 3, and d is on chr2.
		Path bed = Files.writeString(dir.resolve("calls.bed"),
				"chr1\t1019\t1030\ta\nchr1\t1089\t1110\tb\nchr1\t1859\t1870\tc\nchr2\t109\t120\td\n");
		openFilterFrame("NM_0001", "1,3");
		// Offers a one-file list in the file-list flavor, as a file dragged from the desktop does.
		Transferable files = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return List.of(bed.toFile());
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			RegionLabel label = find(frame, RegionLabel.class, l -> true);
			// Calls the label's transfer handler directly instead of simulating a drag; true means
			// the file was accepted.
			assertTrue(label.getTransferHandler().importData(new TransferHandler.TransferSupport(label, files)));
		});
		SwingUtilities.invokeLater(find(frame, JButton.class, b -> b.getText().startsWith("Extract"))::doClick);
		// The extract dialog's message is a RegionChooser component, answered with OK.
		assertTrue(closeDialog() instanceof RegionChooser);

		RegionItemTreeNode saved = await(() -> savedRegion("calls_(exons_of_NM_0001)"));
		assertEquals(SubioPlatform.getInstance().getRegionManager().getRegionTree().getTreeModel().getRoot(),
				saved.getParent());
		// Only a and c survive; their starts become 1020 and 1860, one past the BED start, and
		// their IDs are renumbered 0 and 1 in order.
		assertEquals(List.of("0:chr1:1020-1030", "1:chr1:1860-1870"), Arrays.stream(saved.getRegion().getEntries())
				.map(e -> ((BiologicalEntry) e).getId() + ":" + e.getChrom() + ":" + e.getStart() + "-" + e.getEnd()).toList());
		// Removing the region leaves the tree as it was found.
		remove(saved);
	}

	/**
	 * Exon numbers: empty means all exons; entries that are not plain digits (a range, a leading
	 * space) and numbers beyond the exon count are left out.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "'';r1 r2 r4", "'1,3-4, 2,9';r1" })
	void exonNumbersChooseTheExons(String exons, String kept) throws Exception {
		openFilterFrame("NM_0001", exons);
		SwingUtilities.invokeLater(find(frame, JButton.class, b -> b.getText().startsWith("Extract"))::doClick);
		// Whatever dialog follows the click is answered so that the extraction can finish.
		closeDialog();

		RegionItemTreeNode saved = await(() -> savedRegion("regions_(exons_of_NM_0001)"));
		assertEquals(kept, String.join(" ",
				Arrays.stream(saved.getRegion().getEntries()).map(IBiologicalEntry::getName).toList()));
		remove(saved);
	}

	/**
	 * A check changed in one window's variant types is told to that window's listeners only.
	 */
	@Test
	void variantTypeChecksNotifyTheirOwnPanelOnly() throws Exception {
		// Collects the source of every change event from both panels.
		List<Object> sources = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			VariantTypesPanel first = new VariantTypesPanel();
			VariantTypesPanel second = new VariantTypesPanel();
			frame = new JFrame();
			frame.add(first, BorderLayout.WEST);
			frame.add(second, BorderLayout.EAST);
			frame.pack();
			first.addChangeListener(e -> sources.add(e.getSource()));
			second.addChangeListener(e -> sources.add(e.getSource()));
			first.setVariantTypes(List.of("STOP_GAINED"));
			find(first, JTable.class, t -> true).setValueAt(false, 0, VariantTypesPanel.CHECK_COLUMN);
			// A single entry shows that setVariantTypes sent no event and the uncheck sent exactly
			// one, to the first panel's listener.
			assertEquals(List.of(first), sources);
		});
	}

	@Test
	void unknownTranscriptIsReported(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.vcf"), HEADER + line("chr1", 1050, eff("STOP_GAINED")));
		AggregateVariantsFrame window = openAggregateFrame(dir, "NM_9999");
		SwingUtilities.invokeLater(window.aggregateButton::doClick);
		assertEquals("NM_9999 is not found.", closeDialog());
		// Disposed here so that the field can hold the filter window, which the AfterEach method
		// disposes.
		closeFrame();

		openFilterFrame("NM_9999", "");
		SwingUtilities.invokeLater(find(frame, JButton.class, b -> b.getText().startsWith("Extract"))::doClick);
		// With an unknown transcript, the filter window has no entry to extract.
		assertEquals("There is no target entry.", closeDialog());
	}

	private AggregateVariantsFrame openAggregateFrame(Path dir, String targetId) throws Exception {
		// Carries the window out of the event-thread lambda.
		AtomicReference<AggregateVariantsFrame> window = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// Not shown: a shown frame gives the directory field the focus, and its focus listener
			// reloads the folder into the case group when the progress dialog takes the focus.
			window.set(new AggregateVariantsFrame(null));
			frame = window.get();
			// Typed rather than set, because the window reacts to key releases in the ID field.
			type(window.get().targetIDField, targetId);
			window.get().directoryField.setText(dir.toString());
			window.get().directoryField.postActionEvent();
			// The Aggregate button must already be enabled once the ID and the folder are in.
			assertTrue(window.get().aggregateButton.isEnabled());
		});
		return window.get();
	}

	/**
	 * Opens "Filter by Exon" on the host's selected region list and types the transcript ID and
	 * exon numbers.
	 */
	private void openFilterFrame(String transcriptId, String exons) throws Exception {
		List<PlaceholderTextField> fields = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			frame = new FilterByExonFrame(null);
			frame.pack();
			frame.setVisible(true);
			// Fields are gathered depth first; the first is the transcript ID and the second the
			// exon numbers.
			collect(frame, PlaceholderTextField.class, fields);
			type(fields.get(0), transcriptId);
			type(fields.get(1), exons);
		});
	}

	private static String line(String chrom, int position, String eff) {
		// Every record is A to G with QUAL 50, PASS and DP=10; only chromosome, position and EFF
		// vary.
		return String.format("%s\t%d\t.\tA\tG\t50\tPASS\tDP=10;EFF=%s\n", chrom, position, eff);
	}

	private static String eff(String effect) {
		// Every effect has the same fixed parenthesised fields; only the name before the
		// parenthesis varies.
		return effect + "(MODERATE|MISSENSE|Gcc/Acc|A12T|300|GENE1|protein_coding|CODING|NM_0001|1|1)";
	}

	/**
	 * Enters the text as typing does: the field's key listeners see a key release.
	 */
	private static void type(JTextField field, String text) {
		field.setText(text);
		// dispatchEvent delivers the release at once to the field's key listeners, on the calling
		// thread.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
				KeyEvent.VK_UNDEFINED, 'x'));
	}

	private static RegionItemTreeNode savedRegion(String name) {
		// Only direct children of the tree's root are searched, matched on their displayed name;
		// null lets await keep polling.
		RegionItemTreeNode root = (RegionItemTreeNode) SubioPlatform.getInstance().getRegionManager().getRegionTree()
				.getTreeModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof RegionItemTreeNode node && name.equals(node.toString()))
				return node;
		}
		return null;
	}

	private static void remove(RegionItemTreeNode node) throws Exception {
		// Removing through the DefaultTreeModel notifies the tree's listeners.
		SwingUtilities.invokeAndWait(() -> ((DefaultTreeModel) SubioPlatform.getInstance().getRegionManager()
				.getRegionTree().getTreeModel()).removeNodeFromParent(node));
	}

	/**
	 * Waits until the value, read on the event thread, is neither null nor empty.
	 */
	private static <T> T await(Supplier<T> value) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// Up to 300 polls at 100 ms, about 30 seconds; both null and an empty list count as not
		// ready.
		for (int i = 0; i < 300; i++) {
			SwingUtilities.invokeAndWait(() -> {
				T v = value.get();
				if (v != null && !(v instanceof List<?> list && list.isEmpty()))
					result.set(v);
			});
			if (result.get() != null)
				return result.get();
			Thread.sleep(100);
		}
		// fail throws, and its generic return type lets this method end with a return.
		return fail("timed out");
	}

	/**
	 * Waits for an option pane, answers OK and returns its message.
	 */
	private static Object closeDialog() throws Exception {
		// The returned message may be a component rather than text; setting the value closes the
		// dialog.
		return await(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog dialog && dialog.isShowing()
						&& dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
					pane.setValue(JOptionPane.OK_OPTION);
					return pane.getMessage();
				}
			}
			return null;
		});
	}

	/**
	 * Gathers every match first and throws when none passes the test.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		collect(container, type, found);
		return found.stream().filter(test).findFirst().orElseThrow();
	}

	private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
		// Adds each child before descending into it, so results come in depth-first order.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container inner)
				collect(inner, type, found);
		}
	}
}
