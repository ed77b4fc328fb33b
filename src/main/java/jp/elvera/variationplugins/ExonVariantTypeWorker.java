/*
 * Scans VCF files for variants that fall inside the exons of one named entry of the selected
 * table, and collects their SnpEff variant types. loadExonVariants runs on the background thread
 * and looks up the entry by name. readVariantTypes then builds, for each file, a map from 1-based
 * exon number to one set of types per matching row. Both results are stored on the frame. done()
 * merges every type into a sorted set for the selection panel and enables export, or shows a
 * warning when the target is missing.
 */
package jp.elvera.variationplugins;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.model.IBiologicalEntry;
import jp.elvera.framework.model.IBiologicalTable;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Variant Type Collector per Exon
 */
class ExonVariantTypeWorker extends SwingWorker<Void, Void> {

    private final File[] files;
    private final String targetId;
    /**
     * Counts the files finished so far; it is used only to compute progress.
     */
    private int processedCount;
    private final int totalCount;
    final AggregateVariantsFrame frame;

    /**
     * Constructor for this worker.
     *
     * @param files files : List of files to process
     * @throws NullPointerException     If files or targetId is null
     * @throws IllegalArgumentException If targetId is empty
     */
    ExonVariantTypeWorker(AggregateVariantsFrame frame, File[] files, String targetId) {
        Objects.requireNonNull(frame);
        this.frame = frame;

        Validate.notNull(files);

        // notEmpty rejects a null or empty ID. A blank but non-empty ID passes and is then looked
        // up like any other name.
        Validate.notEmpty(targetId);

        this.files = files;
        this.targetId = targetId;
        this.processedCount = 0;
        this.totalCount = files.length;
    }

    /**
     * Finds the target entry and reads the variant types per exon from the files.
     *
     * @return a void object
     * @throws IOException in case of I/O errors
     */
    protected Void loadExonVariants() throws IOException {
        Optional<IBiologicalEntry> biologicalEntryOptional;
        // This cast relies on the selected element being a table.
        var selectedTable = (IBiologicalTable) SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement();


        // Entry names are matched ignoring case. If several entries match, only the first in table
        // order is used.
        biologicalEntryOptional = Arrays.stream(selectedTable.getEntries())
                .filter(biologicalEntry -> StringUtils.equalsIgnoreCase(biologicalEntry.getName(), targetId))
                .findFirst();

        if (biologicalEntryOptional.isEmpty()) {
            // The exception travels through get() to done(), which reports the missing target.
            throw new TargetNotFoundException();
        }

        // These frame fields are written on the worker thread and read in done() after get(),
        // which returns only once this method has finished.
        frame.biologicalEntry = biologicalEntryOptional.get();
        frame.fileExonNumberVariantTypesMap = readVariantTypes(files, frame.biologicalEntry);

        return null;
    }

