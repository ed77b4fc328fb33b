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
    protected int processedFiles = 0;
    /**
     * 読み込むファイルの総数
     */
    protected final int totalFiles;

    /**
     * The total counts both groups, so progress runs from 0 to 100 across control and case files
     * together.
     */
    VariantLoadWorker(LocationAggregator aggregator) {
        super();
        this.aggregator = Objects.requireNonNull(aggregator);
        totalFiles = aggregator.controlFiles.length + aggregator.caseFiles.length;
    }

    /**
     * Control files load first; a cancel between groups leaves caseVariants unset, and done then
     * sees the cancellation.
     */
    protected Void loadAllVariants() throws IOException {
        // load all files
        aggregator.controlVariants = loadVariants(aggregator.controlFiles);
        if (isCancelled())
            return null;
        aggregator.caseVariants = loadVariants(aggregator.caseFiles);
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            // Runs on the event thread after loading; the order matters because filters need
            // frequencies and the histograms need passedLocations.
            aggregator.panel.aggregateVariantsFilterPanel.setVariantTypes(collectVariantIds());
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

    private Set<String> collectVariantIds() {
        Set<String> ids = new HashSet<>();
        for (Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> vars : new Map[]{aggregator.controlVariants, aggregator.caseVariants}) {
            for (Map.Entry<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> f : vars.entrySet()) {
                for (AnnotationEntry a : f.getValue().values()) {
                    ids.add(a.getEffect());
                }
            }
        }
        return ids;
    }

    private Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> loadVariants(File[] files) throws IOException {
        Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> variants = new HashMap<>();
        for (File f : files) {
            firePropertyChange("message", null, String.format("Read %s", f.getName()));

            SetValuedMap<ChromosomePosition, AnnotationEntry> positionMap = new HashSetValuedHashMap<>();
            // Every file gets an entry even with no usable lines, so it still counts in the
            // frequency denominator.
            variants.put(f, positionMap);
            try (BufferedReader reader = Files.newBufferedReader(f.toPath())) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // interruption
                    if (isCancelled())
                        return null;

                    // skip lines begins with '#'
                    if (StringUtils.startsWith(line, "#"))
                        continue;

                    // VCFファイルを解析
                    String[] f2 = StringUtils.split(line, "\t");
                    // check length
                    if (f2.length <= 7)
                        continue;
                    // EFF部取得
                    String eff_field = StringUtils.substringAfter(f2[7], "EFF=");
                    if (StringUtils.isNotEmpty(eff_field)) {
                        // A non-numeric POS column throws NumberFormatException, which fails the
                        // whole load through done.
                        long pos = Long.parseLong(f2[1]);
                        // Extracts EFF fields
                        String[] eff_fs = eff_field.split(",");
                        for (String eff_f : eff_fs) {
                            // Splitting on parentheses and bars puts the text before the first
                            // parenthesis at index 0 and the value used as type at index 6;
                            // entries with fewer parts are skipped.
                            String[] tmp = eff_f.split("[(|)]");
                            if (tmp.length > 6) {
                                ChromosomePosition gp = new ChromosomePosition(f2[0], pos);
                                String type = tmp[6];
                                // バリアントタイプ（複数ある場合を想定）を取得
                                for (String g : RegExUtils.replaceFirst(tmp[0], "\\[.*\\]", "").split("\\+")) {
                                    if (StringUtils.isNotEmpty(g))
                                        positionMap.put(gp, new AnnotationEntry(g, type));
                                }
                            }
                        }
                    }
                }
            }
            // Integer arithmetic: after the first of 3 files progress is 33.
            setProgress(100 * ++processedFiles / totalFiles);
        }
        return variants;
    }

    @Override
    protected Void doInBackground() throws IOException {
        return loadAllVariants();
    }
}
