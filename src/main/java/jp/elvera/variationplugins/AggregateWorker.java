/*
 * Runs the aggregation off the event thread. It finds the selected genome's entry whose name
 * equals the target ID ignoring case. It then scans each VCF for data lines on that entry's
 * chromosome that fall inside one of its blocks, collecting the variant types named in EFF
 * annotations per block number. Results go into the frame's biologicalEntry and
 * fileExonNumberVariantTypesMap fields. done runs on the event thread, fills the variation filter
 * with the union of types and re-evaluates export, or reports a missing target.
 */
package jp.elvera.variationplugins;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.model.IBiologicalEntry;
import jp.elvera.framework.model.IBiologicalTable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

class AggregateWorker extends SwingWorker<Void, Object> {

  private final File[] files;
  private final String targetId;
  /**
   * Files finished so far, used only for progress reporting.
   */
  private int processedCount;
  private final int totalCount;
  final AggregateVariantsFrame frame;

  AggregateWorker(AggregateVariantsFrame frame, File[] files, String targetId) {
    this.frame = frame;
    // An empty array is accepted and yields an empty result; a null array or an empty target ID
    // throws here, on the caller's thread.
    Validate.notNull(files);
    Validate.notEmpty(targetId);

    this.files = files;
    this.targetId = targetId;
    this.processedCount = 0;
    this.totalCount = files.length;
  }

  @SneakyThrows
  private Void aggregateInBackground() {
    final var genome = (IBiologicalTable) SubioPlatform.getInstance()
        .getBiologicalTableManager().getSelectedElement();
    // Takes the first entry whose name equals the target ignoring case, e.g. nm_000546 matches
    // NM_000546.
    final var entryOpt = Arrays.stream(genome.getEntries())
        .filter(entry -> StringUtils.equalsIgnoreCase(entry.getName(), targetId)).findFirst();
    if (entryOpt.isEmpty())
      throw new TargetNotFoundException();

    frame.biologicalEntry = entryOpt.get();
    frame.fileExonNumberVariantTypesMap = parseVariantFiles(files, frame.biologicalEntry);
    return null;
  }

  @SneakyThrows
  private Map<File, Map<Integer, List<Set<String>>>> parseVariantFiles(File[] files, IBiologicalEntry entry) {
    Map<File, Map<Integer, List<Set<String>>>> fileExonNumberVariantTypesMap = new HashMap<>();
    final var blocks = entry.getBlocks();
    // Chromosome names are compared lowercased with every "chr" removed, so chr1, Chr1 and 1 all
    // become 1 on both sides.
    final var chromosomeName = entry.getChrom().toLowerCase().replaceAll("chr", "");

    for (File vcfFile : files) {
      firePropertyChange("message", null, String.format("Read %s", vcfFile.getName()));
      var exonNumberVariantTypesMap = new HashMap<Integer, List<Set<String>>>();
      // Registered before reading, so a file with no matching variants still gets an empty map.
      fileExonNumberVariantTypesMap.put(vcfFile, exonNumberVariantTypesMap);

      try (var reader = Files.newBufferedReader(vcfFile.toPath())) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Checked on every line so cancellation stops mid-file; get() then throws
          // CancellationException instead of returning this null.
          if (isCancelled())
            return null;

          // Skips VCF header and meta lines.
          if (StringUtils.startsWith(line, "#"))
            continue;

          var items = StringUtils.split(line, "\t");
          // Lines too short to reach the INFO column are skipped.
          if (items.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX)
            continue;

          long position = Integer.parseInt(items[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);
          // Keeps only variants on the entry's chromosome between its start and end, both
          // inclusive.
          if (!StringUtils.equals(chromosomeName,
              items[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX].toLowerCase().replaceAll("chr", "")) ||
              position < entry.getStart() || entry.getEnd() < position)
            continue;

          int exonNumber = -1;
          // Block offsets are relative to the entry start and inclusive at both ends; the first
          // block that contains the position gives a 1-based exon number, e.g. entry start 1000
          // with the second block at 200..300 puts positions 1200..1300 in exon 2.
          for (int i = 0; i < blocks.length; i++) {
            var block = blocks[i];
            if (entry.getStart() + block.getStart() <= position &&
                position <= entry.getStart() + block.getEnd()) {
              exonNumber = i + 1;
              break;
            }
          }

          // Variants that fall between blocks are dropped.
          if (exonNumber == -1)
            continue;

          // EFF= must start the INFO field or follow a semicolon, so a key such as XEFF= does not
          // match.
          if (items[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX].matches("(^|.*;)EFF=.*")) {
            // Everything up to the last EFF= is removed, and the rest is split into
            // comma-separated effects.
            String[] effs = items[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX].replaceFirst("^.*EFF=", "").split(",");
            Set<String> variantTypes = new HashSet<>();
            for (String eff : effs) {
              // Each effect is split on parentheses and pipes. It needs more than six pieces, and
              // the name before the opening parenthesis, stripped of any bracketed part and split
              // on +, gives the types; e.g. missense_variant+splice_region_variant(MODERATE|...)
              // yields both names.
              String[] effDetails = eff.split("[(|)]");
              //Funcional Class is set ?
              if (effDetails.length > 6)
                variantTypes.addAll(Arrays.asList(RegExUtils.replaceFirst(effDetails[0], "\\[.*\\]", "").split("\\+")));
            }
            // A line with no accepted type adds nothing, so every stored set is non-empty.
            if (!variantTypes.isEmpty())
              exonNumberVariantTypesMap.computeIfAbsent(exonNumber, key -> new ArrayList<>()).add(variantTypes);
          }
        }
      }
      AggregateVariantsPlugin.LOGGER.info("taskCounter = " + processedCount);
      // Integer percent of files done; e.g. three files give 33, 66 and 100.
      setProgress(100 * (++processedCount) / totalCount);
    }

    return fileExonNumberVariantTypesMap;
  }

  /*
   *  Executed on EDT (event dispatch thread)
   *
   */
  @Override
  protected void done() {
    try {
      get();
      // A TreeSet keeps the filter choices sorted and free of duplicates.
      final var variantTypes = new TreeSet<String>();
      frame.fileExonNumberVariantTypesMap.values().forEach(exonNumberVariantTypesMap -> {
        exonNumberVariantTypesMap.values().forEach(variantTypesList -> {
          variantTypesList.forEach(variantTypes::addAll);
        });
      });

      frame.aggregateVariantSelectionPanel.setVariantTypes(variantTypes);
      frame.setExportButtonEnabled();
    } catch (CancellationException ex) {
      AggregateVariantsPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", ex);
    } catch (InterruptedException e) {
      AggregateVariantsPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
    } catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      AggregateVariantsPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
      // Known lookup failures become warning dialogs; any other cause is rethrown on the event
      // thread.
      if (cause instanceof TargetNotFoundException) {
        JOptionPane.showMessageDialog(frame,
            String.format("%s is not found.", targetId), frame.getTitle(),
            JOptionPane.WARNING_MESSAGE);
      } else if (cause instanceof ExonNotFoundException) {
        JOptionPane.showMessageDialog(frame,
            String.format("Matched exon is not found in %s.", targetId), frame.getTitle(),
            JOptionPane.WARNING_MESSAGE);
      } else {
        throw new RuntimeException(cause);
      }
    }
  }

  @Override
  protected Void doInBackground() {
    return aggregateInBackground();
  }
}
