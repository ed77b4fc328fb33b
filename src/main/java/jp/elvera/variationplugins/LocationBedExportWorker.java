/*
 * Writes the passed locations to two BED files, one per group, on a background thread and reports
 * the outcome on the event thread. Each line holds the chromosome, a start one below the position,
 * the position as the end, an empty column and the group frequency as a fraction. On success it
 * plays a sound, shows a dialog and opens the folder. On cancel or failure it deletes the whole
 * output directory; otherwise it deletes any BED file left empty. In every case it clears the
 * aggregator's worker reference and hides the mouse interceptor.
 */
package jp.elvera.variationplugins;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.audio.Audio;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;

class LocationBedExportWorker extends SwingWorker<Void, Void> {
    final LocationAggregator aggregator;
    private final File outputDir;

    LocationBedExportWorker(LocationAggregator aggregator, File outputDir) {
        super();
        this.aggregator = Objects.requireNonNull(aggregator);
        // Only the parent has to exist here; exportBed calls ensureDirectory on the output
        // directory before this constructor runs.
        Validate.isTrue(outputDir.getParentFile().exists(), "%s is not an existing directory", outputDir.getParentFile());
        this.outputDir = outputDir;
    }

    @Override
    protected Void doInBackground() throws IOException {
        writeBedFiles();
        // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
        // export is also removed here, once they are.
        if (isCancelled())
            FileUtils.deleteQuietly(outputDir);
        return null;
    }

    /**
     * <p>完了時に呼び出されます。バックグラウンド処理での例外，キャンセルもこのメソッドで検知してください。
     */
    @Override
    protected void done() {
        // Set on cancel, interrupt or execution failure so that the finally block deletes the
        // partial output; an IOException from opening the folder leaves it false.
        boolean isError = false;
        try {
            get();
            // play sound
            new Audio().loadAndPlayAudio("Sound/complete.wav");
            // 完了を知らせるモーダルダイアログを出す
            JOptionPane.showMessageDialog(
                    aggregator.panel,
                    "Exporting BED files was finished successfully.",
                    "Finished",
                    JOptionPane.INFORMATION_MESSAGE
            );
            // Failing to open the folder is the only IOException caught here, and it is ignored
            // because the files are already written.
            Desktop.getDesktop().open(outputDir);
        } catch (IOException ex) {
            // 出力先を開けなくても無視する
        } catch (CancellationException ex) {
            isError = true;
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", ex);
        } catch (InterruptedException ex) {
            isError = true;
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", ex);
        } catch (ExecutionException ex) {
            isError = true;
            Throwable cause = ex.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            // Only IO failures get a dialog; any other cause is rethrown as a RuntimeException,
            // after the finally block has reset the state and deleted the output.
            if (cause instanceof IOException) {
                JOptionPane.showMessageDialog(
                        aggregator.panel,
                        "Failed to export BED files.",
                        aggregator.panel.getTitle(),
                        JOptionPane.ERROR_MESSAGE
                );
            } else {
                // その他の例外は実行時例外にして投げる
                throw new RuntimeException(cause);
            }
        } finally {
            // タスクの参照をクリア
            aggregator.worker = null;
            // 非表示にする
            FrameworkComponentUtilities.hideMouseInterceptor();

            // ファイル削除
            if (isError) {
                FileUtils.deleteQuietly(outputDir);
            } else {
                // A group with no positive frequency among the passed locations produces an empty
                // file, which is removed here.
                Arrays.stream(Objects.requireNonNull(outputDir.listFiles(f -> f.length() == 0)))
                        .forEach(FileUtils::deleteQuietly);
            }
        }
    }

    private void writeBedFiles() throws IOException {
        // 各グループのファイルパス
        Path ctrlPath = Paths.get(outputDir.getPath(), "control_group.bed");
        Path casePath = Paths.get(outputDir.getPath(), "case_group.bed");

        try (BufferedWriter ctrlWriter = Files.newBufferedWriter(ctrlPath);
             BufferedWriter caseWriter = Files.newBufferedWriter(casePath)) {

            // Iterates in SortKeyComparator order, so each BED file is written in the order that
            // comparator defines.
            for (ChromosomePosition location : aggregator.passedLocations) {
                // キャンセルされた
                if (isCancelled())
                    return;

                Pair<Float, Float> frequency = aggregator.frequencies.get(location);
                if (frequency == null)
                    continue;

                // control group
                if (frequency.getLeft() > 0) {
                    // For example, chr1 at position 1000 with 50.0% becomes chr1, 999, 1000, an
                    // empty column and 0.5, separated by tabs.
                    ctrlWriter.write(String.format(
                            "%s\t%d\t%d\t\t%s",
                            location.getChromosome(),
                            location.getPosition() - 1,
                            location.getPosition(),
                            frequency.getLeft() / 100
                    ));
                    ctrlWriter.newLine();
                }

                // case group
                if (frequency.getRight() > 0) {
                    caseWriter.write(String.format(
                            "%s\t%d\t%d\t\t%s",
                            location.getChromosome(),
                            location.getPosition() - 1,
                            location.getPosition(),
                            frequency.getRight() / 100
                    ));
                    caseWriter.newLine();
                }
            }
        }
    }
}
