/*
 * Writes two files for the variants that passed filtering. The first is a tab-separated table with
 * one row per variant and one 0/1 column per chosen variant type; the second is a text file
 * recording the inputs and filter settings. writeAggregateFiles runs on the background thread and
 * reads the controller's filteredVariants, its control and case annotation maps, and its
 * frequencies. A first pass builds the per-variant flags and gene names, and a second pass writes
 * them below a #SUM row. done() reports the outcome, removes both files on failure, and always
 * clears the controller's worker and the mouse interceptor.
 */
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
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.audio.Audio;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.text.WordUtils;

/**
 * Aggregate Variants per A Variant Plug-in
 */
class AggregatePerVariantExporter extends SwingWorker<Void, Void> {

    /**
     * Sets the column order of the output. The flag arrays and the #SUM totals use the same index,
     * so position i always refers to variantTypes.get(i).
     */
    private final List<String> variantTypes;
    /**
     * Output Path for Aggregation Result
     **/
    private final Path aggregateFile;
    /**
     * Output Path for Filter Display
     **/
    private final Path filterFile;
    final VariantAggregationController controller;

    AggregatePerVariantExporter(VariantAggregationController controller, List variantTypes, File directory) {
        Objects.requireNonNull(controller);
        this.controller = controller;
        Validate.notEmpty(variantTypes);
        Validate.notNull(directory);
        this.variantTypes = variantTypes;
        // Both file names share one timestamp, taken at construction and accurate to the second,
        // so a result file and its filter file can be paired.
        String datetime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        this.aggregateFile = Path.of(directory.getPath(), String.format("aggregate_per_variant_%s.tsv", datetime));
        this.filterFile = Path.of(directory.getPath(), String.format("aggregate_per_variant_filter_%s.txt", datetime));
    }

    /**
     * Writes the aggregation result and the filter settings.
     *
     * @return void
     * @throws IOException in case of I/O errors
     */
    protected Void writeAggregateFiles() throws IOException {
        // ソート用のgeneNameSet
        var geneNameSet = new TreeSet<String>();
        // 変異ごとに、各変異タイプを持つとき1
        var isControlOrCasePerVariantTypeMap = new HashMap<Variant, int[]>();
        // 変異ごとの遺伝子名を保持する
        var geneNameMap = new HashMap<Variant, String>();

        // #SUM 各変異タイプの合計をカウントするための領域
        var mutationByTypeArray = new int[variantTypes.size()];
        // フィルタ後に残っている変異数だけループ
        for (var variant : controller.filteredVariants) {
            if (isCancelled()) {
                return null;
            }
            // The set is reused for every variant, so it must be emptied here or gene names from
            // earlier variants would leak into this one.
            geneNameSet.clear();
            // 変異タイプごとに、この変異が持つとき1
            var isControlOrCasePerVariantType = new int[variantTypes.size()];
            // The array is stored before it is filled and is then filled in place below.
            isControlOrCasePerVariantTypeMap.put(variant, isControlOrCasePerVariantType);
            // Control/Case 両グループのアノテーションを調べる
            Map[] multiSamplePerGroupList = {controller.controlAnnotations, controller.caseAnnotations};
            // 1つ目のMultiSampleMapは、AlleleEffectにControlが含まれるので、Controlが記録されている
            // 2つ目のMultiSampleMapは、AlleleEffectにCaseが含まれるので、Caseが記録されている
            for (var i = 0; i < multiSamplePerGroupList.length; i++) {
                // Each entry stands for one sample of the group, and its SetValuedMap maps
                // variants to that sample's annotations.
                for (var it = multiSamplePerGroupList[i].entrySet().iterator(); it.hasNext(); ) {
                    // Reset for each sample, because the inner loop walks all of variantTypes
                    // again for every entry.
                    var typeIndex = 0; // variant type index in variantTypes
                    var entry = (Map.Entry<?, SetValuedMap<Variant, AnnotationEntry>>) it.next();
                    // SetValuedMap.get returns an empty set rather than null when the sample lacks
                    // the variant, so such samples add no flags.
                    var alleleEffects = entry.getValue().get(variant);
                    for (var variantType : variantTypes) {
                        for (var alleleEffect : alleleEffects) {
                            // A flag is set, not counted, so a type found in several samples of
                            // both groups still yields 1 for this variant.
                            if (StringUtils.equals(variantType, alleleEffect.getEffect())) {
                                // 変異がControlとCaseの両方にあるケースも想定
                                isControlOrCasePerVariantType[typeIndex] = 1;
                                geneNameSet.add(alleleEffect.getGeneName());
                            }
                        }
                        typeIndex++;
                    }
                }
            }
            // 集計が終了したら、変異に遺伝子名をつける。
            geneNameSet.remove("");
            // The TreeSet gives sorted, distinct names, and the empty name has been dropped, so
            // {"B","A",""} becomes "A,B". A variant with no matching type gets an empty string.
            geneNameMap.put(variant, StringUtils.join(geneNameSet, ","));
            // #SUM 各変異タイプの数をカウント
            for (var j = 0; j < mutationByTypeArray.length; j++) {
                // The #SUM column for type j therefore counts the variants flagged for it. If
                // three variants are flagged 1, 0 and 1, the total is 2.
                mutationByTypeArray[j] += isControlOrCasePerVariantType[j];
            }
        }
        // #SUM 各変異タイプの合計値を出力
        try (var bw = Files.newBufferedWriter(aggregateFile)) {
            // Eight fixed columns come before the type columns. The #SUM row fills them with NA so
            // that its counts line up under the type names.
            bw.write("#CHROM\tPOS\tREF\tALT\tINFO\tGene Name\tControl Group Ratio of Samples\tCase Group Ratio of Samples\t" + String.join("\t", variantTypes));
            bw.newLine();
            bw.write("#SUM\tNA\tNA\tNA\tNA\tNA\tNA\tNA\t" + StringUtils.join(ArrayUtils.toObject(mutationByTypeArray), "\t"));
            bw.newLine();

            for (var variant : controller.filteredVariants) {
                // Cancelling mid-write leaves a partly written file; doInBackground deletes both
                // files afterwards.
                if (isCancelled()) {
                    return null;
                }

                // The pair's left value goes under the control column and its right value under
                // the case column. Each is divided by 100, so 25 is written as 0.25.
                var freq = controller.frequencies.get(variant);
                var isControlOrCase = isControlOrCasePerVariantTypeMap.get(variant);
                bw.write(String.format("%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                        variant.getChromosome(), variant.getPosition(), variant.getRef(), variant.getAlt(),
                        variant.getInfo(), geneNameMap.get(variant),
                        freq.getLeft() / 100.0F, freq.getRight() / 100.0F,
                        StringUtils.join(ArrayUtils.toObject(isControlOrCase), "\t")));
                bw.newLine();
            }
        }
        // フィルタ情報を出力
        try (var bw = Files.newBufferedWriter(filterFile)) {
            // These settings are read from the frame's fields at writing time, not captured at
            // construction.
            bw.write("The Directory of Annotated VCF Files = " + controller.frame.directoryField.getText());
            bw.newLine();
            // Each group is written as its file names, without directories, separated by commas.
            bw.write("Control Group = " + StringUtils.join(new String[]{Arrays.stream(controller.controlFiles).map(File::getName).collect(Collectors.joining(","))}));
            bw.newLine();
            bw.write("Case Group = " + StringUtils.join(new String[]{Arrays.stream(controller.caseFiles).map(File::getName).collect(Collectors.joining(","))}));
            bw.newLine();
            bw.write("Variation Filter = " + StringUtils.join(variantTypes, ","));
            bw.newLine();
            bw.write("Population Filter(Control Group) " + controller.frame.aggregateVariantsFilterPanel.getControlFilterSign() + " " + controller.frame.aggregateVariantsFilterPanel.getControlFilterValue() + "%");
            bw.newLine();
            bw.write("Population Filter(Case Group) " + controller.frame.aggregateVariantsFilterPanel.getCaseFilterSign() + " " + controller.frame.aggregateVariantsFilterPanel.getCaseFilterValue() + "%");
            bw.newLine();
        }
        return null;
    }

