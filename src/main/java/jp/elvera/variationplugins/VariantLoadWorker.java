/*
 * Reads every control and case file on a background thread and fills the aggregator's per-file
 * maps from location to annotation entries. Each non-header line with an EFF entry in its INFO
 * column yields one entry per effect and gene, and the progress advances once per finished file.
 * When loading succeeds, done() on the event thread passes the variant types it found to the
 * filter panel. It then runs computeFrequencies, applyFilters and updateHistograms on the
 * aggregator and shows the last card. Cancellation and interruption are only logged; any other
 * failure is rethrown as a RuntimeException.
 */
package jp.elvera.variationplugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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

// ファイルを読み込み、バリアント一覧を得るクラス
class VariantLoadWorker extends SwingWorker<Void, Void> {
    final LocationAggregator aggregator;
    /**
     * Counts the finished files across both groups and drives setProgress.
     */
    protected int processedFiles = 0;
    /**
     * 読み込むファイルの総数
     */
    protected final int totalFiles;

    VariantLoadWorker(LocationAggregator aggregator) {
        super();
        this.aggregator = Objects.requireNonNull(aggregator);
        totalFiles = aggregator.controlFiles.length + aggregator.caseFiles.length;
    }

    protected Void loadAllVariants() throws IOException {
        // load all files
        aggregator.controlVariants = loadVariants(aggregator.controlFiles);
        // Skips the case group once the load is cancelled; done() then sees the cancellation
        // through get() and reads none of the maps.
        if (isCancelled())
            return null;
        aggregator.caseVariants = loadVariants(aggregator.caseFiles);
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            // The types must reach the panel first, because computeFrequencies reads the selection
            // back from it; each of the next three calls uses what the one before it set.
            aggregator.panel.aggregateVariantsFilterPanel.setVariantTypes(collectVariantTypes());
            aggregator.computeFrequencies();
            aggregator.applyFilters();
            aggregator.updateHistograms();
            aggregator.panel.cardLayout.last(aggregator.panel.getContentPane());
        } catch (CancellationException ex) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", ex);
        } catch (InterruptedException ex) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", ex);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);

            // 実行時例外にして投げる
            throw new RuntimeException(cause);
        }
    }

    private Set<String> collectVariantTypes() {
        Set<String> variantTypes = new HashSet<>();
        // Gathers every effect from both groups whatever is selected, which gives the panel the
        // full set of choices.
        for (Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> vars : new Map[]{aggregator.controlVariants, aggregator.caseVariants}) {
            for (Map.Entry<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> entry : vars.entrySet()) {
                for (AnnotationEntry annotation : entry.getValue().values()) {
                    variantTypes.add(annotation.getEffect());
                }
            }
        }
        return variantTypes;
    }

    private Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> loadVariants(File[] files) throws IOException {
        Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> variants = new HashMap<>();
        for (File file : files) {
            // The "message" property carries the name of the current file to property listeners.
            firePropertyChange("message", null, String.format("Read %s", file.getName()));

            SetValuedMap<ChromosomePosition, AnnotationEntry> positionMap = new HashSetValuedHashMap<>();
            // Put into the map before reading, so a file with no usable lines still has an empty
            // map and counts in the frequency denominator.
            variants.put(file, positionMap);
            try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // interruption
                    if (isCancelled())
                        return null;

                    // skip lines begins with '#'
                    if (StringUtils.startsWith(line, "#"))
                        continue;

                    // VCFファイルを解析
                    String[] columns = StringUtils.split(line, "\t");
                    // check length
                    if (columns.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX)
                        continue;
                    // EFF部取得
                    String eff_field = StringUtils.substringAfter(columns[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX], "EFF=");
                    // substringAfter returns an empty string when the INFO column has no "EFF=",
                    // so such lines add nothing. The columns come from StringUtils.split, which
                    // merges adjacent tabs, so an empty column shifts the indexes of the columns
                    // after it.
                    if (StringUtils.isNotEmpty(eff_field)) {
                        // A non-numeric POS throws NumberFormatException, which reaches done() as
                        // an ExecutionException and is rethrown there.
                        long pos = Long.parseLong(columns[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);
                        // Extracts EFF fields
                        String[] effEntries = eff_field.split(",");
                        for (String effEntry : effEntries) {
                            // Splitting on parentheses and bars puts the text before the first
                            // parenthesis at index 0 and the gene name at index 6;
                            // entries with fewer parts are skipped.
                            String[] tokens = effEntry.split("[(|)]");
                            if (tokens.length > AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX) {
                                ChromosomePosition chromosomePosition = new ChromosomePosition(columns[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX], pos);
                                // The effect token has its span from the first "[" to the last "]"
                                // removed and is then split on "+". So "X+Y" yields two entries
                                // for the same gene, and empty parts are skipped.
                                String geneName = tokens[AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX];
                                // バリアントタイプ（複数ある場合を想定）を取得
                                for (String effect : RegExUtils.replaceFirst(tokens[AbstractVcfSelectionFrame.ANNOTATION_EFFECT_INDEX], "\\[.*\\]", "").split("\\+")) {
                                    if (StringUtils.isNotEmpty(effect))
                                        positionMap.put(chromosomePosition, new AnnotationEntry(effect, geneName));
                                }
                            }
                        }
                    }
                }
            }
            // The progress uses integer arithmetic: with 4 files in total, finishing the third
            // sets 100 * 3 / 4 = 75. totalFiles is at least 1 whenever this line runs.
            setProgress(100 * ++processedFiles / totalFiles);
        }
        return variants;
    }

    @Override
    protected Void doInBackground() throws IOException {
        return loadAllVariants();
    }
}
