/*
 * Aggregates variants per position for two groups of annotated VCF files. computeFrequencies
 * builds the set of variants that carry a selected effect type, and for each one the percentage of
 * control and case files carrying it. applyFilters then keeps the variants whose percentages meet
 * the panel's thresholds, and the update methods push histograms and counts to the frame. The slow
 * steps run in SwingWorkers, with the mouse interceptor shown first. variants and frequencies must
 * exist before updateHistograms runs, and filteredVariants must exist before
 * updatePopulationResult runs, since each reads them directly.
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

/**
 * The control and case file arrays go to Aggregator, and the worker field assigned below is
 * inherited from it.
 */
class VariantAggregationController extends Aggregator {
    /**
     * このタスクの親画面です
     */
    final AggregateVariantsFrame2 frame;

    /**
     * Keyed by input file, each file maps its variants to their annotation entries. The number of
     * files is the denominator of the control percentage.
     */
    Map<File, SetValuedMap<Variant, AnnotationEntry>> controlAnnotations;
    Map<File, SetValuedMap<Variant, AnnotationEntry>> caseAnnotations;
    /**
     * Variants with at least one selected effect in either group; computeFrequencies rebuilds it
     * each time.
     */
    private Set<Variant> variants;
    /**
     * Sorted by VariantComparator; it stays null until applyFilters has run.
     */
    Set<Variant> filteredVariants;
    /**
     * For each variant, the percentage from 0 to 100 of control files (left) and case files
     * (right) that carry a selected effect at that variant.
     */
    Map<Variant, Pair<Float, Float>> frequencies;

    public VariantAggregationController(final AggregateVariantsFrame2 frame,
                                 final File[] controlFiles,
                                 final File[] caseFiles) {
        super(controlFiles, caseFiles);
        // Fails at once on a null frame, since every UI step below goes through it.
        this.frame = Objects.requireNonNull(frame);
    }

