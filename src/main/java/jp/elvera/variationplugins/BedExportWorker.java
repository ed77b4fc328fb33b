package jp.elvera.variationplugins;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.audio.Audio;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import lombok.SneakyThrows;

import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Creates BED files from VCF files on a background thread.
 */
@SuppressWarnings("rawtypes")
class BedExportWorker extends SwingWorker {
  /**
   * Control and case VCF files are kept as given; each group is exported in array order.
   */
  private final File[] controlFiles;
  private final File[] caseFiles;
  private final List<String> variations;
  private final Set<String> genes;
  private final File outputDir;
  /**
   * One step per input file plus two more, so progress stays below 100 even after every file is
   * done; e.g. 3 control and 2 case files give 7 steps.
   */
  private final int totalSteps;
  private int completedSteps;
  final AggregatePerGeneFrame owner;

  /**
   * @param owner       ancestor {@code AggregatePerGeneFrame }
   * @param controlFiles an array of {@code File}
   * @param caseFiles   an array of {@code File}
   * @param variations  a {@code List<String>}
   * @param outputDir   an existing directory to save files
   */
  BedExportWorker(final AggregatePerGeneFrame owner, final File[] controlFiles, final File[] caseFiles, final List variations, final Set genes, final File outputDir) {
    super();

    Objects.requireNonNull(owner);
    Validate.notNull(controlFiles);
    Validate.notNull(caseFiles);
    Validate.notEmpty(variations);
    Validate.notEmpty(genes);
    // Only the parent must exist here; the output directory itself is created or filled later, and
    // a null outputDir fails with a NullPointerException instead.
    Validate.isTrue(outputDir.getParentFile().exists(), "%s is not an existing directory", outputDir.getParentFile());

    this.owner = owner;
    this.controlFiles = controlFiles;
    this.caseFiles = caseFiles;
    this.variations = variations;
    this.genes = genes;
    this.outputDir = outputDir;
    this.completedSteps = 0;
    // The step count is fixed at construction, so later changes to the arrays do not affect
    // progress.
    this.totalSteps = controlFiles.length + caseFiles.length + 2;
  }

  @Override
  protected Object doInBackground() {
    exportAll();
    // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
    // export is also removed here, once they are.
    if (isCancelled()) {
      FileUtils.deleteQuietly(outputDir);
    }
    return null;
  }

  /**
   * Export BED files from VCF files and save them in the output directory.
   * @return {@code null}
   */
  protected Void exportAll() {
    // A set copy of the variations gives constant-time lookups while filtering lines and
    // positions.
    final var filteredVariations = new HashSet<>(variations);

    // Output BED files of the control group
    if (controlFiles.length > 0) {
      exportGroup(controlFiles, "control_group", filteredVariations);
    }

    // End if cancelled
    if (isCancelled()) {
      return null;
    }

    // Output BED files of the case group
    if (caseFiles.length > 0) {
      exportGroup(caseFiles, "case_group", filteredVariations);
    }

    return null;
  }

  /**
   * Notify the user of the result and clean up the output files.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void done() {
    var isCanceled = false;

    // get() runs on the event thread after the task ends, so dialogs and file cleanup here never
    // race the writer loops.
    try {
      // Rethrow an exception from the background task
      get();

      // Play a sound
      new Audio().loadAndPlayAudio("Sound/complete.wav");

      JOptionPane.showMessageDialog(owner, "Exporting BED files was finished successfully.", "Finished",
          JOptionPane.INFORMATION_MESSAGE);

      // Try to open the output directory
      Desktop.getDesktop().open(outputDir);

    } catch (IOException e) {
      // Thrown by {@link Desktop#open(File)}; ignored
    } catch (CancellationException e) {
      VariationViewPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
      isCanceled = true;
    } catch (InterruptedException e) {
      VariationViewPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
      isCanceled = true;
    } catch (ExecutionException e) {
      final var cause = e.getCause();
      VariationViewPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
      isCanceled = true;

      // Only I/O failures are shown to the user; any other cause is rethrown after the finally
      // block has cleaned up.
      if (cause instanceof IOException) {
        JOptionPane.showMessageDialog(owner, "Failed to export BED files.", owner.getTitle(), JOptionPane.ERROR_MESSAGE);
      } else {
        throw new RuntimeException(cause);
      }
    } finally {
      FrameworkComponentUtilities.hideMouseInterceptor();

      // Remove the output directory on failure, otherwise remove empty files
      if (isCanceled) {
        // On cancel or failure the whole output directory is removed, including files written
        // before the stop.
        FileUtils.deleteQuietly(outputDir);
      } else {
        // On success, zero-length files are removed; listFiles returns null if the directory is
        // missing, which makes requireNonNull throw here.
        Arrays.stream(
            Objects.requireNonNull(outputDir.listFiles(f -> f.length() == 0L))
        ).forEach(FileUtils::deleteQuietly);
      }
    }
  }

  /**
   * Write to BED files.<br>
   *
   * @param counts map containing genomic positions
   * @param groupSize population of the group
   * @throws IOException exception thrown when an I/O error occurs while writing BED file
   */
  private void writeCounts(final Map<ChromosomePosition, Integer> counts, final String fileName, final int groupSize) throws IOException {
    // The file is replaced on every call, so each call rewrites the group summary with the counts
    // collected so far.
    try (final var writer = Files.newBufferedWriter(Paths.get(outputDir.getPath(), fileName))) {
      // Write lines
      for (final Map.Entry<ChromosomePosition, Integer> entry : counts.entrySet()) {
        if (isCancelled()) {
          return;
        }

        final var position = entry.getKey();
        final var vcfPosition = position.getPosition();
        // BED start is 0-based and end exclusive, so VCF position 100 becomes start 99 and end
        // 100; the fourth column stays empty.
        writer.write(String.format("%s\t%d\t%d\t\t%s", position.getChromosome(), vcfPosition - 1L, vcfPosition,
            1d * entry.getValue() / groupSize));
        writer.newLine();
      }
    }
  }

