/*
 * Writes two report files in the background for a set of control and case files: a tab-separated
 * table of variant counts per exon, and a filter file that records the settings used. The counts
 * come from the frame's fileExonNumberVariantTypesMap, which holds a list of effect-type sets for
 * each file and exon number. A set counts when it shares at least one type with the chosen filter
 * types. doInBackground runs writeReports off the event thread. done then reports success or
 * failure on the event thread and deletes both files if the export was cancelled, interrupted or
 * failed.
 */
package jp.elvera.variationplugins;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.audio.Audio;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.text.WordUtils;

/**
 * Generates reports the numbers of variants per exon.
 */
class AggregateExporter extends SwingWorker<Void, Void> {

    /**
     * The control group files.
     */
    private final File[] controlFiles;

    /**
     * The case group files.
     */
    private final File[] caseFiles;

    /**
     * The variation type to get.
     */
    private final List<String> filterTypes;

    /**
     * The report path of the aggregate counts.
     */
    private final Path aggregatePath;

    /**
     * The report path of the conditions.
     */
    private final Path filterPath;

    /**
     * The frame to get the settings.
     */
    final AggregateVariantsFrame frame;

    /**
     * Constructor.
     * @param frame the frame to get the data.
     * @param controlFiles the control group files.
     * @param caseFiles the case group files.
     * @param type the exporting type.
     * @param filterTypes the variation types to get.
     * @param outputDirectory output directory.
     */
    AggregateExporter(final AggregateVariantsFrame frame,
            final File[] controlFiles, final File[] caseFiles,
            final String type, final List filterTypes,
            final File outputDirectory) {
        super();
        // The frame is only held here; writeReports reads its exon map, block count, directory
        // field and genome label when the export runs, not when the exporter is built.
        this.frame = Objects.requireNonNull(frame);
        // Empty file arrays are allowed and produce tables without per-file columns. The type and
        // the filter list must be non-empty, and the filter list sets the trailing columns of
        // every row.
        Validate.notNull(controlFiles);
        Validate.notNull(caseFiles);
        Validate.notEmpty(type);
        Validate.notEmpty(filterTypes);
        Validate.notNull(outputDirectory);
        this.controlFiles = controlFiles;
        this.caseFiles = caseFiles;
        this.filterTypes = filterTypes;
        // Both file names share this one timestamp, taken to the second, so a table and its filter
        // file pair up. Two exports of the same type started in the same second get the same
        // names.
        final String dt = DateTimeFormatter
                .ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
        // Example: type "A" gives aggregate_per_exon(A)_ followed by the 14-digit timestamp and
        // .tsv, placed in the output directory.
        this.aggregatePath = Path.of(outputDirectory.getPath(),
                String.format("aggregate_per_exon(%s)_%s.tsv", type, dt));
        this.filterPath = Path.of(outputDirectory.getPath(),
                String.format("aggregate_per_exon(%s)_filter_%s.txt", type, dt));
    }