    @Override
    protected void done() {
        // Set only on cancel, interrupt or a write failure. A success whose output folder cannot
        // be opened keeps its files.
        var isFailed = false;

        try {
            get();

            new Audio().loadAndPlayAudio("Sound/complete.wav");
            JOptionPane.showMessageDialog(controller.frame, "Exporting a file was finished successfully.", "Finished", JOptionPane.INFORMATION_MESSAGE);
            // Desktop.open may throw IOException. That exception is handled by the last catch,
            // which leaves isFailed false.
            Desktop.getDesktop().open(aggregateFile.toFile().getParentFile());
        } catch (CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
            isFailed = true;
        } catch (InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
            isFailed = true;
        } catch (ExecutionException e) {
            var cause = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);

            if (cause instanceof IOException) {
                JOptionPane.showMessageDialog(controller.frame, WordUtils.wrap("Failed to write " + aggregateFile, 40, "\n", true), controller.frame.getTitle(), JOptionPane.WARNING_MESSAGE);
                isFailed = true;
            } else {
                // Non-I/O failures are rethrown; finally still resets the cursor guard and
                // worker.
                throw new RuntimeException(cause);
            }
        } catch (IOException e) {
            // 出力先フォルダを開けなくても無視する
        } finally {
            if (isFailed) {
                // deleteQuietly ignores files that do not exist, so this is harmless when writing
                // never started.
                FileUtils.deleteQuietly(aggregateFile.toFile());
                FileUtils.deleteQuietly(filterFile.toFile());
            }
            FrameworkComponentUtilities.hideMouseInterceptor();
            // Clearing worker in finally lets a new worker start whatever the outcome.
            controller.worker = null;
        }
    }

    @Override
    protected Void doInBackground() throws IOException {
        this.writeAggregateFiles();
        // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
        // export is also removed here, once they are.
        if (isCancelled()) {
            FileUtils.deleteQuietly(aggregateFile.toFile());
            FileUtils.deleteQuietly(filterFile.toFile());
        }
        return null;
    }
}
