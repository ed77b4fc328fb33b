/*
 * Exports the controller's filtered variants to two files in a chosen directory. One is a
 * tab-separated table with one row per variant and one 0/1 column per variation filter; the other
 * is a text file recording the input directory, group files and filter settings. writeReports
 * reads the controller's variants, annotation maps, frequencies and frame on the worker thread, so
 * these must stay unchanged while it runs. done() reports the outcome on the event thread, deletes
 * both files after a cancel, interrupt or I/O failure, and clears controller.worker.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.WordUtils;

class AggregateExportWorker extends SwingWorker<Void, Void> {
    final VariantAggregationController controller;
    private final List<String> variationFilters;
    private final Path variantReportPath;
    private final Path filterReportPath;
    
    AggregateExportWorker(VariantAggregationController controller, List<String> variationFilters,
                          File destinationDirectory) {
        super();
        this.controller = controller;
        // Validate throws NullPointerException for a null list or directory and
        // IllegalArgumentException for an empty list, before the filters and paths are stored.
        Validate.notEmpty(variationFilters);
        Validate.notNull(destinationDirectory);
        this.variationFilters = variationFilters;
        
        // Both report names share one 14-digit stamp that runs from year to second, so a table and
        // its filter file pair up by suffix.
        String timeStamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
        this.variantReportPath = Path.of(destinationDirectory.getPath(), String.format("aggregate_per_variant_%s.tsv",
                                                                                       timeStamp));
        this.filterReportPath = Path.of(destinationDirectory.getPath(),
                                        String.format("aggregate_per_variant_filter_%s.txt", timeStamp));
    }
    
    @Override
    protected Void doInBackground() {
        writeReports();
        // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
        // export is also removed here, once they are.
        if (isCancelled()) {
            FileUtils.deleteQuietly(this.variantReportPath.toFile());
            FileUtils.deleteQuietly(this.filterReportPath.toFile());
        }
        return null;
    }
    
    /**
     * SneakyThrows lets an IOException from the writers escape unchecked. SwingWorker then hands
     * it to done() as the cause of an ExecutionException, which triggers the warning and the
     * cleanup.
     */
    @SneakyThrows
    protected Void writeReports() {
        Set<String> geneNames = new TreeSet<>();
        // The summary of variation filters
        int[] summary = new int[this.variationFilters.size()];
        Map<Variant, int[]> variantFilters = new HashMap<>();
        Map<Variant, String> variantGenes = new HashMap<>();
        
        // Count the number of samples that matches each variation
        for (Variant variant : controller.filteredVariants) {
            // A cancel here returns before either file is opened, so there is nothing to delete
            // yet.
            if (isCancelled()) {
                return null;
            }
            // Reused for every variant; the TreeSet keeps names sorted and unique, so G2, G1, G1
            // joins as "G1,G2".
            geneNames.clear();
            // Holds flags, not sample counts: slot i becomes 1 once any sample in either group has
            // an entry whose effect equals filter i. For example, filters [A, B] with two samples
            // both annotated A give [1, 0].
            int[] filter = new int[variationFilters.size()];
            // Count the number of matched samples
            variantFilters.put(variant, filter);
            for (Map<?, SetValuedMap<Variant, AnnotationEntry>> annotation : Arrays.asList(controller.controlAnnotations,
                                                                                           controller.caseAnnotations)) {
                for (Map.Entry<?, SetValuedMap<Variant, AnnotationEntry>> target : annotation.entrySet()) {
                    // Reset for each sample, so slot positions follow the order of
                    // variationFilters.
                    int index = 0;
                    // SetValuedMap.get returns an empty set for a sample without this variant, so
                    // that sample sets no flag.
                    Set<AnnotationEntry> annotations = target.getValue().get(variant);
                    for (String variationFilter : this.variationFilters) {
                        for (AnnotationEntry annotationEntry : annotations) {
                            if (StringUtils.equals(variationFilter, annotationEntry.getEffect())) {
                                filter[index] = 1;
                                geneNames.add(annotationEntry.getGeneName());
                            }
                        }
                        index++;
                    }
                }
            }
            // Drop empty gene names from the joined list
            geneNames.remove("");
            variantGenes.put(variant, StringUtils.join(geneNames, ","));
            
            for (int i = 0; i < summary.length; i++) {
                summary[i] += filter[i];
            }
        }
        
        // Write a file per variation
        try (BufferedWriter writer = Files.newBufferedWriter(this.variantReportPath)) {
            // Eight fixed columns come before one column per filter, which is why the #SUM row
            // pads eight NA cells before the totals.
            writer.write(
                    "#CHROM\tPOS\tREF\tALT\tINFO\tGene Name\tControl Group Ratio of Samples\tCase Group Ratio of Samples\t" +
                    String.join("\t", this.variationFilters));
            writer.newLine();
            writer.write("#SUM\tNA\tNA\tNA\tNA\tNA\tNA\tNA\t" + StringUtils.join(ArrayUtils.toObject(summary), "\t"));
            writer.newLine();
            
            // Write the number of samples that matches each variation
            for (Variant variant : controller.filteredVariants) {
                if (isCancelled()) {
                    return null;
                }
                // Every filtered variant needs an entry in frequencies, or getLeft throws
                // NullPointerException. Following the header order, left is the control value and
                // right the case value. Each is divided by 100, so 25.0 is written as 0.25.
                Pair<Float, Float> frequency = controller.frequencies.get(variant);
                int[] counts = variantFilters.get(variant);
                writer.write(String.format("%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s", variant.getChromosome(),
                                           variant.getPosition(),
                                           variant.getRef(),
                                           variant.getAlt(),
                                           variant.getInfo(),
                                           variantGenes.get(variant),
                                           frequency.getLeft() / 100.0f,
                                           frequency.getRight() / 100.0f,
                                           StringUtils.join(ArrayUtils.toObject(counts), "\t")));
                writer.newLine();
            }
        }
        
        // Write a file about variation filters
        try (BufferedWriter writer = Files.newBufferedWriter(this.filterReportPath)) {
            writer.write("The Directory of Annotated VCF Files = " + controller.frame.directoryField.getText());
            writer.newLine();
            writer.write("Control Group = " +
                                 StringUtils.join(Arrays.stream(controller.controlFiles).map(File::getName).collect(
                                         Collectors.joining(",")) ));
            writer.newLine();
            writer.write("Case Group = " +
                                 StringUtils.join(Arrays.stream(controller.caseFiles).map(File::getName).collect(
                                         Collectors.joining(",")) ));
            writer.newLine();
            writer.write("Variation Filter = " + StringUtils.join(this.variationFilters, ","));
            writer.newLine();
            writer.write("Population Filter(Control Group) " +
                                 controller.frame.aggregateVariantsFilterPanel.getControlFilterSign() + " " +
                                 controller.frame.aggregateVariantsFilterPanel.getControlFilterValue() + "%");
            writer.newLine();
            writer.write("Population Filter(Case Group) " +
                                 controller.frame.aggregateVariantsFilterPanel.getCaseFilterSign() + " " +
                                 controller.frame.aggregateVariantsFilterPanel.getCaseFilterValue() + "%");
            writer.newLine();
        }
        return null;
    }
    
    @Override
    protected void done() {
        boolean deleteReports = false;
        // get() rethrows the outcome of doInBackground, so the sound, the dialog and the folder
        // opening happen only after both files were written.
        try {
            get();
            new Audio().loadAndPlayAudio("Sound/complete.wav");
            JOptionPane.showMessageDialog(controller.frame, "Exporting a file was finished successfully.",
                                          "Finished", JOptionPane.INFORMATION_MESSAGE);
            Desktop.getDesktop().open(this.variantReportPath.toFile().getParentFile());
        } catch (CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
            deleteReports = true;
        } catch (InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
            deleteReports = true;
        } catch (ExecutionException e) {
            Throwable realException = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", realException);
            
            // Only an I/O cause is shown to the user and removes the files. Any other cause is
            // rethrown after finally has run, and the files stay.
            if (realException instanceof IOException) {
                JOptionPane.showMessageDialog(controller.frame,
                                              WordUtils.wrap("Failed to write " + this.variantReportPath,
                                                             40, "\n", true), controller.frame.getTitle(), JOptionPane.WARNING_MESSAGE);
                deleteReports = true;
            } else {
                throw new RuntimeException(realException);
            }
        } catch (IOException e) {
            // Failing to open the output folder is ignored
        } finally {
            if (deleteReports) {
                FileUtils.deleteQuietly(this.variantReportPath.toFile());
                FileUtils.deleteQuietly(this.filterReportPath.toFile());
            }
            // Runs on every path, including the rethrow, so the mouse interceptor is hidden and
            // controller.worker no longer points to this worker.
            FrameworkComponentUtilities.hideMouseInterceptor();
            controller.worker = null;
        }
    }
    
}
