/*
 * Reads the control files and then the case annotated VCF files in the background. For each file
 * it stores a map from gene name to the effect names seen at each chromosome position, in the
 * frame's countByGeneControlGroupMap and countByGeneCaseGroupMap. Progress and a per-file
 * "message" property are reported across both groups together. On success, done runs on the event
 * thread: it collects every effect name into the filter panel, has the frame compute ratios,
 * filter genes and update histograms, and shows the last card. Cancellation leaves the frame on
 * its current card.
 */
package jp.elvera.variationplugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Aggregates the variant counts.
 */
class VariantCountWorker extends SwingWorker<Void, Object> {

    /**
     * The control file group.
     */
    private final File[] controlFiles;

    /**
     * The case file group.
     */
    private final File[] caseFiles;

    /**
     * The number of processed files.
     */
    private int processedFileCount;

    /**
     * The total number of files.
     */
    private final int totalFileCount;

    /**
     * The frame to get and set.
     */
    final AggregatePerGeneFrame setupFrame;

    /**
     * This is a constructor.
     * @param pSetupFrame the setup frame to set the aggregates.
     * @param controlFiles the control files.
     * @param caseFiles the case control files.
     */
    VariantCountWorker(final AggregatePerGeneFrame pSetupFrame,
            final File[] controlFiles, final File[] caseFiles) {
        super();
        this.setupFrame = Objects.requireNonNull(pSetupFrame);
        Validate.notNull(controlFiles);
        Validate.notNull(caseFiles);
        this.controlFiles = controlFiles;
        this.caseFiles = caseFiles;
        this.processedFileCount = 0;
        // The total spans both groups, so progress runs once from 0 to 100 over all files. When
        // both arrays are empty no file is read and the total is never used as a divisor.
        this.totalFileCount = controlFiles.length + caseFiles.length;
    }

    /**
     * Calculates the map of a gene and a count.
     * @throws IOException failed to read a file.
     */
    protected Void loadGroups() throws IOException {
        this.setupFrame.countByGeneControlGroupMap = this.readFiles(this.controlFiles);
        // A cancel during the control group stops before the case group. readFiles itself returns
        // null when cancelled mid-file, so the control map may then be null.
        if (this.isCancelled()) {
            return null;
        }
        this.setupFrame.countByGeneCaseGroupMap = this.readFiles(this.caseFiles);
        return null;
    }

    @Override
    protected void done() {
        try {
            // get() rethrows a cancellation or the background exception, so the steps below run
            // only once both maps are filled.
            this.get();
            this.setupFrame.aggregateVariantsFilterPanel.setVariantTypes(
                    this.collectVariantTypes());
            this.setupFrame.computeGeneGroupRatios();
            this.setupFrame.filterGenes();
            this.setupFrame.updateHistograms();
            this.setupFrame.cardLayout.last(this.setupFrame.getContentPane());
        } catch (CancellationException ex) {
            VariationViewPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", ex);
        } catch (InterruptedException ex) {
            VariationViewPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", ex);
        } catch (ExecutionException ex) {
            final Throwable cause = ex.getCause();
            VariationViewPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            // A read failure, including an unparsable POS value, is rethrown unchecked on the
            // event thread, and the card is not switched.
            throw new RuntimeException(cause); //NOPMD No need to write an exception log.
        }
    }

    /**
     * Collects the variant types.
     * @return the collection of the variant type names.
     */
    private Set<String> collectVariantTypes() {
        // Builds the union over both groups and every file, gene and position; the set merges
        // names that appear more than once.
        final Set<String> effects = new HashSet<>();
        for (Map.Entry<File, Map<String, SetValuedMap<ChromosomePosition, String>>> fileEntry
            : this.setupFrame.countByGeneControlGroupMap.entrySet()) {
            for (Map.Entry<String, SetValuedMap<ChromosomePosition, String>> geneEntry : fileEntry.getValue().entrySet()) {
                effects.addAll(geneEntry.getValue().values());
            }
        }
        for (Map.Entry<File, Map<String, SetValuedMap<ChromosomePosition, String>>> fileEntry
            : this.setupFrame.countByGeneCaseGroupMap.entrySet()) {
            for (Map.Entry<String, SetValuedMap<ChromosomePosition, String>> geneEntry : fileEntry.getValue().entrySet()) {
                effects.addAll(geneEntry.getValue().values());
            }
        }
        return effects;
    }