    private Map<File, Map<Integer, List<Set<String>>>> readVariantTypes(File[] files, IBiologicalEntry biologicalEntry) throws IOException {
        var fileExonNumberVariantTypesMap = new HashMap<File, Map<Integer, List<Set<String>>>>();
        var blocks = biologicalEntry.getBlocks();
        // Lowercasing and removing every "chr" lets "chr7", "Chr7" and "7" compare equal. Rows get
        // the same treatment below.
        var chrom = biologicalEntry.getChrom().toLowerCase().replaceAll("chr", "");

        for (var file : files) {
            firePropertyChange("message", null, String.format("Read %s", file.getName()));
            var exonNumberVariantTypesMap = new HashMap<Integer, List<Set<String>>>();
            // Every file gets an entry, which may be an empty map.
            fileExonNumberVariantTypesMap.put(file, exonNumberVariantTypesMap);

            try (var reader = Files.newBufferedReader(file.toPath())) {
                String line;

                // split columns per row after this was read
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        // Returning null stops all remaining files. The frame map then becomes
                        // null, but done() sees the cancellation first and does not read it.
                        return null;
                    }

                    // Read line only except the header line.
                    if (StringUtils.startsWith(line, "#")) {
                        continue;
                    }

                    var rowItems = StringUtils.split(line, "\t");
                    // Rows too short to reach the INFO column carry no annotation and are skipped.
                    if (rowItems.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX) { // no info field
                        continue;
                    }
                    // A non-numeric POS throws NumberFormatException, which done() rethrows as a
                    // RuntimeException.
                    var position = Integer.parseInt(rowItems[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);

                    // Check chromosome number and if Pos is between the target exon.
                    if ( !(  StringUtils.equals(chrom, rowItems[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX].toLowerCase().replaceAll("chr", ""))
                            && biologicalEntry.getStart() <= position
                            && position <= biologicalEntry.getEnd() ) ) {
                        continue;
                    }

                    // チェック対象のまえに、exon の範囲内にあるかまず確認する
                    var exonNumber = -1;
                    // check all blocks in this entry
                    for (var i = 0; i < blocks.length; i++) {
                        var block = blocks[i];
                        // Block coordinates are offsets from the entry start, with both ends
                        // inclusive. With an entry start of 1000 and a block of 0..99, positions
                        // 1000 to 1099 fall in that block.
                        if (biologicalEntry.getStart() + block.getStart() <= position
                                && position <= biologicalEntry.getStart() + block.getEnd()) {
                            // エクソン番号は1始まり
                            exonNumber = 1 + i;
                            // The first matching block wins, so where blocks overlap the lower
                            // number is reported.
                            break;
                        }
                    }
                    if (exonNumber == -1) {
                        continue;
                    }

                    // SnpEff's annotation is in the INFO column, row[7]
                    if (rowItems[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX].matches("(^|.*;)EFF=.*")) {
                        // cache the raw annotation
                        var snpVartypeColumns = rowItems[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX].replaceFirst("^.*EFF=", "").split(",");

                        // cache the variant type row
                        var variantTypes = new HashSet<String>();
                        // Processes the INFO text after the last "EFF=", split on commas into one
                        // item per annotation.
                        for (var snpVartypeColumn : snpVartypeColumns) {
                            // Splitting on '(', '|' and ')' cuts an item such as EFFECT(f1|f2|...)
                            // into its fields. Items with six or fewer fields are ignored.
                            var snpVartypeColumnFields = snpVartypeColumn.split("[(|)]");
                            if (snpVartypeColumnFields.length > 6) {
                                // Any [...] part is removed from the effect field, which is then
                                // split on '+', so "a+b" yields the two types a and b. The HashSet
                                // keeps each type once per row.
                                variantTypes.addAll(Arrays.asList(RegExUtils.replaceFirst(snpVartypeColumnFields[AbstractVcfSelectionFrame.ANNOTATION_EFFECT_INDEX], "\\[.*\\]", "").split("\\+")));  // 複数アノテーション連結対応
                            }
                        }

                        if (!variantTypes.isEmpty()) {
                            // Rows with no usable type add nothing. Otherwise one set per row is
                            // appended to its exon's list, so the list length equals the number of
                            // annotated rows in that exon.
                            exonNumberVariantTypesMap.computeIfAbsent(exonNumber, k -> new ArrayList<>()).add(variantTypes);
                        }
                    }
                }// while <-- all rows in current file were handled
            }

            AggregateVariantsPlugin.LOGGER.info("taskCounter = " + processedCount);
            // Progress is reported per file using integer division, so three files report 33, 66
            // and 100. With no files the loop never runs.
            this.setProgress(100 * (++processedCount) / totalCount);
        }
        return fileExonNumberVariantTypesMap;
    }

    @Override
    protected void done() {
        try {
            get();

            // The TreeSet makes the types handed to the panel sorted and free of duplicates across
            // all files and exons.
            var variantTypes = new TreeSet<String>();
            frame.fileExonNumberVariantTypesMap.values().forEach(exonNumberVariantTypesMap -> {
                exonNumberVariantTypesMap.values().forEach(variantTypeList -> {
                    variantTypeList.forEach(variantTypes::addAll);
                });
            });
            frame.aggregateVariantSelectionPanel.setVariantTypes(variantTypes);
            frame.setExportButtonEnabled();
        } catch (CancellationException e) {
            AggregateVariantsPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
        } catch (InterruptedException e) {
            AggregateVariantsPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
        } catch (ExecutionException e) {
            var cause = e.getCause();
            AggregateVariantsPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            // Only these two lookup failures become warnings. Any other cause, such as an I/O
            // error, is rethrown.
            if (cause instanceof TargetNotFoundException) {
                JOptionPane.showMessageDialog(frame, String.format("%s is not found.", targetId), frame.getTitle(), JOptionPane.WARNING_MESSAGE);
            } else if (cause instanceof ExonNotFoundException) {
                JOptionPane.showMessageDialog(frame, String.format("Matched exon is not found in %s.", targetId), frame.getTitle(), JOptionPane.WARNING_MESSAGE);
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    @Override
    protected Void doInBackground() throws IOException {
        return this.loadExonVariants();
    }
}
