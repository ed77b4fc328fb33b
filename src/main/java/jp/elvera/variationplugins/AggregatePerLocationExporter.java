/*
 * Writes the per-location aggregation held by the owner to two files on a background SwingWorker
 * thread: a TSV with one row per passed location and one 0/1 column per variation filter, and a
 * text file recording the inputs and filter settings. The constructor fixes both paths from one
 * shared timestamp. doInBackground runs exportAggregate, which first scans the owner's control and
 * case annotation maps to build per-location flags, gene names and column sums, and then writes
 * both files. done runs on the event thread, reports the outcome, and deletes both files when the
 * export was cancelled, interrupted or failed to write.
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
 * 座標ごとの集計結果をテキストファイルに出力する非同期作業スレッドです
 */
class AggregatePerLocationExporter extends SwingWorker<Void, Void> {
    /**
     * この非同期作業の親画面です
     */
    final LocationAggregator owner;

    /**
     * 出力対象のバリアント種類です
     */
    private final List<String> variationFilters;

    /**
     * 出力ファイルのパスです
     */
    private final Path perLocationPath;

    /**
     * フィルターの説明のファイルのパスです
     */
    private final Path filterPath;

    /**
     * {@link AggregatePerLocationExporter} … コンストラクタです
     *
     * @param owner この非同期作業の親画面
     * @param variationFilters 出力対象のバリアント種類
     * @param outputDirectory 出力先のディレクトリ
     */
    AggregatePerLocationExporter(final LocationAggregator owner,
                          final List<String> variationFilters,
                          final File outputDirectory) {
        super();
        this.owner = Objects.requireNonNull(owner);
        // Rejects a null or empty filter list with an exception, since each filter becomes one
        // flag column and one sum.
        Validate.notEmpty(variationFilters);
        Validate.notNull(outputDirectory);
        this.variationFilters = variationFilters;
        // Both file names share this 14-digit local timestamp, accurate to the second, so a TSV
        // and its filter description can be paired by name.
        final var timeStamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
        this.perLocationPath = Path
                .of(outputDirectory.getPath(), String.format("aggregate_per_location_%s.tsv", timeStamp));
        this.filterPath = Path
                .of(outputDirectory.getPath(), String.format("aggregate_per_location_filter_%s.txt", timeStamp));
    }

