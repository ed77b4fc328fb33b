/*
 * Aggregates variants per genomic location for a control group and a case group of VCF files. The
 * load worker fills controlVariants and caseVariants, one map per file. computeFrequencies then
 * builds the location set and, for each location, the percentage of files in each group that carry
 * a selected variant type. applyFilters keeps the locations that meet the panel thresholds in
 * passedLocations, and updateHistograms and updatePopulationResult push the counts to the panel.
 * These steps must run in that order, because each reads the fields the one before it writes. The
 * export methods read passedLocations and frequencies through background workers.
 */
package jp.elvera.variationplugins;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.ProgressDialog;

import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.lang3.tuple.Pair;

class LocationAggregator extends Aggregator {
    final AggregateVariantsFrame2 panel;

    /**
     * Keyed by input file; each value maps a location to every annotation read there.
     * VariantLoadWorker sets it before computeFrequencies runs.
     */
    Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> controlVariants;
    Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> caseVariants;
    /**
     * Every location where at least one file of either group has an annotation of a selected type;
     * computeFrequencies rebuilds it each time it runs.
     */
    private Set<ChromosomePosition> locations;
    /**
     * The subset of locations that pass the panel thresholds, kept in SortKeyComparator order;
     * read by the exports and by updatePopulationResult.
     */
    Set<ChromosomePosition> passedLocations;
    /**
     * Left is the control-group percentage and right is the case-group percentage, each from 0 to
     * 100; there is an entry for every element of locations.
     */
    Map<ChromosomePosition, Pair<Float, Float>> frequencies;

    public LocationAggregator(AggregateVariantsFrame2 panel, File[] controlFiles, File[] caseFiles) {
        super(controlFiles, caseFiles);
        this.panel = Objects.requireNonNull(panel);
    }

