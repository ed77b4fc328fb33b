/*
 * Writes the owner's filtered variants into two BED files, one for the control group and one for
 * the case group, inside a chosen directory on a background thread. writeBedFiles writes a line
 * into a group's file only when that group's frequency for the variant is above zero. done runs on
 * the event thread: on success it announces completion, opens the directory and deletes any empty
 * file. On cancellation, interruption or failure it deletes the whole directory, reports write
 * failures to the user and rethrows any other cause.
 */
package jp.elvera.variationplugins;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

/**
 * BED形式のファイルの作成を担当する非同期作業スレッドです
 */
class VariantBedExportWorker extends SwingWorker<Void, Void> {
    /**
     * この非同期作業の親画面です
     */
    final VariantAggregationController owner;

    /**
     * BED形式のファイルの出力先ディレクトリです
     */
    private final File bedDirectory;

    /**
     * {@link VariantBedExportWorker} … コンストラクタです
     *
     * @param owner       この非同期作業の親画面
     * @param bedDirectory BED形式のファイルの出力先のディレクトリ
     */
    VariantBedExportWorker(final VariantAggregationController owner,
                     final File bedDirectory) {
        super();
        this.owner = Objects.requireNonNull(owner);
        // Only the parent has to exist; a null directory, or one with no parent, fails with a
        // NullPointerException instead of the validation message.
        Validate.isTrue(bedDirectory.getParentFile().exists(),
                "%s is not an existing directory", bedDirectory.getParentFile());
        this.bedDirectory = bedDirectory;
    }

    /**
     * BED形式ファイルの出力を実行します
     */
    protected Void runExport() throws IOException {
        this.writeBedFiles();
        // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
        // export is also removed here, once they are.
        if (isCancelled()) {
            FileUtils.deleteQuietly(this.bedDirectory);
        }
        return null;
    }

    /**
     * 終了処理を実行します
     */
    @Override
    protected void done() {
        // Marks the outcomes that remove the whole output directory, including a failure whose
        // cause is not an IOException.
        boolean hasError = false;
        try {
            get();
            new Audio().loadAndPlayAudio("Sound/complete.wav");
            JOptionPane.showMessageDialog(this.owner.frame,
                    "Exporting BED files was finished successfully.", "Finished",
                    JOptionPane.INFORMATION_MESSAGE);
            Desktop.getDesktop().open(this.bedDirectory);
        } catch (final IOException e) {
            // do nothing
        } catch (final CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
            hasError = true;
        } catch (final InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
            hasError = true;
        } catch (final ExecutionException e) {
            final var cause = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            hasError = true;
            if (cause instanceof IOException) {
                JOptionPane.showMessageDialog(owner.frame, "Failed to export BED files.",
                        this.owner.frame.getTitle(), JOptionPane.ERROR_MESSAGE);
            } else {
                throw new RuntimeException(cause);
            }
        } finally {
            this.owner.worker = null;
            FrameworkComponentUtilities.hideMouseInterceptor();
            if (hasError) {
                FileUtils.deleteQuietly(this.bedDirectory);
            } else {
                // listFiles returns null when the path is not a readable directory, and
                // requireNonNull turns that into an exception; otherwise a group with no
                // qualifying variant, for example no case frequency above zero, leaves an empty
                // file that is removed here.
                Arrays.stream(Objects.requireNonNull(this.bedDirectory.listFiles(f -> f.length() == 0)))
                        .forEach(FileUtils::deleteQuietly);
            }
        }
    }

     /**
     * BEDファイルを作成します
     */
    private void writeBedFiles() throws IOException {
        // Fixed file names inside the directory; newBufferedWriter creates each file or truncates
        // an existing one.
        final var controlPath = Paths.get(this.bedDirectory.getPath(), "control_group.bed");
        final var casePath = Paths.get(this.bedDirectory.getPath(), "case_group.bed");
        try (final var controlWriter = Files.newBufferedWriter(controlPath);
             final var caseWriter = Files.newBufferedWriter(casePath);) {
            for (final var variant : this.owner.filteredVariants) {
                // Returning closes both writers; the directory is then deleted as cancelled.
                if (isCancelled()) {
                    return;
                }
                final var frequency = this.owner.frequencies.get(variant);
                // Variants without a frequency entry are written to neither file.
                if (frequency == null) {
                    continue;
                }
                // BED intervals are zero-based and end-exclusive, so a variant at position 100 is
                // written as start 99, end 100; the fifth column is the control frequency divided
                // by 100.
                if (frequency.getLeft() > 0) {
                    controlWriter.write(String.format("%s\t%d\t%d\t%s\t%s",
                            variant.getChromosome(), variant.getPosition() - 1, variant.getPosition(), variant.getInfo(),
                            frequency.getLeft() / 100));
                    controlWriter.newLine();
                }
                // Same layout for the case group, using the right frequency value.
                if (frequency.getRight() > 0) {
                    caseWriter.write(String.format("%s\t%d\t%d\t%s\t%s",
                            variant.getChromosome(), variant.getPosition() - 1, variant.getPosition(), variant.getInfo(),
                            frequency.getRight() / 100));
                    caseWriter.newLine();
                }
            }
        }
    }

    /**
     * 非同期処理を実行します
     */
    @Override
    protected Void doInBackground() throws IOException {
        return this.runExport();
    }
}
