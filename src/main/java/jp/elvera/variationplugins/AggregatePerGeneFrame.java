/*
 * Two-card window that compares variant annotations between a control group and a case group of
 * files. The first card picks a directory and sorts its files into the two lists; Aggregate runs
 * CountByGeneWorker, which fills the two countByGene maps and then calls computeGeneGroupRatios,
 * filterGenes and updateHistograms in that order before showing the second card. The order
 * matters: the ratios and the type-filtered gene set feed both the filter and the histograms, and
 * updateHistograms ends by reporting extractedGeneNames, so filterGenes must already have run. The
 * second card's buttons start workers held in the shared worker field, and the exports write under
 * an aggregate_per_gene folder in the chosen directory.
 */
package jp.elvera.variationplugins;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.WordUtils;

class AggregatePerGeneFrame extends AbstractVcfSelectionFrame
{
	/**
	 * Switches between the "first" and "last" cards; kept as a field because the back button and
	 * CountByGeneWorker.done both flip cards through it.
	 */
	CardLayout cardLayout;
	// step 2
	VariantFilterPanel aggregateVariantsFilterPanel;
	/**
	 * Per file, then per key, the positions and the strings recorded at each; filled by
	 * CountByGeneWorker before the "last" card is shown.
	 */
	Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> countByGeneControlGroupMap;
	Map<File, Map<String, SetValuedMap<ChromosomePosition, String>>> countByGeneCaseGroupMap;
	/**
	 * Gene name to (control percentage, case percentage); rebuilt from scratch by each
	 * computeGeneGroupRatios call.
	 */
	private Map<String, Pair<Float, Float>> geneGroupRatioMap;
	/**
	 * Genes that have at least one selected variant type in any file of either group; the
	 * percentage filter and the histograms work over this set.
	 */
	private Set<String> extractedGeneNamesByVariantTypes;
	/**
	 * Subset of extractedGeneNamesByVariantTypes that passes both percentage thresholds; this is
	 * the gene set the exports receive.
	 */
	private Set<String> extractedGeneNames;
	/**
	 * Latest worker started from the frame, kept so dispose can cancel it while it is still
	 * running; each new start replaces the reference.
	 */
	SwingWorker<Void, Void> worker;
	private final String tutorialUrl;

	AggregatePerGeneFrame(String tutorialUrl)
	{
		super("Aggregate Variants per Gene");
		this.tutorialUrl = tutorialUrl;
		// layoutComponents reads tutorialUrl, so the field must be set before this call.
		layoutComponents();
	}

