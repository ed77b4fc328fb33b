/*
 * Reads every control file and then every case file in the background, and builds per file a map
 * from gene name to the variant types seen at each chromosome position. Types and genes come from
 * the annotation text after "EFF=" in each tab-separated line's info column, while "message"
 * property changes and progress from 0 to 100 report each file. When finished, done runs on the
 * event thread, fills the filter panel's type list, then has the frame compute ratios, filter
 * genes, draw histograms and show its last card. Cancellation is checked before each line, and a
 * cancelled run skips all of done's frame updates.
 */
package jp.elvera.variationplugins;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import lombok.SneakyThrows;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

class CountByGeneWorker extends SwingWorker<Object, Object>
{
	private final File[] controlFiles;
	private final File[] caseFiles;
	/**
	 * Fixed at construction as the sum of both array lengths; the base for the progress
	 * percentage.
	 */
	private final int totalFileCount;
	private int processedFileCount;
	final AggregatePerGeneFrame frame;

	CountByGeneWorker(AggregatePerGeneFrame frame, File[] controlFiles, File[] caseFiles)
	{
		super();
		this.frame = frame;
		Validate.notNull(controlFiles);
		Validate.notNull(caseFiles);
		this.controlFiles = controlFiles;
		this.caseFiles = caseFiles;
		this.processedFileCount = 0;
		totalFileCount = controlFiles.length + caseFiles.length;
	}

	/**
	 * Fills the frame's two maps in order, control first; if cancelled during the control group,
	 * the case files are never read.
	 */
	protected Void readGroups()
	{
		frame.countByGeneControlGroupMap = readCountsFromFiles(controlFiles);
		if (isCancelled()) {
			return null;
		}

		frame.countByGeneCaseGroupMap = readCountsFromFiles(caseFiles);
		return null;
	}

	@Override
	protected void done()
	{
		try {
			get();
			// get() rethrows any failure from the background work, so only a completed run reaches
			// these steps, which read the maps just stored on the frame.
			frame.aggregateVariantsFilterPanel.setVariantTypes(collectVariantTypes());
			frame.computeGeneGroupRatios();
			frame.filterGenes();
			frame.updateHistograms();
			frame.cardLayout.last(frame.getContentPane());
		} catch (CancellationException e) {
			VariationViewPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
		} catch (InterruptedException e) {
			VariationViewPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			VariationViewPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Union of every type string at every position of every gene in every file of both groups,
	 * used as the panel's list of selectable types.
	 */
	private Set<String> collectVariantTypes()
	{
		Set<String> variantTypes = new HashSet<>();
		for (Map<String, SetValuedMap<ChromosomePosition, String>> variantTypeMap : frame.countByGeneControlGroupMap.values()) {
			for (Map.Entry<String, SetValuedMap<ChromosomePosition, String>> entry : variantTypeMap.entrySet()) {
				variantTypes.addAll(entry.getValue().values());
			}
		}

		for (Map<String, SetValuedMap<ChromosomePosition, String>> variantTypeMap : frame.countByGeneCaseGroupMap.values()) {
			for (Map.Entry<String, SetValuedMap<ChromosomePosition, String>> entry : variantTypeMap.entrySet()) {
				variantTypes.addAll(entry.getValue().values());
			}
		}

		return variantTypes;
	}

	@SneakyThrows
	private Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> readCountsFromFiles(File[] files)
	{
		Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> countByGene = new HashMap<>();
		for (File file : files) {
			firePropertyChange("message", null, String.format("Read %s", file.getName()));

			Map<String, SetValuedMap<ChromosomePosition, String>> variantTypeMap = new HashMap<>();
			// The file's entry is added before reading, so a file with only comment lines still
			// appears with an empty gene map and still counts in the frame's group-size
			// denominators.
			countByGene.put(file, variantTypeMap);
			try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (isCancelled()) {
						// Returning null abandons the whole group, and readGroups stores that null
						// on the frame.
						return null;
					} else if (StringUtils.startsWith(line, "#")) {

					} else {
						// StringUtils.split treats adjacent tabs as one separator, so empty
						// columns are merged and the columns after them shift left.
						String[] cols = StringUtils.split(line, "\t");
						// Lines too short to reach the info column are skipped.
						if (cols.length <= AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX) {
							continue;
						}

						// EFF annotations in the column at index 7
						String[] annotations = StringUtils.split(StringUtils.substringAfter(cols[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX], "EFF="), ",");
						MultiValuedMap<String, String> variantTypesByGeneName = new HashSetValuedHashMap<>();

						for (String annotation : annotations) {
							// Splits an annotation entry on "(", "|" and ")". Field 0 holds the
							// type text and field 6 the gene name key below; entries with 6 or fewer
							// fields are skipped.
							String[] fields = annotation.split("[(|)]");
							if (fields.length > AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX) {
								String geneName = fields[AbstractVcfSelectionFrame.ANNOTATION_GENE_NAME_INDEX];
								if (StringUtils.isNotEmpty(geneName)) {
									// Removes the first bracketed "[...]" run from the type. A "+"
									// joins several types, and each one is recorded separately.
									String variantType = RegExUtils.replaceFirst(fields[AbstractVcfSelectionFrame.ANNOTATION_EFFECT_INDEX], "\\[.*\\]", "");
									if (StringUtils.contains(variantType, "+")) {
										variantTypesByGeneName.putAll(geneName, Arrays.asList(variantType.split("\\+")));
									} else {
										variantTypesByGeneName.put(geneName, variantType);
									}
								}
							}
						}

						// A non-numeric position throws NumberFormatException, which ends the run
						// and reaches done as an ExecutionException.
						long pos = Long.parseLong(cols[AbstractVcfSelectionFrame.VCF_COLUMN_POS_INDEX]);
						ChromosomePosition cp = new ChromosomePosition(cols[AbstractVcfSelectionFrame.VCF_COLUMN_CHROM_INDEX], pos);
						for (String geneName : variantTypesByGeneName.keySet()) {
							// Empty type strings, such as the one split from a leading "+", are
							// dropped; computeIfAbsent below still creates the gene's entry even
							// when nothing is left to add.
							variantTypesByGeneName.get(geneName).remove("");

							SetValuedMap<ChromosomePosition, String> variantTypesByPosition =
								variantTypeMap.computeIfAbsent(geneName, key -> new HashSetValuedHashMap<>());
							// The set-valued map keeps each type once per position, even when
							// several annotations repeat it.
							variantTypesByPosition.putAll(cp, variantTypesByGeneName.get(geneName));
						}
					}
				}
			}

			processedFileCount++;
			// Integer percentage: after 1 of 3 files it is 100 * 1 / 3 = 33, and the last file
			// gives exactly 100. It runs only inside the loop, so a total of zero never divides.
			setProgress(100 * processedFileCount / totalFileCount);
		}

		return countByGene;
	}

	@Override
	protected Object doInBackground()
	{
		return readGroups();
	}
}
