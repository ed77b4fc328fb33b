/*
 * Builds a two-card aggregation window. The first card takes a directory of annotated VCF files,
 * splits them between control and case lists, and picks a counting mode. The aggregate button's
 * action starts an Aggregator and keeps it in the aggregator field. The second card is a
 * VariantFilterPanel whose buttons pass filtering and export requests to that same field, so both
 * cards share this state. Changes to either list model re-check whether aggregation may start, and
 * disposing the window cancels any running aggregation.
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.WordUtils;

@SuppressWarnings("serial")
class AggregateVariantsFrame2 extends AbstractVcfSelectionFrame {
	/**
	 * Cards are added as "first" (file selection) and then "last" (filtering), so first() always
	 * returns to file selection.
	 */
	CardLayout cardLayout;
	VariantFilterPanel aggregateVariantsFilterPanel;

	JRadioButton countByVariantRadio;

	/**
	 * Null until the first aggregation starts; each later start replaces it, and the filter card's
	 * listeners act on whichever one is current.
	 */
	Aggregator aggregator;

	/**
	 * May be empty or null; in either case no tutorial link is added.
	 */
	private final String tutorialUrl;

	AggregateVariantsFrame2(String tutorialUrl) {
		super("Aggregate Variants");
		this.tutorialUrl = tutorialUrl;

		// buildLayout reads tutorialUrl, so the field must be assigned before this call.
		buildLayout();
	}

	private void buildLayout() {
		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		cardLayout = new CardLayout();
		contentPane.setLayout(cardLayout);

		// the first card
		JPanel cardPanel = new JPanel();
		contentPane.add(cardPanel, "first");
		cardPanel.setLayout(new BoxLayout(cardPanel, BoxLayout.Y_AXIS));

		JLabel label = new JLabel("The Directory of Annotated VCF Files", SwingConstants.LEFT);
		cardPanel.add(label);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		JPanel panel = new JPanel();
		cardPanel.add(panel);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		directoryField = new JTextField();
		panel.add(directoryField);
		// Losing focus and pressing Enter both reload the case group from the typed directory.
		directoryField.addFocusListener(new DirectoryFieldFocusListener(this));
		directoryField.addActionListener(event -> {
			setDirectoryFilesToCaseGroup();
		});
		directoryField.setTransferHandler(new DirectoryDropHandler(this, directoryField));
		// Caps the height at the preferred height so the horizontal BoxLayout cannot stretch the
		// field vertically.
		directoryField.setMaximumSize(new Dimension(directoryField.getMaximumSize().width, directoryField.getPreferredSize().height));
		panel.add(new JButton(new BrowseVcfDirectoryAction(this, directoryField)));

		cardPanel.add(Box.createVerticalStrut(3));
		panel = new JPanel();
		cardPanel.add(panel);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		GridBagLayout gridBag = new GridBagLayout();
		panel.setLayout(gridBag);

		JPanel controlListPanel = new JPanel();
		controlListPanel.setLayout(new BorderLayout());
		controlListPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		controlListPanel.add(new JLabel("Control Group"), BorderLayout.NORTH);
		controlGroupList = new JList<>(new FileListModel());
		controlGroupList.setCellRenderer(new FileNameCellRenderer());
		controlListPanel.add(new JScrollPane(controlGroupList));

		JPanel caseListPanel = new JPanel();
		caseListPanel.setLayout(new BorderLayout());
		caseListPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		caseListPanel.add(new JLabel("Case Group"), BorderLayout.NORTH);
		caseGroupList = new JList<>(new FileListModel());
		caseGroupList.setCellRenderer(new FileNameCellRenderer());
		caseListPanel.add(new JScrollPane(caseGroupList));

		JPanel buttonPanel = new JPanel();
		if (SystemUtils.IS_OS_WINDOWS) {
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.add(Box.createVerticalGlue());
		// Moves the selected files from control to case; it stays disabled until the control list
		// has a selection.
		JButton forwardButton = new JButton(new MoveFilesAction(this, ">", controlGroupList, caseGroupList));
		forwardButton.setEnabled(false);
		buttonPanel.add(forwardButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		JButton backwardButton = new JButton(new MoveFilesAction(this, "<", caseGroupList, controlGroupList));
		backwardButton.setEnabled(false);
		buttonPanel.add(backwardButton);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.setMaximumSize(new Dimension(buttonPanel.getPreferredSize().width, buttonPanel.getMaximumSize().height));

		panel.add(controlListPanel);
		panel.add(buttonPanel);
		panel.add(caseListPanel);
		// One constraints object is reused. weighty and fill BOTH carry over to all three cells.
		// Only weightx changes, so the two lists share extra width equally while the button column
		// keeps its preferred width.
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(controlListPanel, constraints);

		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		gridBag.setConstraints(buttonPanel, constraints);

		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		gridBag.setConstraints(caseListPanel, constraints);

		// getSelectedIndex returns -1 when nothing is selected, so each move button is enabled
		// only while its source list has a selection.
		controlGroupList.addListSelectionListener((LIST_EVT) -> {
			forwardButton.setEnabled(controlGroupList.getSelectedIndex() >= 0);
		});
		caseGroupList.addListSelectionListener((LIST_EVT) -> {
			backwardButton.setEnabled(caseGroupList.getSelectedIndex() >= 0);
		});

		cardPanel.add(Box.createVerticalStrut(10));

		label = new JLabel("Aggregation Mode");
		cardPanel.add(label);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		ButtonGroup radioGroup = new ButtonGroup();
		// The ButtonGroup keeps exactly one mode selected. Count by variant is the default, and
		// AggregateButtonAction reads only this button to choose the aggregator.
		countByVariantRadio = new JRadioButton("Count by variant", true);
		cardPanel.add(countByVariantRadio);
		countByVariantRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
		radioGroup.add(countByVariantRadio);
		JRadioButton countByLocationRadio = new JRadioButton("Count by location even different variants");
		cardPanel.add(countByLocationRadio);
		countByLocationRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
		radioGroup.add(countByLocationRadio);

		cardPanel.add(Box.createVerticalStrut(10));
		panel = new JPanel();
		cardPanel.add(panel);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		if (StringUtils.isNotEmpty(tutorialUrl)) {
			panel.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialUrl));
		}
		panel.add(Box.createHorizontalGlue());
		aggregateButton = new JButton(new AggregateButtonAction(this));
		// Stays disabled until a list model reports new content through GroupListDataListener.
		aggregateButton.setEnabled(false);
		panel.add(aggregateButton);

		if (SystemUtils.IS_OS_WINDOWS) {
			panel.add(Box.createHorizontalStrut(5));
		}
		JButton cancelButton = new JButton("Cancel");
		panel.add(cancelButton);

		cancelButton.addActionListener((ACTION_EVT) -> {
			// dispose also cancels any running aggregation.
			dispose();
		});

		// One listener is shared by both models, so a change to either list re-checks the
		// aggregate button.
		GroupListDataListener listDataListener = new GroupListDataListener(this);
		ListModel<File> controlList = controlGroupList.getModel();
		ListModel<File> caseList = caseGroupList.getModel();
		controlList.addListDataListener(listDataListener);
		caseList.addListDataListener(listDataListener);

		// the last card
		aggregateVariantsFilterPanel = new VariantFilterPanel();
		contentPane.add(aggregateVariantsFilterPanel, "last");

		// The filter card exists before any aggregation runs, so these listeners check for a
		// current aggregator before forwarding.
		aggregateVariantsFilterPanel.addFilterVariationButtonActionListener(event -> {
			if (aggregator != null) {
				aggregator.filterByVariation();
			}
		});
		aggregateVariantsFilterPanel.addFilterPopulationButtonActionListener(event -> {
			if (aggregator != null) {
				aggregator.filterByPopulation();
			}
		});
		// Returns to the file selection card, keeping the current aggregator. The focus goes to the
		// aggregate button, not the directory field, whose focus loss would reload the groups.
		aggregateVariantsFilterPanel.addBackButtonActionListener(event -> {
			// cardLayout.first shows the file selection card; the filter results stay in the
			// aggregator.
			cardLayout.first(getContentPane());
			aggregateButton.requestFocusInWindow();
		});
		aggregateVariantsFilterPanel.addCancelButtonActionListener(event -> {
			dispose();
		});
		aggregateVariantsFilterPanel.addExportTableButtonActionListener(event -> {
			aggregator.exportTable();
		});
		aggregateVariantsFilterPanel.addExportBedButtonActionListener(event -> {
			if (aggregator != null) {
				aggregator.exportBed();
			}
		});
	}

	@Override
	protected void setAggregateButtonEnabled() {
		ListModel<File> controlModel = controlGroupList.getModel();
		ListModel<File> caseModel = caseGroupList.getModel();
		aggregateButton.setEnabled((controlModel.getSize() > 0) || (caseModel.getSize() > 0));
	}

	@Override
	public void dispose() {
		// The window is disposed first, then a still-running worker is interrupted through the
		// aggregator's cancel.
		super.dispose();

		if (aggregator != null) {
			aggregator.cancel();
		}
	}

	/**
	 * Returns true when the directory exists and is writable, or when it and any missing parents
	 * were created. Otherwise it shows an error dialog with the message wrapped at 40 columns and
	 * returns false.
	 */
	final boolean ensureDirectory(File directory) {
		if (directory.exists()) {
			if (!Files.isWritable(directory.toPath())) {
				JOptionPane.showMessageDialog(this, WordUtils.wrap(directory.toString() + " is not writable.", 40, "\n", true), getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			try {
				Files.createDirectories(directory.toPath());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, WordUtils.wrap("Cannot create directory: " + directory.toString(), 40, "\n", true), getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
}