  /**
   * Creates BED files of a group.
   * @param files aray of {@code File}
   * @param fileName a {@code String}
   * @param variations a {@code Set<String>}
   */
  @SneakyThrows
  private void exportGroup(final File[] files, final String fileName, final Set<String> variations) {
    // Output BED files of the group
    final SortedMap<ChromosomePosition, Integer> counts =
        new TreeMap<>(new SortKeyComparator());

    // Counts accumulate across all files of the group and are never reset between files.
    for (final var file : files) {
      // Inform the loading file name to the event handler
      firePropertyChange("message", null, String.format("Read %s", file.getName()));

      final var outputPath =
          Paths.get(outputDir.getPath(), FilenameUtils.getBaseName(file.getName()) + ".bed");
      final Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> map;

      // Get countByGeneControlGroupMap or countByGeneCaseGroupMap
      if (owner.countByGeneControlGroupMap.containsKey(file)) {
        map = owner.countByGeneControlGroupMap;
      } else {
        map = owner.countByGeneCaseGroupMap;
      }

      // Create a set of positions corresponding to genes
      final var positions =
          map.get(file)
              .entrySet()
              .stream()
              .filter(e -> genes.contains(e.getKey()))// Filter by Genes
              .flatMap(e -> e.getValue().entries().stream())
              .filter(e -> variations.contains(e.getValue()))// Filter by Variations
              .map(Map.Entry::getKey)
              .collect(Collectors.toSet());

      // Each input VCF gets a same-named .bed file, which overwrites files with the same base name
      // from the other group.
      try (final var reader = Files.newBufferedReader(file.toPath());
          final var writer = Files.newBufferedWriter(outputPath)) {
        var line = (String) null;

        while ((line = reader.readLine()) != null) {
          // Stop if cancelled
          if (isCancelled()) {
            return;
          }

          // Ignore the meta line
          if (StringUtils.startsWith(line, "#")) {
            continue;
          }

          final var fields = StringUtils.split(line, "\t");

          // At least eight tab-separated columns are needed because the INFO column at index 7 is
          // read below.
          if (fields.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX) {
            continue;
          }

          // Select the position in Genes
          final var vcfPosition = Long.parseLong(fields[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);
          final var position = new ChromosomePosition(fields[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX], vcfPosition);

          // Only positions in the selected genes and variations are written.
          if (!positions.contains(position)) {
            continue;
          }

          // Get the effect field
          final var effect = StringUtils.substringAfter(fields[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX], "EFF=");

          // Count and write
          counts.put(position, counts.getOrDefault(position, 0) + 1);
          // Columns are chromosome, start, end, the text after "EFF=" in INFO, and the QUAL
          // column.
          writer.write(String.format("%s\t%d\t%d\t%s\t%s", fields[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX], vcfPosition - 1L, vcfPosition, effect, fields[AbstractVcfSelectionFrame.VCF_COLUMN_QUAL_INDEX]));
          writer.newLine();
        }
      }

      // Write counts to a BED file
      writeCounts(counts, String.format("%s.bed", fileName), files.length);

      // Inform completion to the event handler
      firePropertyChange("message", null, "Export a BED file of " + fileName);

      // Update the progress bar
      setProgress(100 * ++completedSteps / totalSteps);
    }

  }

}