    /**
     * ファイルに出力します
     */
    protected Void exportAggregate() throws IOException {
        //座標ごとの遺伝子名
        final var geneNames = new TreeSet<String>();
        //バリアント種類ごとの合計
        final var sums = new int[variationFilters.size()];
        //座標-バリアント種類ごとの有無
        final var variations = new HashMap<ChromosomePosition, int[]>();
        //座標-geneID
        final var locGeneIds = new HashMap<ChromosomePosition, String>();

        // First pass: for each passed location, build its 0/1 flags and gene names and store them
        // per location, so the second pass over the same locations can look them up.
        for (final var pos : owner.passedLocations) {
            int ind;
            // Cancellation is checked once per location; returning here happens before any file is
            // opened.
            if (isCancelled()) {
                return null;
            }
            // The set is reused across locations, so it must be emptied before each one; as a
            // TreeSet it yields names in sorted order without duplicates.
            geneNames.clear();
            final var pVariants = new int[variationFilters.size()];// バリアント種類ごとに0または1
            // Stored before it is filled; the array is changed below through pVariants.
            variations.put(pos, pVariants);

            //コントロールグループとケースグループのアノテーション済み変化種類を集計
            for (final Map<File, SetValuedMap<ChromosomePosition, AnnotationEntry>> effectsMap : new Map[]{
                    owner.controlVariants, owner.caseVariants}) {
                // Each entry is one annotated file; a flag is set if any file of either group has
                // a matching effect, so the flags do not tell control from case.
                for (final var effects : effectsMap.entrySet()) {
                    // ind tracks the column of the current filter and restarts at 0 for every
                    // file.
                    ind = 0;
                    final var annotations = effects.getValue().get(pos);
                    //指定したVTががこの座標にあるかのチェック
                    for (final var type : variationFilters) {
                        for (final var effect : annotations) {
                            // Effects are compared by exact, null-safe string match; for example,
                            // with filters [A, B], an A effect sets pVariants to {1, 0} and
                            // records its gene name.
                            if (StringUtils.equals(type, effect.getEffect())) {
                                pVariants[ind] = 1;
                                geneNames.add(effect.getGeneName());
                            }
                        }
                        ind++;
                    }
                }
            }

            // geneIDをカンマで連結
            geneNames.remove("");
            // Empty names were dropped just above, so a location with no match, or only nameless
            // matches, gets an empty string; otherwise names such as B and A become "A,B".
            locGeneIds.put(pos, StringUtils.join(geneNames, ","));

            // バリアント種類ごとに出現回数を加算
            ind = sums.length;
            // Post-decrement walks ind from sums.length - 1 down to 0; each sum ends as the number
            // of locations flagged for that filter, so flags {1,0} and {1,1} give sums {2,1}.
            while (ind-- > 0) {
                sums[ind] += pVariants[ind];
            }
        }

        // tsvファイルを出力
        try (final var writer = Files.newBufferedWriter(this.perLocationPath)) {
            writer.write("#CHROM\tPOS\tGene Name\tControl Group Ratio of Samples\tCase Group Ratio of Samples\t" +
                    String.join("\t", this.variationFilters));
            writer.newLine();
            // The second row carries the column sums, with NA in the four columns that have no
            // total; toObject boxes the ints so they can be joined, so sums {2,1} give
            // "#SUM\tNA\tNA\tNA\tNA\t2\t1".
            writer.write("#SUM\tNA\tNA\tNA\tNA\t" + StringUtils.join(ArrayUtils.toObject(sums), "\t"));
            writer.newLine();
            for (final var pos : owner.passedLocations) {
                // Returning here still closes the writer through try-with-resources, and the
                // partial file is then deleted by doInBackground.
                if (isCancelled()) {
                    return null;
                }
                final var frequency = owner.frequencies.get(pos);
                final var results = variations.get(pos);
                // The frequency's left value fills the control column and its right value the case
                // column, each divided by 100; the flags follow in filter order.
                writer.write(String.format("%s\t%d\t%s\t%s\t%s\t%s", pos.getChromosome(), pos.getPosition(),
                        locGeneIds.get(pos),
                        frequency.getLeft() / 100, frequency.getRight() / 100,
                        StringUtils.join(ArrayUtils.toObject(results), "\t")));
                writer.newLine();
            }
        }

        // テキストファイルを出力
        try (var writer = Files.newBufferedWriter(this.filterPath)) {
            writer.write(
                    "The Directory of Annotated VCF Files = " + this.owner.panel.directoryField.getText());
            writer.newLine();
            // Joining a one-element array returns its only element, so the line holds the file
            // names separated by commas.
            writer.write("Control Group = " + StringUtils.join(new String[]{
                    Arrays.stream(owner.controlFiles).map(File::getName).collect(Collectors.joining(","))}));
            writer.newLine();
            writer.write("Case Group = " + StringUtils.join(
                    new String[]{Arrays.stream(owner.caseFiles).map(File::getName).collect(Collectors.joining(","))}));
            writer.newLine();
            writer.write("Variation Filter = " + StringUtils.join(this.variationFilters, ","));
            writer.newLine();
            // Records the filter sign and value as read from the owner's filter panel, followed by
            // a percent sign.
            writer.write("Population Filter(Control Group) " +
                    this.owner.panel.aggregateVariantsFilterPanel.getControlFilterSign() + " " +
                    this.owner.panel.aggregateVariantsFilterPanel.getControlFilterValue() +
                    "%");
            writer.newLine();
            writer.write("Population Filter(Case Group) " +
                    this.owner.panel.aggregateVariantsFilterPanel.getCaseFilterSign() + " " +
                    this.owner.panel.aggregateVariantsFilterPanel.getCaseFilterValue() +
                    "%");
            writer.newLine();
        }
        return null;
    }

    /**
     * 終了処理を実行します
     */
    @Override
    protected void done() {
        // Set only for outcomes whose files must be removed: cancellation, interruption, or a
        // write failure.
        boolean hasError = false;
        try {
            get();
            new Audio().loadAndPlayAudio("Sound/complete.wav");
            JOptionPane.showMessageDialog(this.owner.panel, "Exporting a file was finished successfully.", "Finished",
                    JOptionPane.INFORMATION_MESSAGE);
            // Opens the output directory, which is the parent of the TSV path, in the system file
            // browser.
            Desktop.getDesktop().open(this.perLocationPath.toFile().getParentFile());
        } catch (final IOException e) {

        } catch (final CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
            hasError = true;
        } catch (final InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
            hasError = true;
        } catch (final ExecutionException e) {
            final var cause = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            // Only an IOException cause is shown to the user and marks the files for deletion; any
            // other cause is rethrown wrapped, after the finally block has run.
            if (cause instanceof IOException) {
                hasError = true;
                JOptionPane.showMessageDialog(owner.panel,
                        WordUtils.wrap("Failed to write " + this.perLocationPath, 40, "\n", true),
                        this.owner.panel.getTitle(), JOptionPane.WARNING_MESSAGE);
            } else {
                throw new RuntimeException(cause);
            }
        } finally {
            // deleteQuietly ignores files that were never created, so this is harmless when the
            // export stopped before writing.
            if (hasError) {
                FileUtils.deleteQuietly(this.perLocationPath.toFile());
                FileUtils.deleteQuietly(this.filterPath.toFile());
            }
            FrameworkComponentUtilities.hideMouseInterceptor();
            // Clears the owner's reference to this worker on every outcome.
            this.owner.worker = null;
        }
    }

    /**
     * 非同期処理を実行します
     */
    @Override
    protected Void doInBackground() throws IOException {
        this.exportAggregate();
        // done() runs at once on a cancel, maybe before the writers are closed, so a cancelled
        // export is also removed here, once they are.
        if (isCancelled()) {
            FileUtils.deleteQuietly(this.perLocationPath.toFile());
            FileUtils.deleteQuietly(this.filterPath.toFile());
        }
        return null;
    }
}