	/**
	 * Layout components.
	 */
	private void layoutComponents()
	{
		JComponent cp = (JComponent) getContentPane();
		cp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		cardLayout = new CardLayout();
		// Both steps are added to this pane under the names "first" and "last"; CardLayout shows
		// the first one added until a card is switched.
		cp.setLayout(cardLayout);

		// step 1
		JPanel step1Panel = new JPanel();
		cp.add(step1Panel, "first");
		step1Panel.setLayout(new BoxLayout(step1Panel, BoxLayout.Y_AXIS));

		JLabel dirLabel = new JLabel("The Directory of Annotated VCF Files", SwingConstants.LEFT);
		step1Panel.add(dirLabel);
		dirLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel directoryPanel = new JPanel();
		step1Panel.add(directoryPanel);

		directoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		directoryPanel.setLayout(new BoxLayout(directoryPanel, BoxLayout.X_AXIS));
		directoryField = new JTextField();
		directoryPanel.add(directoryField);
		directoryField.addFocusListener(new PerGeneDirectoryFocusListener(this));
		// Pressing Enter in the field makes the same setDirectoryFilesToCaseGroup call as losing
		// focus does.
		directoryField.addActionListener(e -> setDirectoryFilesToCaseGroup());
		directoryField.setTransferHandler(new DirectoryDropHandler(this, directoryField));

		// Caps the height at the preferred height so the vertical BoxLayout does not stretch the
		// field when the window grows.
		directoryField.setMaximumSize(new Dimension(directoryField.getMaximumSize().width, directoryField.getPreferredSize().height));

		JButton directoryButton = new JButton(new BrowseVcfDirectoryAction(this, directoryField));

		directoryPanel.add(directoryButton);
		step1Panel.add(Box.createVerticalStrut(3));

		// control and case group lists
		JPanel controlCasePanel = new JPanel();
		step1Panel.add(controlCasePanel);
		controlCasePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		GridBagLayout gbl = new GridBagLayout();
		controlCasePanel.setLayout(gbl);

		JPanel controlColumn = new JPanel();
		controlColumn.setLayout(new BorderLayout());
		controlColumn.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		JLabel controlLabel = new JLabel("Control Group");
		controlColumn.add(controlLabel, BorderLayout.NORTH);
		controlGroupList = new JList<>(new FileListModel());
		controlGroupList.setCellRenderer(new FileNameCellRenderer());
		controlColumn.add(new JScrollPane(controlGroupList));

		JPanel caseColumn = new JPanel();
		caseColumn.setLayout(new BorderLayout());
		caseColumn.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		JLabel caseLabel = new JLabel("Case Group");
		caseColumn.add(caseLabel, BorderLayout.NORTH);
		caseGroupList = new JList<>(new FileListModel());
		caseGroupList.setCellRenderer(new FileNameCellRenderer());
		caseColumn.add(new JScrollPane(caseGroupList));

		JPanel transferColumn = new JPanel();
		// Extra horizontal padding around the move buttons, on Windows only.
		if (SystemUtils.IS_OS_WINDOWS) {
			transferColumn.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}
		transferColumn.setLayout(new BoxLayout(transferColumn, BoxLayout.Y_AXIS));
		transferColumn.add(Box.createVerticalGlue());
		// Each move button starts disabled and is enabled by the selection listeners below only
		// while its source list has a selected row.
		JButton toCaseGroupButton = new JButton(new MoveFilesAction(this, ">", controlGroupList, caseGroupList));
		toCaseGroupButton.setEnabled(false);
		transferColumn.add(toCaseGroupButton);
		transferColumn.add(Box.createVerticalStrut(10));
		JButton toControlGroupButton = new JButton(new MoveFilesAction(this, "<", caseGroupList, controlGroupList));
		toControlGroupButton.setEnabled(false);
		transferColumn.add(toControlGroupButton);
		transferColumn.add(Box.createVerticalGlue());
		// Pins the column's maximum width to its preferred width so it does not widen.
		transferColumn
			.setMaximumSize(new Dimension(transferColumn.getPreferredSize().width, transferColumn.getMaximumSize().height));

		controlCasePanel.add(controlColumn);
		controlCasePanel.add(transferColumn);
		controlCasePanel.add(caseColumn);

		// One GridBagConstraints is reused for all three columns, so weighty and fill BOTH carry
		// over to each while weightx is reset per column: the two lists take 1.0 and share extra
		// width equally, and the button column, at 0.0, keeps its own width.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(controlColumn, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbl.setConstraints(transferColumn, gbc);

		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbl.setConstraints(caseColumn, gbc);

		controlGroupList.addListSelectionListener(e -> toCaseGroupButton.setEnabled(controlGroupList.getSelectedIndex() >= 0));
		caseGroupList.addListSelectionListener(e -> toControlGroupButton.setEnabled(caseGroupList.getSelectedIndex() >= 0));

		step1Panel.add(Box.createVerticalStrut(5));

		// footer
		JPanel footerPanel = new JPanel();
		step1Panel.add(footerPanel);
		footerPanel.setAlignmentX(LEFT_ALIGNMENT);
		footerPanel.setLayout(new BoxLayout(footerPanel, BoxLayout.X_AXIS));

		// The tutorial link is added only when a non-empty URL was given.
		if (StringUtils.isNotEmpty(tutorialUrl)) {
			footerPanel.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialUrl));
		}
		footerPanel.add(Box.createHorizontalGlue());

		aggregateButton = new JButton(new AggregatePerGeneAction(this));
		// Stays disabled until a list data event on either model finds at least one file; see
		// setAggregateButtonEnabled.
		aggregateButton.setEnabled(false);
		footerPanel.add(aggregateButton);

		if (SystemUtils.IS_OS_WINDOWS) {
			footerPanel.add(Box.createHorizontalStrut(5));
		}

		JButton cancelButton = new JButton("Cancel");
		footerPanel.add(cancelButton);
		cancelButton.addActionListener(e -> dispose());

		// One listener watches both models, so a move from one list to the other re-evaluates the
		// button on each model event it fires.
		AggregateButtonListener listener = new AggregateButtonListener(this);
		ListModel<File> controlModel = controlGroupList.getModel();
		ListModel<File> caseModel = caseGroupList.getModel();
		controlModel.addListDataListener(listener);
		caseModel.addListDataListener(listener);

		// step 2
		aggregateVariantsFilterPanel = new VariantFilterPanel();
		cp.add(aggregateVariantsFilterPanel, "last");

		// add actions to aggregateVariantsFilterPanel
		aggregateVariantsFilterPanel.addFilterVariationButtonActionListener(e -> {
			// Each filter button blocks mouse input on the frame and starts a new worker, storing
			// it in the worker field in place of the earlier reference.
			FrameworkComponentUtilities.showMouseInterceptor(this);
			worker = new FilterVariationWorker(this);
			worker.execute();
		});
		aggregateVariantsFilterPanel.addFilterPopulationButtonActionListener(e -> {
			FrameworkComponentUtilities.showMouseInterceptor(this);
			worker = new FilterPopulationWorker(this);
			worker.execute();
		});
		// The focus goes to the aggregate button, not the directory field, whose focus loss would
		// reload the groups.
		aggregateVariantsFilterPanel.addBackButtonActionListener(e -> {
			cardLayout.first(getContentPane());
			aggregateButton.requestFocusInWindow();
		});
		// Cancel on the second card disposes the frame just as Cancel on the first card does.
		aggregateVariantsFilterPanel.addCancelButtonActionListener(e -> dispose());
		aggregateVariantsFilterPanel.addExportTableButtonActionListener(e -> exportTable());
		aggregateVariantsFilterPanel.addExportBedButtonActionListener(e -> exportBed());
	}

	@Override
	public void dispose()
	{
		// The window is disposed first; a worker that has not finished is then cancelled, and
		// cancel(true) also interrupts its thread if it is running.
		super.dispose();

		if (worker != null && !worker.isDone()) {
			worker.cancel(true);
		}
	}

	@Override
	protected void setAggregateButtonEnabled()
	{
		ListModel<File> controlModel = controlGroupList.getModel();
		ListModel<File> caseModel = caseGroupList.getModel();
		// Enabled when the two lists hold at least one file between them; for example 0 control
		// files and 2 case files gives 2 > 0, so aggregation can run with one group empty.
		aggregateButton.setEnabled(controlModel.getSize() + caseModel.getSize() > 0);
	}

	private Set<String> extractGeneNamesByVariantTypes()
	{
		Set<String> selectedVariantTypes = new HashSet<>(aggregateVariantsFilterPanel.getSelectedVariantTypes());
		Set<String> geneNames = new HashSet<>();
		// Collects, across every file of both groups, each gene whose types at any position share
		// at least one entry with the selected types; values() flattens all of the gene's
		// positions into one collection, and the result is a union, so a gene seen in one file of
		// one group is included.
		for (Map<String, SetValuedMap<ChromosomePosition, String>> control : countByGeneControlGroupMap.values()) {
			for (Map.Entry<String, SetValuedMap<ChromosomePosition, String>> countByGene : control.entrySet()) {
				int intersectionSize = CollectionUtils.intersection(countByGene.getValue().values(), selectedVariantTypes).size();
				if (intersectionSize > 0) {
					geneNames.add(countByGene.getKey());
				}
			}
		}

		for (Map<String, SetValuedMap<ChromosomePosition, String>> case_ : countByGeneCaseGroupMap.values()) {
			for (Map.Entry<String, SetValuedMap<ChromosomePosition, String>> countByGene : case_.entrySet()) {
				int intersectionSize = CollectionUtils.intersection(countByGene.getValue().values(), selectedVariantTypes).size();
				if (intersectionSize > 0) {
					geneNames.add(countByGene.getKey());
				}
			}
		}

		return geneNames;
	}

	final void computeGeneGroupRatios()
	{
		Set<String> selectedVariantTypes = new HashSet<>(aggregateVariantsFilterPanel.getSelectedVariantTypes());
		// A fresh map on each call, so ratios from an earlier type selection never linger.
		geneGroupRatioMap = new HashMap<>();
		extractedGeneNamesByVariantTypes = extractGeneNamesByVariantTypes();

		for (String geneName : extractedGeneNamesByVariantTypes) {
			// Counts files, not positions: a file adds one hit when any position of the gene
			// carries a selected type, however many positions do.
			int controlHit = 0;
			for (Map.Entry<File, Map<String, SetValuedMap<ChromosomePosition, String>>> control : countByGeneControlGroupMap.entrySet()) {
				SetValuedMap<ChromosomePosition, String> variantTypesByPosition = control.getValue().get(geneName);
				if (variantTypesByPosition != null) {
					int intersectionSize = CollectionUtils.intersection(selectedVariantTypes, variantTypesByPosition.values()).size();
					if (intersectionSize > 0) {
						controlHit++;
					}
				}
			}
			// Percentage of control files with a hit; for example 2 hits among 3 control files
			// gives 2 * 100 / 3 = 66.67. The division is in float, so an empty control group gives
			// 0 / 0 = NaN instead of an exception.
			float controlRatio = controlHit * 100.0f / countByGeneControlGroupMap.size();

			int caseHit = 0;
			for (Map.Entry<File, Map<String, SetValuedMap<ChromosomePosition, String>>> case_ : countByGeneCaseGroupMap.entrySet()) {
				SetValuedMap<ChromosomePosition, String> variantTypesByPosition = case_.getValue().get(geneName);
				if (variantTypesByPosition != null) {
					int intersectionSize = CollectionUtils.intersection(selectedVariantTypes, variantTypesByPosition.values()).size();
					if (intersectionSize > 0) {
						caseHit++;
					}
				}
			}
			// Same percentage for the case group; 1 hit among 4 case files gives 25.0.
			float caseRatio = caseHit * 100.0f / countByGeneCaseGroupMap.size();
			geneGroupRatioMap.put(geneName, Pair.of(controlRatio, caseRatio));
		}
	}

	final void updateHistograms()
	{
		// Each gene adds one count to each histogram, at the bins
		// VariantFilterPanel.histogramIndex picks for its control and case percentages.
		int[] controlGroupHistogram = new int[VariantFilterPanel.HISTOGRAM_BIN_SIZE];
		int[] caseGroupHistogram = new int[VariantFilterPanel.HISTOGRAM_BIN_SIZE];
		for (String geneName : extractedGeneNamesByVariantTypes) {
			Pair<Float, Float> ratios = geneGroupRatioMap.get(geneName);
			controlGroupHistogram[VariantFilterPanel.histogramIndex(ratios.getLeft())]++;
			caseGroupHistogram[VariantFilterPanel.histogramIndex(ratios.getRight())]++;
		}

		// The taller of the two histograms' highest bins is passed to both, so both share one
		// maximum; for example peaks of 5 and 8 pass 8 to each.
		int histogramMax = Math.max(Arrays.stream(controlGroupHistogram).max().orElse(0), Arrays.stream(caseGroupHistogram).max()
			.orElse(0));
		aggregateVariantsFilterPanel.setControlGroupHistogramData(controlGroupHistogram, histogramMax);
		aggregateVariantsFilterPanel.setCaseGroupHistogramData(caseGroupHistogram, histogramMax);
		// The %,d format groups digits, so 12345 genes shows as "12,345 genes passed".
		aggregateVariantsFilterPanel.setFilterVariationResult(String.format("%,d genes passed", extractedGeneNamesByVariantTypes.size()));

		// Reads extractedGeneNames, so filterGenes must already have run against the current
		// ratios.
		updateFilterResult();
	}

	final void filterGenes()
	{
		// A NaN threshold turns off that group's check entirely.
		float controlGroupFilter = aggregateVariantsFilterPanel.getControlFilterValue();
		String controlGroupOrientation = aggregateVariantsFilterPanel.getControlFilterSign();
		float caseGroupFilter = aggregateVariantsFilterPanel.getCaseFilterValue();
		String caseGroupOrientation = aggregateVariantsFilterPanel.getCaseFilterSign();
		extractedGeneNames = extractedGeneNamesByVariantTypes.stream().filter(geneName -> {
			Pair<Float, Float> ratios = geneGroupRatioMap.get(geneName);
			// A gene with no ratio entry is dropped.
			if (ratios == null) {
				return false;
			} else {
				// filter control group
				if (!Float.isNaN(controlGroupFilter)) {
					if (controlGroupOrientation.equals("<") && ratios.getLeft() >= controlGroupFilter) {
						return false;
					} else if (controlGroupOrientation.equals("\u2267") && ratios.getLeft() < controlGroupFilter) {
						return false;
					}
				}

				// filter case group
				if (!Float.isNaN(caseGroupFilter)) {
					if (caseGroupOrientation.equals("<") && ratios.getRight() >= caseGroupFilter) {
						return false;
					} else if (caseGroupOrientation.equals("\u2267") && ratios.getRight() < caseGroupFilter) {
						return false;
					}
				}

				return true;
			}
		}).collect(Collectors.toSet());
	}

	final void updateFilterResult()
	{
		// Shows genes that passed over type-filtered genes, for example "40/1,250 genes passed".
		aggregateVariantsFilterPanel.setFilterPopulationResult(String.format("%,d/%,d genes passed", extractedGeneNames.size(),
			extractedGeneNamesByVariantTypes.size()));
		// Export buttons are allowed only when at least one gene passed.
		aggregateVariantsFilterPanel.setExportable(extractedGeneNames.size() > 0);
	}

	private boolean validateOutputDirectory(File outputDir)
	{
		// An existing path must be writable, while a missing one is created along with any missing
		// parents. Either failure shows an error dialog, wrapped at 40 columns with long words
		// broken, and returns false so the caller stops.
		if (outputDir.exists()) {
			if (!Files.isWritable(outputDir.toPath())) {
				JOptionPane.showMessageDialog(this, WordUtils.wrap(outputDir.toString() + " is not writable.", 40, "\n", true),
					getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			try {
				Files.createDirectories(outputDir.toPath());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, WordUtils.wrap("Cannot create directory: " + outputDir.toString(), 40, "\n",
					true), getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		return true;
	}

	private void exportTable()
	{
		// The groups are re-read from the lists and checked again before each export.
		File[] controlFiles = ((FileListModel) controlGroupList.getModel()).elements();
		File[] caseFiles = ((FileListModel) caseGroupList.getModel()).elements();
		if (!isReadableFiles(controlFiles) || !isReadableFiles(caseFiles)) {
			return;
		}
		// Every table export goes to the same aggregate_per_gene folder inside the directory typed
		// in the field.
		File outputDir = Path.of(directoryField.getText(), "aggregate_per_gene").toFile();
		if (!validateOutputDirectory(outputDir)) {
			return;
		}

		// Gets the selected types and the genes that passed both thresholds; it is stored in
		// worker, so dispose can cancel it.
		worker = new AggregatePerGeneWorker(this, controlFiles, caseFiles, aggregateVariantsFilterPanel.getSelectedVariantTypes(),
			extractedGeneNames, outputDir);
		FrameworkComponentUtilities.showMouseInterceptor(this);
		worker.execute();
	}

	private void exportBed()
	{
		File[] controlFiles = ((FileListModel) controlGroupList.getModel()).elements();
		File[] caseFiles = ((FileListModel) caseGroupList.getModel()).elements();
		if (!isReadableFiles(controlFiles) || !isReadableFiles(caseFiles)) {
			return;
		}
		// A 14-digit timestamp, down to the second, gives each BED export its own bed_files_
		// folder under aggregate_per_gene.
		String date = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
		File outputDir = Paths.get(directoryField.getText(), "aggregate_per_gene", "bed_files_" + date).toFile();
		if (!validateOutputDirectory(outputDir)) {
			return;
		}

		BedExportWorker exportWorker = new BedExportWorker(this, controlFiles, caseFiles,
			aggregateVariantsFilterPanel.getSelectedVariantTypes(), extractedGeneNames, outputDir);
		FrameworkComponentUtilities.showMouseInterceptor(this);
		exportWorker.execute();
	}
}