    /**
     * Writes text files.
     * @throws IOException failed to write the report.
     * @throws ConfigurationException failed to read/write the property.
     */
    protected Void writeReports() throws IOException, ConfigurationException { //NOPMD ExcessiveMethodLength
        // The header lists, in order, the exon number, one column per control file, the control
        // sum and sample ratio, one column per case file, the case sum and ratio, and then one
        // column per filter type. Every data row and the #SUM row below keep this order.
        try (final BufferedWriter writer = Files.newBufferedWriter(this.aggregatePath)) {
            writer.write("#Exon Number");
            // The file names and their leading tab are written only when the group has files, so
            // an empty group adds no empty column.
            if (this.controlFiles.length > 0) {
                writer.write("\t");
                writer.write(Arrays.stream(this.controlFiles).map(File::getName)
                        .collect(Collectors.joining("\t")));
            }
            writer.write("\tSum of Control Group");
            writer.write("\tControl Group Ratio of samples");
            if (this.caseFiles.length > 0) {
                writer.write("\t");
                writer.write(Arrays.stream(this.caseFiles).map(File::getName)
                        .collect(Collectors.joining("\t")));
            }
            writer.write("\tSum of Case Group");
            writer.write("\tCase Group Ratio of samples");
            writer.write("\t");
            writer.write(StringUtils.join(this.filterTypes, "\t"));
            writer.newLine();
            // These are totals across all exons, kept per control file, per case file, and per
            // filter type over both groups. They feed the #SUM row.
            final int[] controlSums = new int[this.controlFiles.length];
            final int[] caseSums = new int[this.caseFiles.length];
            final long[] effectSums = new long[this.filterTypes.size()];
            final StringBuilder builder = new StringBuilder();
            // Exon numbers run from 1 to the block count inclusive, so a block count of 3 yields
            // rows for exons 1, 2 and 3.
            final int numberOfExons = this.frame.biologicalEntry.getBlockCount() + 1;
            for (int i = 1; i < numberOfExons; ++i) {
                // sums is reset for each exon and shared by both groups. For each filter type it
                // counts the effect sets, control and case together, that contain that type.
                final long[] sums = new long[this.filterTypes.size()];
                final int[] exonControlCounts = new int[this.controlFiles.length];
                int controlSum = 0;
                int controlGroupSamplesWithVariants = 0;
                for (int j = 0; j < exonControlCounts.length; ++j) {
                    // Every control file must have an entry in the map, because get(i) is called
                    // on it directly. A null list for exon i means the file has no variants there
                    // and leaves its count at zero.
                    @SuppressWarnings("unchecked")
                    final List<Set<String>> effectsSets =
                            this.frame.fileExonNumberVariantTypesMap.get(
                                    this.controlFiles[j]).get(i);
                    if (effectsSets != null) {
                        for (Set<String> effectSet : effectsSets) {
                            // A set adds at most one to the file's count however many filter types
                            // it matches, while the loop below adds one to sums for each matched
                            // type. With filters [A, B] and the set {A, B, C}, the file count
                            // rises by 1 and both sums columns rise by 1.
                            if (CollectionUtils.intersection(
                                    this.filterTypes, effectSet).size() > 0) {
                                ++exonControlCounts[j];
                            }
                            for (int k = 0; k < this.filterTypes.size(); ++k) {
                                if (effectSet.contains(this.filterTypes.get(k))) {
                                    ++sums[k];
                                }
                            }
                        }
                    }
                }
                // controlSum is the exon's total over control files, and
                // controlGroupSamplesWithVariants counts the files with a nonzero count. For
                // example, counts 2, 0 and 1 give a sum of 3 and 2 files.
                for (int j = 0; j < exonControlCounts.length; ++j) {
                    controlSums[j] = controlSums[j] + exonControlCounts[j];
                    controlSum += exonControlCounts[j];
                    if (exonControlCounts[j] > 0) {
                        ++controlGroupSamplesWithVariants;
                    }
                }
                final int[] exonCaseCounts = new int[this.caseFiles.length];
                int caseSum = 0;
                int caseGroupSamplesWithVariants = 0;
                // The case files are counted the same way as the control loop, adding into the
                // same sums array.
                for (int j = 0; j < exonCaseCounts.length; ++j) {
                    @SuppressWarnings("unchecked")
                    final List<Set<String>> fileEffectSets = this.frame.fileExonNumberVariantTypesMap
                        .get(this.caseFiles[j]).get(i);
                    if (fileEffectSets != null) {
                        for (Set<String> effectSet : fileEffectSets) {
                            if (CollectionUtils.intersection(
                                    this.filterTypes, effectSet).size() > 0) {
                                ++exonCaseCounts[j];
                            }
                            for (int k = 0; k < this.filterTypes.size(); ++k) {
                                if (effectSet.contains(this.filterTypes.get(k))) {
                                    ++sums[k];
                                }
                            }
                        }
                    }
                }
                for (int j = 0; j < exonCaseCounts.length; ++j) {
                    caseSums[j] = caseSums[j] + exonCaseCounts[j];
                    caseSum += exonCaseCounts[j];
                    if (exonCaseCounts[j] > 0) {
                        ++caseGroupSamplesWithVariants;
                    }
                }
                // The exon's per-type counts join the running totals only after both groups have
                // been counted.
                for (int j = 0; j < sums.length; ++j) {
                    effectSums[j] += sums[j];
                }
                // Rows are buffered instead of written at once because the #SUM row needs totals
                // over all exons and must come before them in the file.
                builder.append(i);
                if (controlFiles.length > 0) {
                    builder.append("\t")
                            .append(StringUtils.join(ArrayUtils.toObject(exonControlCounts), "\t"));
                }
                builder.append("\t").append(controlSum);
                if (controlFiles.length > 0) {
                    // The ratio is the share of the group's files with at least one counted
                    // variant in this exon, as a float; 2 of 3 files gives 0.6666667. An empty
                    // group writes 0.0 instead of dividing by zero.
                    builder.append("\t").append((float) controlGroupSamplesWithVariants
                            / controlFiles.length);
                } else {
                    builder.append("\t").append("0.0");
                }
                if (caseFiles.length > 0) {
                    builder.append("\t").append(StringUtils.join(ArrayUtils.toObject(exonCaseCounts), "\t"));
                }
                builder.append("\t").append(caseSum);
                if (caseFiles.length > 0) {
                    builder.append("\t").append((float) caseGroupSamplesWithVariants / caseFiles.length);
                } else {
                    builder.append("\t").append("0.0");
                }
                builder.append("\t").append(StringUtils.join(ArrayUtils.toObject(sums), "\t"));
                builder.append("\n");
            }
            // The #SUM row follows the header layout: per-file totals, NA in each group's sum and
            // ratio columns, and per-type totals over both groups.
            writer.write("#SUM");
            if (this.controlFiles.length > 0) {
                writer.write("\t");
                writer.write(StringUtils.join(ArrayUtils.toObject(controlSums), "\t"));
            }
            writer.write("\tNA\tNA");
            if (this.caseFiles.length > 0) {
                writer.write("\t");
                writer.write(StringUtils.join(ArrayUtils.toObject(caseSums), "\t"));
            }
            writer.write("\tNA\tNA");
            writer.write("\t");
            writer.write(StringUtils.join(ArrayUtils.toObject(effectSums), "\t"));
            writer.newLine();
            writer.write(builder.toString());
        }
        // The filter file first gets readable "name = value" lines for the directory, both groups,
        // the loaded genome and the filter types, with names joined by commas.
        try (BufferedWriter writer = Files.newBufferedWriter(this.filterPath)) {
            writer.write("The Directory of Annotated VCF Files = " + this.frame.directoryField.getText());
            writer.newLine();
            writer.write("Control Group = " + StringUtils.join(new String[] {Arrays.stream(this.controlFiles)
                    .map(File::getName).collect(Collectors.joining(","))}));
            writer.newLine();
            writer.write("Case Group = " + StringUtils.join(new String[] {Arrays.stream(this.caseFiles)
                    .map(File::getName).collect(Collectors.joining(","))}));
            writer.newLine();
            writer.write("Loaded Genome = " + this.frame.loadedGenomeNameLabel.getText());
            writer.newLine();
            writer.write("Variation Filter = " + StringUtils.join(this.filterTypes, ","));
            writer.newLine();
        }
        // The same file is then opened as a properties configuration. The builder reads from this
        // path, and the existence check makes sure a file is there.
        final FileBasedConfigurationBuilder<PropertiesConfiguration> configBuilder =
                new Configurations().propertiesBuilder(this.filterPath.toString());
        if (!Files.exists(this.filterPath)) {
            Files.createFile(this.filterPath);
        }
        // With auto-save on, each setProperty below writes the file again, adding the camel-case
        // keys to what the builder loaded from it.
        configBuilder.setAutoSave(true);
        final Configuration config = configBuilder.getConfiguration();
        config.setProperty("directoryOfTheAnnotatedVcfFiles", this.frame.directoryField.getText());
        config.setProperty("controlGroup", StringUtils.join(new String[] {
            Arrays.stream(controlFiles).map(File::getName).collect(Collectors.joining(","))}));
        config.setProperty("caseGroup", StringUtils.join(new String[] {
            Arrays.stream(caseFiles).map(File::getName).collect(Collectors.joining(","))}));
        config.setProperty("loadedGenome", this.frame.loadedGenomeNameLabel.getText());
        config.setProperty("variationFilter", StringUtils.join(this.filterTypes, ","));
        // The worker's result type is Void; the output is the two files.
        return null;
    }