    @Override
    public void start() {
        // The progress dialog gets the load worker; when that worker succeeds, its done() computes
        // frequencies, applies filters and shows the result card.
        VariantLoadWorker worker = new VariantLoadWorker(this);
        ProgressDialog dialog = new ProgressDialog(panel, worker);
        dialog.setSize(300, 150);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    @Override
    public void filterByVariation() {
        FrameworkComponentUtilities.showMouseInterceptor(panel);
        worker = new CalculateWorker(this);
        worker.execute();
    }

    @Override
    public void filterByPopulation() {
        FrameworkComponentUtilities.showMouseInterceptor(panel);
        worker = new FilterWorker(this);
        worker.execute();
    }

    @Override
    public void exportBed() {
        // Each export gets a fresh subdirectory with a 14-digit timestamp, down to the second, so
        // earlier BED exports are not overwritten.
        String suffix = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
        File outputDir = Paths.get(panel.directoryField.getText(), "aggregate_per_location", "bed_files_" + suffix).toFile();
        // Returns without exporting when ensureDirectory reports failure; LocationBedExportWorker
        // requires the parent of this directory to exist.
        if (!panel.ensureDirectory(outputDir))
            return;

        LocationBedExportWorker worker = new LocationBedExportWorker(this, outputDir);

        FrameworkComponentUtilities.showMouseInterceptor(panel);
        worker.execute();
    }

    @Override
    public void exportTable() {
        // Unlike the BED export, tables go straight into aggregate_per_location with no
        // timestamped subfolder.
        File outputDir = Path.of(panel.directoryField.getText(), "aggregate_per_location").toFile();
        if (!panel.ensureDirectory(outputDir))
            return;

        worker = new AggregatePerLocationExporter(this, panel.aggregateVariantsFilterPanel.getSelectedVariantTypes(), outputDir);

        FrameworkComponentUtilities.showMouseInterceptor(panel);
        worker.execute();
    }

    final void updateHistograms() {
        // The bins count all locations, not only those that pass the filters, so the histograms
        // show the distribution before filtering.
        int[] ctrlValues = new int[VariantFilterPanel.HISTOGRAM_BIN_SIZE];
        int[] caseValues = new int[VariantFilterPanel.HISTOGRAM_BIN_SIZE];

        for (ChromosomePosition location : locations) {
            // Never null here, because computeFrequencies stores a pair for every location.
            Pair<Float, Float> frequency = frequencies.get(location);
            ctrlValues[VariantFilterPanel.histogramIndex(frequency.getLeft())]++;
            caseValues[VariantFilterPanel.histogramIndex(frequency.getRight())]++;
        }

        // Both histograms share one y-axis maximum, the tallest bin of either group, so their
        // heights are comparable; orElse(0) matters only when the bin count is zero.
        int yMax = Math.max(
                Arrays.stream(ctrlValues).max().orElse(0),
                Arrays.stream(caseValues).max().orElse(0)
        );
        panel.aggregateVariantsFilterPanel.setControlGroupHistogramData(ctrlValues, yMax);
        panel.aggregateVariantsFilterPanel.setCaseGroupHistogramData(caseValues, yMax);
        panel.aggregateVariantsFilterPanel.setFilterVariationResult(String.format("%,d locations passed", locations.size()));

        // Also refreshes the passed count, so applyFilters must already have set passedLocations.
        updatePopulationResult();
    }

    final void applyFilters() {
        // フィルタ条件を読み取る
        float ctrlValue = panel.aggregateVariantsFilterPanel.getControlFilterValue();
        String ctrlSign = panel.aggregateVariantsFilterPanel.getControlFilterSign();
        float caseValue = panel.aggregateVariantsFilterPanel.getCaseFilterValue();
        String caseSign = panel.aggregateVariantsFilterPanel.getCaseFilterSign();

        // 各バリアントに対して、フィルタ条件の判定を行う
        passedLocations = new TreeSet<>(new SortKeyComparator());
        // Results go into a TreeSet ordered by SortKeyComparator, so exports list
        // locations in genomic order whatever order the stream yields.
        passedLocations.addAll(locations.stream().filter(location -> {
            Pair<Float, Float> frequency = frequencies.get(location);
            if (frequency == null)
                return false;

            // フィルタ
            // control group
            if (!Float.isNaN(ctrlValue)) {
                // 比較条件をチェック
                if (ctrlSign.equals("<")) {
                    // The comparison is strict: with "<" and a threshold of 10, a location at
                    // exactly 10.0% is dropped, while with the greater-or-equal sign it is kept.
                    if (frequency.getLeft() >= ctrlValue)
                        return false;
                } else if (ctrlSign.equals("\u2267")) {
                    if (frequency.getLeft() < ctrlValue)
                        return false;
                }
            }
            // case group
            if (!Float.isNaN(caseValue)) {
                // 比較条件をチェック
                if (caseSign.equals("<")) {
                    if (frequency.getRight() >= caseValue)
                        return false;
                } else if (caseSign.equals("\u2267")) {
                    if (frequency.getRight() < caseValue)
                        return false;
                }
            }

            // 条件を満たした
            return true;
        }).collect(Collectors.toSet()));
    }

    final void updatePopulationResult() {
        // For example, the text reads "1,234/5,678 locations passed", and exports are enabled only
        // when at least one location passed.
        panel.aggregateVariantsFilterPanel.setFilterPopulationResult(String.format("%,d/%,d locations passed", passedLocations.size(), locations.size()));
        // enable exports
        panel.aggregateVariantsFilterPanel.setExportable(passedLocations.size() > 0);
    }

    final void computeFrequencies() {
        // 使用するバリアントタイプを取得
        Set<String> variantTypes = new HashSet<>(panel.aggregateVariantsFilterPanel.getSelectedVariantTypes());

        // 場所の一覧を作成
        locations = collectLocations(variantTypes);

        // 各場所で、テーブル作成用のバリアントを決定
        frequencies = new HashMap<>();
        // A file counts once per location however many matching annotations it has, so each value
        // is a share of files. For example, 2 of 3 control files gives 100f * 2 / 3 = 66.67.
        for (ChromosomePosition location : locations) {
            // control group
            int ctrlNum = 0;
            for (Map.Entry<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> entry : controlVariants.entrySet()) {
                Set<AnnotationEntry> annotations = entry.getValue().get(location);
                if (annotations == null)
                    continue;

                // この場所に、使用するタイプのバリアントが一つでもあるか
                for (AnnotationEntry annotation : annotations) {
                    if (variantTypes.contains(annotation.getEffect())) {
                        ctrlNum++;
                        break;
                    }
                }
            }
            float ctrlFreq = 0;
            // An empty group yields 0 instead of a division by zero. The denominator is the number
            // of map keys, so a file listed twice counts once.
            if (controlVariants.size() > 0)
                ctrlFreq = 100f * ctrlNum / controlVariants.size();

            // case group
            int caseNum = 0;
            for (Map.Entry<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> entry : caseVariants.entrySet()) {
                Set<AnnotationEntry> annotations = entry.getValue().get(location);
                if (annotations == null)
                    continue;

                // この場所に、使用するタイプのバリアントが一つでもあるか
                for (AnnotationEntry annotation : annotations) {
                    if (variantTypes.contains(annotation.getEffect())) {
                        caseNum++;
                        break;
                    }
                }
            }
            float caseFreq = 0;
            if (caseVariants.size() > 0)
                caseFreq = 100f * caseNum / caseVariants.size();

            frequencies.put(location, Pair.of(ctrlFreq, caseFreq));
        }
    }

    /**
     * Takes the union over both groups, so a location found only in case files still gets a
     * control frequency of 0. Locations whose annotations are all of unselected types are left
     * out.
     */
    private Set<ChromosomePosition> collectLocations(Set<String> variantTypes) {
        Set<ChromosomePosition> result = new HashSet<>();
        for (Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> groupVariants : new Map[]{controlVariants, caseVariants}) {
            for (Map.Entry<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> entry : groupVariants.entrySet()) {
                SetValuedMap<ChromosomePosition, AnnotationEntry> map = entry.getValue();
                for (ChromosomePosition location : map.keySet()) {
                    // この場所の、使用するタイプのバリアントが一つでもあるか
                    for (AnnotationEntry annotation : map.get(location)) {
                        if (variantTypes.contains(annotation.getEffect())) {
                            result.add(location);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
