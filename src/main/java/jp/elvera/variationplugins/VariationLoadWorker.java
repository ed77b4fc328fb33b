/*
 * Reads the controller's control and case VCF files on a Swing background thread and turns each
 * data line's EFF annotations into a per-file multimap from variant to effect and gene entries.
 * doInBackground runs loadFiles, which fills controlAnnotations and then caseAnnotations through
 * parseFiles. parseFiles reports a message property for each file and updates progress after it.
 * When the work ends, done puts the distinct effect names into the filter panel, then has the
 * controller compute frequencies, apply filters, update histograms and show the last card.
 */
package jp.elvera.variationplugins;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.SneakyThrows;

class VariationLoadWorker extends SwingWorker<Void, Object> {

    /**
     * Files fully parsed so far across both sets; used with total to compute percent progress.
     */
    protected int processed = 0;
    protected final int total;
    final VariantAggregationController context;

    VariationLoadWorker(VariantAggregationController context) {
        super();
        Objects.requireNonNull(context);
        this.context = context;
        // Counts both arrays so progress reaches 100 only after the case files as well; for
        // example, 2 control and 3 case files step through 20, 40, 60, 80 and 100.
        this.total = context.controlFiles.length + context.caseFiles.length;
    }

    /**
     * Load the control and case files and their effect annotations
     * @return null
     */
    protected Void loadFiles() {
        context.controlAnnotations = parseFiles(context.controlFiles);
        // Skips the case files once cancelled; parseFiles returns null when cancelled mid-file, so
        // controlAnnotations can also be null at that point.
        if (isCancelled()) {
            // cancelled
            return null;
        }
        context.caseAnnotations = parseFiles(context.caseFiles);
        return null;
    }

    @Override
    protected void done() {
        // get rethrows cancellation, interruption or any background failure, so the UI steps below
        // run only after a load that completed.
        try {
            get();
            context.frame.aggregateVariantsFilterPanel.setVariantTypes(collectVariantTypes());
            context.computeFrequencies();
            context.applyFilters();
            context.updateHistograms();
            context.frame.cardLayout.last(context.frame.getContentPane());
        } catch (CancellationException ex) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", ex);
        } catch(InterruptedException ex) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", ex);
        } catch(ExecutionException ex) {
            // ExecutionException wraps Exception that is thrown during the task execution
            Throwable throwable = ex.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", throwable);
            // Background failures are logged and rethrown unchecked on the event thread, while
            // cancellation and interruption are only logged.
            throw new RuntimeException(throwable);
        }
    }

    @Override
    protected Void doInBackground() {
        return loadFiles();
    }

    private Set<String> collectVariantTypes() {
        Set<String> results = new HashSet<>();
        // Both maps go in one array so a single loop covers control and case annotations; the set
        // merges effect names repeated across files.
        for(Map<File, SetValuedMap<Variant, AnnotationEntry>> map : new Map[] {context.controlAnnotations, context.caseAnnotations}) {
            for(Map.Entry<File, SetValuedMap<Variant, AnnotationEntry>> entry : map.entrySet()) {
                for(AnnotationEntry effect : entry.getValue().values()) {
                    results.add(effect.getEffect());
                }
            }
        }
        return results;
    }

    @SneakyThrows
    private Map<File, SetValuedMap<Variant, AnnotationEntry>> parseFiles(File[] files) {
        // store variant
        Map<File, SetValuedMap<Variant, AnnotationEntry>> results = new HashMap<>();
        for (File file : files) {
            firePropertyChange("message", null, String.format("Read %s", file.getName()));
            // store variations
            SetValuedMap<Variant, AnnotationEntry> map = new HashSetValuedHashMap<>();
            // Every file gets a map even if it has no usable lines, so each input file appears as
            // a key.
            results.put(file, map);

            try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked on every line so cancellation takes effect mid-file, and the partial
                    // result is dropped by returning null.
                    if (isCancelled()) {
                        // cancelled
                        return null;
                    }
                    if (StringUtils.startsWith(line, "#")) {
                        continue;
                    }

                    // split tab-separated line
                    String[] splits = StringUtils.split(line, "\t");
                    // if the line has >=8 values
                    if (splits.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX) {
                        continue;
                    }
                    // parse EFF field
                    String effStr = StringUtils.substringAfter(splits[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX], "EFF=");
                    // Lines whose INFO column has no EFF= are skipped; otherwise everything after
                    // the first EFF= is kept, including any INFO keys that follow it.
                    if (StringUtils.isEmpty(effStr)) {
                        continue;
                    }

                    // A non-numeric POS throws NumberFormatException, which ends the whole load
                    // and reaches done as an ExecutionException.
                    long start = Long.parseLong(splits[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);
                    // comma-separated effect entries
                    for (String effEntry : effStr.split(",")) {
                        // split the entry at parentheses and pipes
                        String[] fields = effEntry.split("[(|)]");
                        // An entry needs at least seven fields since index 6 is read as the
                        // gene name.
                        if (fields.length <= AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX) {
                            continue;
                        }
                        // A Variant is built for each effect entry from the same line data and the
                        // full EFF string; whether entries from one line share a key depends on
                        // Variant's equals and hashCode.
                        Variant record = new Variant(this.context, splits[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX], start, splits[AbstractVcfSelectionFrame.VCF_COLUMN_REF_INDEX], splits[AbstractVcfSelectionFrame.VCF_COLUMN_ALT_INDEX], effStr);
                        String geneName = fields[AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX];

                        // drop the first bracketed part of the leading field
                        String effects = RegExUtils.replaceFirst(fields[AbstractVcfSelectionFrame.ANNOTATION_EFFECT_INDEX], "\\[.*\\]", "");

                        // the leading field may join several values with '+'
                        for (String effect : effects.split("\\+")) {
                            // For example, "A+B" yields A and B, each stored with the same gene
                            // name; the empty piece before a leading '+' is dropped.
                            if(StringUtils.isNotEmpty(effect)) {
                                map.put(record, new AnnotationEntry(effect, geneName));
                            }
                        }
                    }
                }
            }
            // Updated after each whole file with integer division; for example, 1 of 3 files gives
            // 100*1/3 = 33.
            setProgress(100 * (++processed) / total);
        }
        return results;
    }

}
