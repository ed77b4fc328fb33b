package jp.elvera.variationplugins;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.audio.Audio;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.text.WordUtils;

/**
 * Creates an aggregate file consists of the average number of variations for each gene in the process in the background.
 */
class AggregatePerGeneWorker extends SwingWorker {
  /**
   * Export uses the sample order of these arrays for both header and data columns.
   */
  private final File[] controlFiles;
  private final File[] caseFiles;
  private final List<String> variations;
  private final Set<String> genes;
  private final Path aggregateFile;
  private final Path filterFile;
  final AggregatePerGeneFrame owner;

  /**
   * @param owner       ancestor {@code AggregatePerGeneFrame }
   * @param controlFiles an array of {@code File}
   * @param caseFiles   an array of {@code File}
   * @param variations  a {@code List<String>}
   * @param genes       a {@code Set<String>}
   * @param outputDir   directory to save fiels
   */
  AggregatePerGeneWorker(final AggregatePerGeneFrame owner, final File[] controlFiles, final File[] caseFiles, final List variations, final Set genes, final File outputDir) {
    super();

    Objects.requireNonNull(owner);
    Validate.notNull(controlFiles);
    Validate.notNull(caseFiles);
    Validate.notEmpty(variations);
    Validate.notEmpty(genes);
    Validate.notNull(outputDir);

    this.owner = owner;
    this.controlFiles = controlFiles;
    this.caseFiles = caseFiles;
    this.variations = variations;
    // The TreeSet sorts genes, which fixes the row order of the aggregate file.
    this.genes = new TreeSet<>(genes);

    // Both output files share one second-resolution timestamp taken at construction, pairing them
    // by name.
    final var timestamp =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
            .format(LocalDateTime.now());

    this.aggregateFile =
        Path.of(outputDir.getPath(), String.format("aggregate_per_gene_%s.tsv", timestamp));

    this.filterFile =
        Path.of(outputDir.getPath(), String.format("aggregate_per_gene_filter_%s.txt", timestamp));
  }

  @Override
  protected Object doInBackground() {
    exportAggregate();
    // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
    // export is also removed here, once they are.
    if (isCancelled()) {
      FileUtils.deleteQuietly(aggregateFile.toFile());
      FileUtils.deleteQuietly(filterFile.toFile());
    }
    return null;
  }