    /**
     * Calculates the map of a gene and a count.
     * @param files the group files.
     * @return the files to maps of a gene and counts.
     * @throws IOException failed to read a file.
     */
    private Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> readFiles(
            final File[] files) throws IOException {
        final Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> countByGeneByFile =
                new HashMap<>();
        for (File file : files) {
            // The "message" property carries the name of the file being read to the worker's
            // property change listeners.
            this.firePropertyChange("message", null, String.format(
                    "Read %s", file.getName()));
            final Map<String, SetValuedMap<ChromosomePosition, String>> countByGene = new HashMap<>();
            // The file's map is registered before reading, so a file with no usable data rows
            // still gets an empty map.
            countByGeneByFile.put(file, countByGene);
            try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
                String line = reader.readLine();
                while (line != null) {
                    // Cancellation is checked once per line and discards everything read so far by
                    // returning null.
                    if (this.isCancelled()) {
                        return null;
                    }
                    if (StringUtils.startsWith(line, "#")) {
                        line = reader.readLine();
                        continue;
                    }
                    // StringUtils.split treats adjacent tabs as one separator, so an empty field
                    // does not take a column. Lines too short to reach the INFO column are
                    // skipped.
                    final String[] columns = StringUtils.split(line, "\t");
                    if (columns.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX) {
                        line = reader.readLine();
                        continue;
                    }
                    final String info = columns[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX];
                    // Entries after "EFF=" are comma-separated. An INFO field without "EFF="
                    // yields no entries, so the line adds no genes.
                    final String[] effects = StringUtils.split(
                            StringUtils.substringAfter(info, "EFF="), ",");
                    MultiValuedMap<String, String> geneToEffectsMap = new HashSetValuedHashMap<>();
                    for (String effect : effects) {
                        // Each entry is split on '(', '|' and ')', so "E(a|b)" gives [E, a, b].
                        // Entries too short to reach the gene index, or with an empty gene, are
                        // skipped.
                        final String[] tokens = effect.split("[(|)]");
                        if (tokens.length > AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX) {
                            final String gene = tokens[AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX];
                            if (StringUtils.isNotEmpty(gene)) {
                                // Bracketed text is removed from the effect, greedily from the
                                // first '[' to the last ']'. A '+' joins several effects, so
                                // "A+B[x]" becomes "A+B" and then A and B.
                                String lineEffect = RegExUtils.replaceFirst(tokens[AbstractVcfSelectionFrame.ANNOTATION_EFFECT_INDEX], "\\[.*\\]", "");
                                if (StringUtils.contains(lineEffect, "+")) {
                                    geneToEffectsMap.putAll(gene, Arrays.asList(lineEffect.split("\\+")));
                                } else {
                                    geneToEffectsMap.put(gene, lineEffect);
                                }
                            }
                        }
                    }
                    final long position = Long.parseLong(columns[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);
                    final ChromosomePosition chromosomePosition = new ChromosomePosition(columns[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX], position);
                    for (String gene : geneToEffectsMap.keySet()) {
                        // An empty name is dropped before the effects are stored under the gene at
                        // this position; for example, "+B" splits into "" and B.
                        geneToEffectsMap.get(gene).remove("");
                        // Keys are positions and values are sets, so the same effect at the same
                        // position for a gene is stored once however many lines repeat it.
                        countByGene.computeIfAbsent(gene, __ -> new HashSetValuedHashMap<>())
                                .putAll(chromosomePosition, geneToEffectsMap.get(gene));
                    }
                    line = reader.readLine();
                }
            }
            ++this.processedFileCount;
            // The percentage is an integer over both groups: after 1 of 3 files it is 33, and
            // after 3 of 3 it is 100.
            this.setProgress(100 * this.processedFileCount / this.totalFileCount);
        }
        return countByGeneByFile;
    }

    @Override
    protected Void doInBackground() throws Exception {
        return this.loadGroups();
    }
}