    /**
     * 読み込み時の進捗を表示します
     */
    @Override
    public void start() {
        // The load worker is handed to ProgressDialog rather than executed here; only the dialog
        // is shown.
        final var worker = new VariationLoadWorker(this);
        final var dialog = new ProgressDialog(this.frame, worker);
        dialog.setSize(300, 150);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * データ処理の非同期作業を開始します
     */
    @Override
    public void filterByVariation() {
        // Shown before execute, so no input reaches the frame while the worker runs.
        FrameworkComponentUtilities.showMouseInterceptor(this.frame);
        this.worker = new DataProcessWorker(this);
        this.worker.execute();
    }

    /**
     * データ読み込みの非同期作業を開始します
     */
    @Override
    public void filterByPopulation() {
        FrameworkComponentUtilities.showMouseInterceptor(this.frame);
        this.worker = new VariantFilterWorker(this);
        this.worker.execute();
    }

    /**
     * フィルターを通過したバリアントをBEDファイルに出力します
     */
    @Override
    public void exportBed() {
        // A timestamp to the second gives each export its own folder, named bed_files_ plus 14
        // digits, under aggregate_per_variant in the chosen directory.
        final var timestamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
        final var directory = Paths.get(
                this.frame.directoryField.getText(), "aggregate_per_variant", "bed_files_" + timestamp)
                .toFile();
        // If the folder cannot be made, nothing starts and the interceptor is never shown.
        if (!this.frame.ensureDirectory(directory)) {
            return;
        }
        final var worker = new VariantBedExportWorker(this, directory);
        FrameworkComponentUtilities.showMouseInterceptor(this.frame);
        worker.execute();
    }

    /**
     * Aggregate Variantsをファイルに出力します
     */
    @Override
    public void exportTable() {
        final var directory = Path.of(this.frame.directoryField.getText(), "aggregate_per_variant").toFile();
        if (!this.frame.ensureDirectory(directory)) {
            return;
        }
        // The selected effect types are read here, on the event thread, and passed to the
        // exporter.
        this.worker = new AggregatePerVariantExporter(
                this, this.frame.aggregateVariantsFilterPanel.getSelectedVariantTypes(), directory);
        FrameworkComponentUtilities.showMouseInterceptor(this.frame);
        this.worker.execute();
    }

    /**
     * アノテーション済みバリアントの分布を再計算、画面表示します
     */
    final void updateHistograms() {
        // 件数を集計
        final var control = new int[VariantFilterPanel.HISTOGRAM_BIN_SIZE];
        // Twenty bins per group, indexed by VariantFilterPanel.histogramIndex from the percentage.
        final var caseCounts = new int[VariantFilterPanel.HISTOGRAM_BIN_SIZE];
        // Each variant adds one count to each histogram. frequencies has an entry for every
        // variant because computeFrequencies fills it from the same set.
        for (final var variant : variants) {
            final var frequency = frequencies.get(variant);
            // For example, a variant found in 3 of 10 control files has a control value of 30.0,
            // and histogramIndex picks that value's bin.
            control[VariantFilterPanel.histogramIndex(frequency.getLeft())]++;
            caseCounts[VariantFilterPanel.histogramIndex(frequency.getRight())]++;
        }

        // 画面表示
        final var max = Math.max(Arrays.stream(control).max().orElse(0),
                Arrays.stream(caseCounts).max().orElse(0));
        // Both groups share one maximum so their bars are drawn to the same scale; with no
        // variants the maximum is 0.
        final var filterPanel = this.frame.aggregateVariantsFilterPanel;
        filterPanel.setControlGroupHistogramData(control, max);
        filterPanel.setCaseGroupHistogramData(caseCounts, max);
        filterPanel.setFilterVariationResult(String.format("%,d variants passed", this.variants.size()));
        // This needs filteredVariants from applyFilters, because the population line reads its
        // size.
        this.updatePopulationResult();
    }

    /**
     * フィルターを適用します
     */
    final void applyFilters() {
        // The thresholds are read once, before streaming, so every variant is judged against the
        // same values.
        final var controlFilterValue = this.frame.aggregateVariantsFilterPanel.getControlFilterValue();
        final var controlFilterSign = this.frame.aggregateVariantsFilterPanel.getControlFilterSign();
        final var caseFilterValue = this.frame.aggregateVariantsFilterPanel.getCaseFilterValue();
        final var caseFilterSign = this.frame.aggregateVariantsFilterPanel.getCaseFilterSign();
        // フィルターに合格したバリアント位置を抽出
        this.filteredVariants = new TreeSet<>(new VariantComparator(this));
        this.filteredVariants.addAll(
                this.variants.stream().filter(variant -> {
                            final var frequency = this.frequencies.get(variant);
                            // A variant without a computed frequency never passes.
                            if (frequency == null) {
                                return false;
                            }
                            // A NaN value means no threshold for this group. A sign other than the
                            // two checked below also lets the variant pass.
                            if (!Float.isNaN(controlFilterValue)) {
                                // With < and 20, a control value of 20.0 fails and 19.9 passes.
                                if (controlFilterSign.equals("<")) {
                                    if (frequency.getLeft() >= controlFilterValue) {
                                        return false;
                                    }
                                } else if (controlFilterSign.equals("\u2267")) {
                                    if (frequency.getLeft() < controlFilterValue) {
                                        return false;
                                    }
                                }
                            }
                            if (!Float.isNaN(caseFilterValue)) {
                                if (caseFilterSign.equals("<")) {
                                    if (frequency.getRight() >= caseFilterValue) {
                                        return false;
                                    }
                                } else if (caseFilterSign.equals("\u2267")) {
                                    // This is the last check, so its result is returned directly.
                                    return !(frequency.getRight() < caseFilterValue);
                                }
                            }
                            return true;
                        }
                ).collect(Collectors.toSet()));
    }

    /**
     * フィルター後の件数を表示します
     */
    final void updatePopulationResult() {
        // Shown as passed over total, for example 40/1,000 variants passed.
        this.frame.aggregateVariantsFilterPanel.setFilterPopulationResult(
                String.format("%,d/%,d variants passed", this.filteredVariants.size(), this.variants.size()));

        // Export Aggregateボタンを制御
        this.frame.aggregateVariantsFilterPanel.setExportable(this.filteredVariants.size() > 0);
    }

    /**
     * アノテーション済みバリアントの分布を計算します
     */
    final void computeFrequencies() {
        // 選択した変化種類のリストを作成
        final var variationFilters = new HashSet<>(
                this.frame.aggregateVariantsFilterPanel.getSelectedVariantTypes());
        // バリアントの一覧を作成
        this.variants = this.collectVariants(variationFilters);
        //アノテーション済み変化種類が一致したバリアントの頻度を計算
        this.frequencies = new HashMap<>();
        // A file counts at most once per variant, because the inner loop breaks at the first
        // selected effect.
        for (final var variant : this.variants) {
            var control = 0;
            for (final var effects : this.controlAnnotations.entrySet()) {
                final var annotations = effects.getValue().get(variant);
                // A file without this variant adds nothing to the count but is still part of the
                // denominator.
                if (annotations == null) {
                    continue;
                }
                //指定したVTががこの座標にあるかのチェック
                for (final var effect : annotations) {
                    if (variationFilters.contains(effect.getEffect())) {
                        control++;
                        break;
                    }
                }
            }
            float controlRatio = 0;
            // For example, a selected effect in 3 of 4 control files gives 3 * 100 / 4 = 75.0.
            // With no control files the ratio stays 0 instead of dividing by zero.
            if (this.controlAnnotations.size() > 0) {
                controlRatio = ((float) control * 100) / this.controlAnnotations.size();
            }

            // The case group is counted the same way as the control group.
            int caseCount = 0;
            for (final var effects : this.caseAnnotations.entrySet()) {
                final var annotations = effects.getValue().get(variant);
                if (annotations == null) {
                    continue;
                }
                //指定したVTががこの座標にあるかのチェック
                for (final var effect : annotations) {
                    if (variationFilters.contains(effect.getEffect())) {
                        caseCount++;
                        break;
                    }
                }
            }
            float caseRatio = 0;
            if (this.caseAnnotations.size() > 0) {
                caseRatio = ((float) caseCount * 100) / this.caseAnnotations.size();
            }

            // Left holds the control percentage and right holds the case percentage.
            this.frequencies.put(variant, Pair.of(controlRatio, caseRatio));
        }
    }

    /**
     * アノテーション済みバリアントの一覧を作成します
     */
    private Set<Variant> collectVariants(final Set<String> variationFilters) {
        // This is a HashSet, so a variant found in several files or in both groups appears once.
        final var result = new HashSet<Variant>();
        // The control and case maps are scanned alike; the array exists only to loop over both.
        for (final Map<File, SetValuedMap<Variant, AnnotationEntry>> effectsMap : new Map[]{
                this.controlAnnotations, this.caseAnnotations}) {
            for (final var effects : effectsMap.entrySet()) {
                final var fileAnnotations = effects.getValue();
                for (final var variant : fileAnnotations.keySet()) {
                    // One matching entry is enough, so the scan stops at the first one.
                    for (final var effect : fileAnnotations.get(variant)) {
                        if (variationFilters.contains(effect.getEffect())) {
                            result.add(variant);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