  /**
   * Create an aggregate file.
   *
   * @return {@code null}
   */
  @SneakyThrows
  protected Void exportAggregate() {
    // Get the total number of variations
    final var totalVariationCounts = new int[variations.size()];

    // Create a map that counts the number of each variation of each gene
    final var countByGene = new HashMap<String, int[]>();

    // Per-variation totals count each distinct position of a gene once across all samples, not
    // once per sample.
    for (final var gene : genes) {
      // Get a complete set of positions
      final var map = collectVariants(gene);

      // Create an array that stores variations
      final var variantCounts = new int[variations.size()];
      countByGene.put(gene, variantCounts);

      // i follows the List order of variations, so count columns match the header written from the
      // same list.
      var i = 0;
      for (final var variation : variations) {

        // Count the specified variations for each genomic position
        for (final var position : map.keySet()) {

          if (map.get(position).contains(variation)) {
            variantCounts[i] += 1;
            totalVariationCounts[i] += 1;
          }
        }

        i += 1;
      }
    }

    // Count the positions with the variations for each sample in the control group
    final var controlNumOfVariations = new int[controlFiles.length];

    // Count the positions with the variations for each sample in the case group
    final var caseNumOfVariations = new int[caseFiles.length];

    final var countByControlGroupByGene = new HashMap<String, int[]>();
    final var countByCaseGroupByGene = new HashMap<String, int[]>();

    for (final var gene : countByGene.keySet()) {
      // Compute the number of variations for each control group
      final var controlCountsByGene = new int[controlFiles.length];
      countByControlGroupByGene.put(gene, controlCountsByGene);

      for (var i = 0; i < controlFiles.length; ++i) {
        // A control file missing from the owner's map makes get() return null and this line throw.
        final var map = owner.countByGeneControlGroupMap.get(controlFiles[i]).get(gene);

        if (map == null) {
          continue;
        }

        for (final var position : map.keySet()) {
          // A position counts once per sample if it carries any selected variation, whatever the
          // number of variations at it.
          if (CollectionUtils.containsAny(variations, map.get(position))) {
            controlCountsByGene[i] += 1;
            controlNumOfVariations[i] += 1;
          }
        }
      }

      // Compute the number of variations for each case group
      final var caseCountsByGene = new int[caseFiles.length];
      countByCaseGroupByGene.put(gene, caseCountsByGene);

      for (var i = 0; i < caseFiles.length; ++i) {
        final var map = owner.countByGeneCaseGroupMap.get(caseFiles[i]).get(gene);

        if (map == null) {
          continue;
        }

        for (final var position : map.keySet()) {
          if (CollectionUtils.containsAny(variations, map.get(position))) {
            caseCountsByGene[i] += 1;
            caseNumOfVariations[i] += 1;
          }
        }
      }
    }

    final var controlVariantsSum = Arrays.stream(controlNumOfVariations).sum();
    final var caseVariantsSum = Arrays.stream(caseNumOfVariations).sum();

    // Write genes and variations to an aggregate file
    try (var writer = Files.newBufferedWriter(aggregateFile)) {
      // Write headers
      writer.write("#Gene Name");

      // With no control files the sample columns are left out, but the average and ratio columns
      // are always written.
      if (controlFiles.length > 0) {
        writer.write("\t");
        writer.write(
            Arrays.stream(controlFiles)
                .map(File::getName)
                .collect(Collectors.joining("\t"))
        );
      }

      // Header and row columns must stay in the same order; each row writes the sample counts, the
      // average, then the ratio.
      writer.write("\tControl Group Average\tControl Group Ratio of samples with the variation");

      if (caseFiles.length > 0) {
        writer.write("\t");
        writer.write(
            Arrays.stream(caseFiles)
                .map(File::getName)
                .collect(Collectors.joining("\t"))
        );
      }

      writer.write("\tCase Group Average\tCase Group Ratio of samples with the variation");
      writer.write("\t");
      writer.write(StringUtils.join(variations, "\t"));
      writer.newLine();

      // Write sums
      writer.write("#SUM");

      if (controlFiles.length > 0) {
        // Write sum of variations in the control group
        writer.write(String.format("\t%s\t%s\tNA",
            StringUtils.join(ArrayUtils.toObject(controlNumOfVariations), "\t"),
            1f * controlVariantsSum / controlFiles.length)
        );
      } else {
        // An empty group writes only the average and ratio placeholders, matching the header when
        // there are no sample columns.
        writer.write("\t0\tNA");
      }

      if (caseFiles.length > 0) {
        // Write sum of variations in the case group
        writer.write(String.format("\t%s\t%s\tNA",
            StringUtils.join(ArrayUtils.toObject(caseNumOfVariations), "\t"),
            1f * caseVariantsSum / caseFiles.length)
        );
      } else {
        writer.write("\t0\tNA");
      }

      // Write sums of each variations
      writer.write("\t");
      writer.write(StringUtils.join(ArrayUtils.toObject(totalVariationCounts), "\t"));
      writer.newLine();

      // Write average values of each gene
      for (final var gene : genes) {
        // Cancelling between gene rows leaves a partial file, which done() deletes.
        if (isCancelled()) {
          return null;
        }

        // Every gene already has arrays from the loop above, so these defaults only guard the
        // lookup.
        final var controlCountsByGene = countByControlGroupByGene.getOrDefault(gene, new int[controlFiles.length]);
        final var caseCountsByGene = countByCaseGroupByGene.getOrDefault(gene, new int[caseFiles.length]);

        // Count the number of control samples with one or more variations
        var controlNumOfSamplesForVariations = 0;
        var controlVariantsSumForGene = 0;

        for (final var count : controlCountsByGene) {
          if (count > 0) {
            ++controlNumOfSamplesForVariations;
          }

          controlVariantsSumForGene += count;
        }

        // Count the number of case samples with one or more variations
        var caseNumOfSamplesForVariations = 0;
        var caseVariantsSumForGene = 0;

        for (final var count : caseCountsByGene) {
          if (count > 0) {
            ++caseNumOfSamplesForVariations;
          }

          caseVariantsSumForGene += count;
        }

        final var variantCounts =
            countByGene.computeIfAbsent(gene, k -> new int[variations.size()]);

        writer.write(gene);

        if (controlFiles.length > 0) {
          // Write an average value of the control group
          writer.write(String.format("\t%s\t%s\t%s",
              StringUtils.join(ArrayUtils.toObject(controlCountsByGene), "\t"),
              1f * controlVariantsSumForGene / controlFiles.length,
              1f * controlNumOfSamplesForVariations / controlFiles.length));
        } else {
          writer.write("\t0\t0.0");
        }

        if (caseFiles.length > 0) {
          // Write an average value of the case group
          writer.write(String.format("\t%s\t%s\t%s",
              StringUtils.join(ArrayUtils.toObject(caseCountsByGene), "\t"),
              1f * caseVariantsSumForGene / caseFiles.length,
              1f * caseNumOfSamplesForVariations / caseFiles.length));
        } else {
          writer.write("\t0\t0.0");
        }

        // Write variation counts corresponding to gene
        writer.write("\t");
        writer.write(StringUtils.join(ArrayUtils.toObject(variantCounts), "\t"));
        writer.newLine();
      }
    }

    // Write filter information to a file
    try (var writer = Files.newBufferedWriter(filterFile)) {
      // Write the directory
      writer.write("The Directory of Annotated VCF Files = " + owner.directoryField.getText());
      writer.newLine();

      // Write files
      writer.write("Control Group = "
          + StringUtils.join(new String[]
          {Arrays.stream(controlFiles).map(File::getName).collect(Collectors.joining(","))}));
      writer.newLine();
      writer.write("Case Group = "
          + StringUtils.join(new String[]
          {Arrays.stream(caseFiles).map(File::getName).collect(Collectors.joining(","))}));
      writer.newLine();

      // Write variation filter
      writer.write("Variation Filter = " + StringUtils.join(variations, ","));
      writer.newLine();

      // Write population filter
      writer.write("Population Filter(Control Group) " + owner.aggregateVariantsFilterPanel.getControlFilterSign() + " " + owner.aggregateVariantsFilterPanel.getControlFilterValue() + "%");
      writer.newLine();
      writer.write("Population Filter(Case Group) " + owner.aggregateVariantsFilterPanel.getCaseFilterSign() + " " + owner.aggregateVariantsFilterPanel.getCaseFilterValue() + "%");
      writer.newLine();
    }

    return null;
  }

