/*
 * Builds, on a background thread, a new region holding those entries of a given region that lie
 * wholly inside exon blocks of the table entries with the chosen name, then lets the user save it
 * into the platform's region tree. doInBackground delegates to buildExonRegion, and done() reads
 * that result on the event thread with get(). done() hides the mouse interceptor in its finally
 * block, whatever the outcome.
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
import jp.elvera.framework.model.RegionImpl;
import jp.elvera.framework.model.RegionItemTreeNode;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.RegionChooser;

/**
 * This class creates a region of exons.
 *
 */
class ExonRegionWorker extends SwingWorker<IRegion, Void> {

  private final IBiologicalTable table;
  private final String entryName;
  private final int[] blockNumbers;
  private final IRegion region;

  final FilterByExonFrame panel;

  public ExonRegionWorker(FilterByExonFrame panel, IBiologicalTable table, String entryName, int[] blockNumbers, IRegion region) {
    this.panel = Objects.requireNonNull(panel);
    this.table = table;
    this.entryName = entryName;
    this.blockNumbers = blockNumbers;
    this.region = region;
  }

  /**
   * Block coordinates are relative to the entry start. So for an entry starting at 1000 with a
   * block spanning 100 to 200, only region entries lying within 1100 to 1200 are kept.
   */
  protected IRegion buildExonRegion() {

    List<IBiologicalEntry> entryList = new ArrayList<>();

    // Counter shared across all matching table entries, so each kept entry gets a distinct id
    // within the new region.
    int entryId = 0;

    for (IBiologicalEntry entry : table.getEntries()) {

      if (Objects.equals(entry.getName(), entryName)) {

        ChromPosition position = new ChromPosition(entry.getChrom(), entry.getStart(), entry.getEnd());
        IBiologicalEntry[] region_entries = region.getEntries(position);

        for (IBiologicalEntry region_entry : region_entries) {

          // An empty block list means any block of the entry qualifies; otherwise only the listed
          // blocks are tested.
          if (blockNumbers.length == 0) {

            for (IBlock block : entry.getBlocks()) {

              if (entry.getStart() + block.getStart() <= region_entry.getStart() && region_entry.getEnd() <= entry.getStart() + block.getEnd()) {
                entryList.add(new BiologicalEntry(String.valueOf(entryId++), region_entry.getChrom(), region_entry.getStart(),
                    region_entry.getEnd(), region_entry.getName(), region_entry.getScore(), region_entry.getStrand(), region_entry.getBlocks()));
                // Stops at the first containing block, so a region entry is added at most once per
                // matching table entry.
                break;
              }

            }

          } else {

            for (int blockNumber : blockNumbers) {

              // Block numbers are 1-based, so 1 selects the block at index 0; numbers past the
              // last block are skipped by the check below.
              blockNumber--;

              if (blockNumber < entry.getBlockCount()) {

                IBlock block = entry.getBlockAt(blockNumber);

                if (entry.getStart() + block.getStart() <= region_entry.getStart() && region_entry.getEnd() <= entry.getStart() + block.getEnd()) {
                  entryList.add(new BiologicalEntry(String.valueOf(entryId++), region_entry.getChrom(), region_entry.getStart(),
                      region_entry.getEnd(), region_entry.getName(), region_entry.getScore(), region_entry.getStrand(), region_entry.getBlocks()));
                  // Same rule as above: one match is enough, and later listed blocks are not
                  // tested for this region entry.
                  break;
                }

              }

            }

          }

        }

      }

    }

    RegionImpl exonRegion = new RegionImpl();
    exonRegion.setName(String.format("%s_(exons_of_%s)", region.getName(), entryName));
    // The new region keeps the valued flag of the source region, since its entries are copied with
    // their scores.
    exonRegion.setValued(region.hasValue());
    exonRegion.setEntries(entryList.toArray(new IBiologicalEntry[0]));

    return exonRegion;

  }

  @Override
  protected void done() {

    try {

      IRegion region = get();

      // An empty result only shows a message and nothing is saved.
      if (region.getEntries().length == 0) {
        JOptionPane.showMessageDialog(panel, "There is no target entry.");
        return;
      }

      var regionTree = SubioPlatform.getInstance().getRegionManager().getRegionTree();
      RegionChooser regionChooser = new RegionChooser(regionTree);
      regionChooser.setName(region.getName());

      int action = regionChooser.showSaveDialog(panel);

      // Cancelling the dialog, or having no selected path below, returns without saving.
      if (action != JFileChooser.APPROVE_OPTION) {
        return;
      }

      TreePath selectedPath = regionChooser.getSelectedPath();

      if (selectedPath == null) {
        return;
      }

      // The last component of the chosen path becomes the region's name, and the parent component
      // is the tree node it is added under.
      region.setName(selectedPath.getLastPathComponent().toString());
      regionTree.add(region, (RegionItemTreeNode) selectedPath.getParentPath().getLastPathComponent());

    } catch (InterruptedException e) {

      FilterByExonPlugin.logger.log(Level.INFO, "Catch InterruptedException.", e);

    } catch (ExecutionException e) {

      Throwable cause = e.getCause();

      FilterByExonPlugin.logger.log(Level.WARNING, "Catch ExecutionException.", cause);
      // A failure in the background step is rethrown unchecked on the event thread, after the
      // finally block has run.
      throw new RuntimeException(cause);

    } finally {
      FrameworkComponentUtilities.hideMouseInterceptor();
    }

  }

  @Override
  protected IRegion doInBackground() {
    return buildExonRegion();
  }

}
