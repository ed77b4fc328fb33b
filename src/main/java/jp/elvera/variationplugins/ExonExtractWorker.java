/*
 * Builds a new region list off the event thread from the entries of a given region that fall
 * inside exons of a named transcript. Then, back on the event thread, it lets the user save that
 * list into the platform's region tree. Transcripts are matched by exact name in the reference
 * table, and each match's span is used to query the region. Each hit is kept if it lies wholly
 * within one chosen exon block, and an empty exon list means every block counts.
 */
package jp.elvera.variationplugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.tree.TreePath;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.model.BiologicalEntry;
import jp.elvera.framework.model.ChromPosition;
import jp.elvera.framework.model.IBiologicalEntry;
import jp.elvera.framework.model.IBiologicalEntry.IBlock;
import jp.elvera.framework.model.IBiologicalTable;
import jp.elvera.framework.model.IRegion;
import jp.elvera.framework.model.IRegionTree;
import jp.elvera.framework.model.RegionImpl;
import jp.elvera.framework.model.RegionItemTreeNode;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.RegionChooser;

class ExonExtractWorker extends SwingWorker<IRegion, Void> {

	private final IBiologicalTable table;
	private final String transcriptId;
	private final int[] exonNumbers;
	private final IRegion region;

	final FilterByExonFrame frame;

	public ExonExtractWorker(FilterByExonFrame frame, IBiologicalTable table, String transcriptId,
			int[] exonNumbers, IRegion region) {
		super();
		this.frame = frame;
		this.table = table;
		this.transcriptId = transcriptId;
		this.exonNumbers = exonNumbers;
		this.region = region;
	}

	@Override
	protected IRegion doInBackground() {
		return extractRegion();
	}

	protected IRegion extractRegion() {
		List<IBiologicalEntry> entries = new ArrayList<>();
		// Kept entries get sequential IDs "0", "1", ... across all matching transcripts, so IDs
		// stay unique within the result.
		int id = 0;
		for (IBiologicalEntry tableEntry : table.getEntries()) {
			if (Objects.equals(tableEntry.getName(), transcriptId)) {
				// Block coordinates are relative to the transcript start, so each block is shifted
				// by getStart before comparing. For example, transcript start 1000 with block
				// 50..120 covers 1050..1120, so an entry at 1060..1100 is kept.
				ChromPosition pos = new ChromPosition(tableEntry.getChrom(),
						tableEntry.getStart(), tableEntry.getEnd());
				// The break below stops at the first containing block, giving one copy per region
				// entry per transcript row. A second table row with the same name queries again
				// and can add the same entry again.
				for (IBiologicalEntry entry : region.getEntries(pos)) {
					if (exonNumbers.length == 0) {
						for (IBlock block : tableEntry.getBlocks()) {
							if (tableEntry.getStart() + block.getStart() <= entry.getStart()
									&& entry.getEnd() <= tableEntry.getStart() + block.getEnd()) {
								entries.add(new BiologicalEntry(
										String.valueOf(id++), entry.getChrom(),
										entry.getStart(), entry.getEnd(), entry.getName(),
										entry.getScore(), entry.getStrand(),
										entry.getBlocks()));
								break;
							}
						}
					} else {
						for (int exon : exonNumbers) {
							// Exon numbers are 1-based, so decrementing turns exon 1 into block
							// index 0. A number above the block count, such as 12 on a 9-block
							// transcript, is skipped.
							exon--;
							if (exon < tableEntry.getBlockCount()) {
								IBlock block = tableEntry.getBlockAt(exon);
								if (tableEntry.getStart() + block.getStart() <= entry.getStart()
										&& entry.getEnd() <= tableEntry.getStart() + block.getEnd()) {
									entries.add(new BiologicalEntry(String.valueOf(id++),
											entry.getChrom(), entry.getStart(),
											entry.getEnd(), entry.getName(),
											entry.getScore(), entry.getStrand(),
											entry.getBlocks()));
									break;
								}
							}
						}

					}

				}

			}
		}
		RegionImpl ret = new RegionImpl();
		// For region "calls" and transcript "NM_1" the name becomes "calls_(exons_of_NM_1)".
		ret.setName(String.format("%s_(exons_of_%s)", region.getName(),
				transcriptId));
		// The valued flag is copied so the new list is treated like its source.
		ret.setValued(region.hasValue());
		ret.setEntries(entries.toArray(new IBiologicalEntry[0]));
		return ret;
	}

	@Override
	protected void done() {
		try {
			IRegion result = get();
			// An empty result only shows a message and adds nothing to the tree.
			if (result.getEntries().length == 0) {
				JOptionPane.showMessageDialog(frame, "There is no target entry.");
			} else {
				IRegionTree tree = SubioPlatform.getInstance()
						.getRegionManager().getRegionTree();
				RegionChooser dialog = new RegionChooser(tree);
				dialog.setName(result.getName());
				// Cancelling the chooser or leaving no selection returns without saving; the
				// finally block still runs.
				if (JFileChooser.APPROVE_OPTION != dialog.showSaveDialog(frame))
					return;
				TreePath selection = dialog.getSelectedPath();
				if (selection == null)
					return;
				// The last path component holds the name the user chose, and the result is added
				// under that path's parent node.
				result.setName(
						selection.getLastPathComponent().toString());
				tree.add(result, (RegionItemTreeNode) selection
						.getParentPath().getLastPathComponent());
			}
		} catch (InterruptedException e) {
			// An interruption is logged only, and nothing is saved.
			FilterByExonPlugin.logger.log(Level.INFO, "Catch InterruptedException.", e);
		} catch (ExecutionException e) {
			// The exception thrown by extractRegion is unwrapped, logged and rethrown unchecked on
			// the event thread.
			Throwable cause = e.getCause();
			FilterByExonPlugin.logger.log(Level.WARNING, "Catch ExecutionException.", cause);
			throw new RuntimeException(cause);
		} finally {
			// Hides the interceptor the frame showed before starting this worker, in every outcome
			// including early returns.
			FrameworkComponentUtilities.hideMouseInterceptor();
		}
	}

}