  /**
   * Collects variations corresponding to a gene.
   *
   * @param gene a {@code String}
   * @return a map from positions to variations
   */
  private SetValuedMap<ChromosomePosition, String> collectVariants(final String gene) {
    // Create a complete set of positions
    final var map = new HashSetValuedHashMap<ChromosomePosition, String>();

    // Collect control group positions
    for (final var entry : owner.countByGeneControlGroupMap.entrySet()) {
      final var geneVariants = entry.getValue().get(gene);

      if (geneVariants != null) {
        map.putAll(geneVariants);
      }
    }

    // Collect case group positions
    for (final var entry : owner.countByGeneCaseGroupMap.entrySet()) {
      final var geneVariants = entry.getValue().get(gene);

      if (geneVariants != null) {
        map.putAll(geneVariants);
      }
    }

    return map;
  }

  /**
   * Notify the user of the result and clean up the output files.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void done() {
    var isCanceled = false;

    try {
      // Rethrow an exception from the background task
      get();

      // Play a sound
      new Audio().loadAndPlayAudio("Sound/complete.wav");

      // Notify the user of completion
      JOptionPane.showMessageDialog(owner, "Exporting a file was finished successfully.",
          "Finished", JOptionPane.INFORMATION_MESSAGE);

      // Try to open the output directory
      Desktop.getDesktop().open(aggregateFile.toFile().getParentFile());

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

      if (cause instanceof IOException) {
        JOptionPane.showMessageDialog(
            owner,
            WordUtils.wrap("Failed to write " + aggregateFile.toString(), 40, "\n", true),
            owner.getTitle(),
            JOptionPane.WARNING_MESSAGE);
      } else {
        throw new RuntimeException(cause);
      }
    } finally {
      // Remove aggregateFile and filterFile that were output.
      if (isCanceled) {
        // Both outputs are deleted whenever the run did not succeed, including after an I/O
        // failure.
        FileUtils.deleteQuietly(aggregateFile.toFile());
        FileUtils.deleteQuietly(filterFile.toFile());
      }

      FrameworkComponentUtilities.hideMouseInterceptor();
      // The owner's worker reference is cleared in every case so a new task can be started.
      owner.worker = null;
    }
  }
}