    @Override
    protected void done() {
        // Each failure branch sets this flag so the finally block deletes both reports. It stays
        // false on success, and when only opening the directory fails.
        boolean isDeleteFiles = false;
        try {
            try {
                get();
                new Audio().loadAndPlayAudio("Sound/complete.wav");
                JOptionPane.showMessageDialog(this.frame, "Exporting a file was finished successfully.", "Finished", JOptionPane.INFORMATION_MESSAGE);
                // The parent of aggregatePath is the output directory passed to the constructor,
                // which holds both reports.
                Desktop.getDesktop().open(this.aggregatePath.toFile().getParentFile());
            } catch (IOException ex) {
                // A failure to open the output directory is ignored; the reports are kept.
            }
        } catch (CancellationException ex) {
            isDeleteFiles = true;
            AggregateVariantsPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", ex);
        } catch (InterruptedException ex) {
            isDeleteFiles = true;
            AggregateVariantsPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", ex);
        } catch (ExecutionException ex) {
            isDeleteFiles = true;
            final Throwable cause = ex.getCause();
            AggregateVariantsPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            // A write failure gets an error dialog with its message wrapped at 40 characters. Any
            // other cause, such as a ConfigurationException from the filter file, is rethrown
            // unchecked on the event thread once the finally block has run.
            if (cause instanceof IOException) {
                JOptionPane.showMessageDialog(
                        this.frame, WordUtils.wrap("Failed to write " + this.aggregatePath.toString(),
                                40, "\n", true), this.frame.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                throw new RuntimeException(cause); //NOPMD No need to write an exception log.
            }
        } finally {
            // This runs on every outcome, including the rethrow above, so the mouse interceptor is
            // always hidden when the export ends.
            FrameworkComponentUtilities.hideMouseInterceptor();
            if (isDeleteFiles) {
                FileUtils.deleteQuietly(this.aggregatePath.toFile());
                FileUtils.deleteQuietly(this.filterPath.toFile());
            }
        }
    }

    @Override
    protected Void doInBackground() throws Exception {
        // writeReports does not check for cancellation, so a cancelled export still writes both
        // files in full before the check below.
        this.writeReports();
        // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
        // export is also removed here, once they are.
        if (isCancelled()) {
            FileUtils.deleteQuietly(this.aggregatePath.toFile());
            FileUtils.deleteQuietly(this.filterPath.toFile());
        }
        return null;
    }
}
