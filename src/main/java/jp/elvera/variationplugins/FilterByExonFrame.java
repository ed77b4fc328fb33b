/*
 * Builds the Filter by Exon window. The user sees the platform's selected genome table, types a
 * transcript ID and optional exon numbers, and drops a region list. Extract then starts an
 * ExonExtractWorker with those inputs. The Extract button is enabled only while a region, a
 * transcript ID and a genome are all present. It is rechecked on key release in the ID field, on
 * genome selection change and on region change. The frame registers a listener on the platform's
 * shared table manager, and dispose removes it and cancels any running worker.
 */
package jp.elvera.variationplugins;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.model.IBiologicalTable;
import jp.elvera.framework.model.IBiologicalTableManager;
import jp.elvera.framework.model.IRegion;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.PlaceholderTextField;
import jp.elvera.framework.ui.RegionLabel;

import org.apache.commons.lang3.StringUtils;

class FilterByExonFrame extends JFrame {
	private JLabel loadedGenomeNameLabel;
	private JTextField transcriptIdField;
	private RegionLabel droppedRegionLabel;
	private JTextField exonsField;
	private JButton extractButton;
	/**
	 * Holds the most recently started worker so dispose can cancel it.
	 */
	private ExonExtractWorker worker;
	/**
	 * Kept so dispose can unregister it, because the lambda captures this frame and the shared
	 * manager would otherwise keep calling into a closed window.
	 */
	private PropertyChangeListener genomeChangeListener;
	/**
	 * When null or empty, no tutorial link is added to the button row.
	 */
	private final String tutorialUrl;

	FilterByExonFrame(String tutorialUrl) {
		super("Filter by Exon");
		this.tutorialUrl = tutorialUrl;
		setIconImage(VariationPluginsLoader.ICON.getImage());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		buildLayout();
	}

	private void buildLayout() {
		// contentPane
		final JComponent contentPane = (JComponent) this.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.setLayout(new BorderLayout());

		// top Panel
		final JPanel topPanel = new JPanel();
		topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
		contentPane.add(topPanel);
		topPanel.setLayout(new BorderLayout());

		// reference Track Panel
		final JPanel referenceTrackPanel = new JPanel();
		topPanel.add(referenceTrackPanel);
		referenceTrackPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 0, 15, 0),
				BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder("Reference Track"),
						BorderFactory.createEmptyBorder(10, 5, 5, 5))));
		referenceTrackPanel.setLayout(new BoxLayout(referenceTrackPanel,
				BoxLayout.Y_AXIS));

		// Genome
		JLabel genomeLabel = new JLabel("Genome");
		genomeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		referenceTrackPanel.add(genomeLabel);
		referenceTrackPanel.add(Box.createVerticalStrut(2));

		loadedGenomeNameLabel = new JLabel("No Genome is loaded.");
		loadedGenomeNameLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 5, 0, 0),
				loadedGenomeNameLabel.getBorder()));
		// The very large maximum size lets BoxLayout stretch the label across the panel width.
		loadedGenomeNameLabel.setMaximumSize(new Dimension(Short.MAX_VALUE,
				Short.MAX_VALUE));
		referenceTrackPanel.add(loadedGenomeNameLabel);
		IBiologicalTableManager biologicalTableManager = SubioPlatform
				.getInstance().getBiologicalTableManager();
		// Shows the current selection at once, since the listener registered below reacts only to
		// later changes.
		updateGenomeLabel((IBiologicalTable) biologicalTableManager
				.getSelectedElement());
		genomeChangeListener = (e) -> {
			updateGenomeLabel((IBiologicalTable) ((IBiologicalTableManager) e
					.getSource()).getSelectedElement());
			setExtractButtonEnabled();
		};
		// Reacts only to the selectedElement property; each change refreshes the label and the
		// button state.
		biologicalTableManager.addPropertyChangeListener("selectedElement",
				genomeChangeListener);

		// Transcript ID
		referenceTrackPanel.add(Box.createVerticalStrut(10));
		JLabel transcriptIdLabel = new JLabel("Transcript ID");
		transcriptIdLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		referenceTrackPanel.add(transcriptIdLabel);
		transcriptIdField = new PlaceholderTextField(
				"Input search word to search the Name column.");
		referenceTrackPanel.add(transcriptIdField);
		transcriptIdField.setAlignmentX(Component.LEFT_ALIGNMENT);
		transcriptIdField.addKeyListener(new ExtractButtonKeyListener(this));

		// Exon Numbers
		referenceTrackPanel.add(Box.createVerticalStrut(10));
		JLabel exonNumbersLabel = new JLabel(
				"Exon Numbers (Remain empty if you want all exons)");
		exonNumbersLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		referenceTrackPanel.add(exonNumbersLabel);
		exonsField = new PlaceholderTextField("e.g. 1,9,12");
		referenceTrackPanel.add(exonsField);
		exonsField.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Query Track Panel
		final JPanel queryTrackPanel = new JPanel();
		topPanel.add(queryTrackPanel, BorderLayout.SOUTH);
		queryTrackPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Query Track"),
				BorderFactory.createEmptyBorder(10, 5, 5, 5)));
		queryTrackPanel.setLayout(new BoxLayout(queryTrackPanel,
				BoxLayout.Y_AXIS));

		queryTrackPanel.add(new JLabel("Region List"));
		queryTrackPanel.add(Box.createVerticalStrut(2));
		droppedRegionLabel = new RegionLabel();
		queryTrackPanel.add(droppedRegionLabel);
		droppedRegionLabel.setPlaceholder("Drop a Region List.");
		droppedRegionLabel.setMaximumSize(new Dimension(Short.MAX_VALUE,
				droppedRegionLabel.getMaximumSize().height));

		// Button panel
		final JPanel buttonPanel = new JPanel();
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		if (StringUtils.isNotEmpty(tutorialUrl)){
			buttonPanel.add(
					FrameworkComponentUtilities.createOpenTutorialLink(tutorialUrl));
		}
		buttonPanel.add(Box.createHorizontalGlue());

		extractButton = new JButton(
				"Extract" + FrameworkComponentUtilities.ELLIPSIS);
		buttonPanel.add(extractButton);
		extractButton.addActionListener((e) -> {
			// Blocks mouse input on this frame until the worker's done hides the interceptor
			// again.
			FrameworkComponentUtilities.showMouseInterceptor(this);
			// Splits on commas and keeps only purely numeric pieces. For example, "1, 9,x,12"
			// yields {1,12}, because " 9" contains a space and "x" is not a digit string. An empty
			// field yields an empty array, which the worker reads as all exons.
			int[] exons = Arrays.stream(exonsField.getText().split(","))
					.filter(StringUtils::isNumeric).mapToInt(Integer::parseInt)
					.toArray();
			// Genome, transcript ID and region are read at click time and handed to the worker.
			worker = new ExonExtractWorker(this,
					(IBiologicalTable) SubioPlatform.getInstance()
							.getBiologicalTableManager().getSelectedElement(),
					transcriptIdField.getText(), exons,
					droppedRegionLabel.getRegion());
			worker.execute();
		});
		// The button starts disabled; the check at the end of this method sets its real state.
		extractButton.setEnabled(false);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener((e) -> dispose());
		// Close gets Extract's preferred size so the two buttons match.
		closeButton.setPreferredSize(extractButton.getPreferredSize());
		buttonPanel.add(closeButton);

		// Any region change, whether from a drop or from setRegion below, rechecks the button.
		droppedRegionLabel.addPropertyChangeListener("regionLabel.region",
				(e) -> setExtractButtonEnabled());

		// Prefills the drop target with the platform's currently selected region, if there is one.
		IRegion region = SubioPlatform.getInstance().getRegionManager()
				.getSelectedRegion();
		if (region != null)
			droppedRegionLabel.setRegion(region);
		// Must come after extractButton and droppedRegionLabel exist, since the check reads both.
		setExtractButtonEnabled();
	}

	private void updateGenomeLabel(IBiologicalTable genome) {
		if (genome != null) {
			loadedGenomeNameLabel.setText(genome.getName());
			loadedGenomeNameLabel
					.setIcon(UIManager.getIcon("subio.biologicalTableIcon"));
		} else {
			loadedGenomeNameLabel.setText("No Genome is loaded.");
			loadedGenomeNameLabel.setIcon(null);
		}
	}

	protected void setExtractButtonEnabled() {
		// A whitespace-only transcript ID counts as missing. Exon numbers are not checked because
		// they are optional.
		extractButton.setEnabled(droppedRegionLabel.getRegion() != null
				&& !transcriptIdField.getText().isBlank()
				&& SubioPlatform.getInstance().getBiologicalTableManager()
						.getSelectedElement() != null);
	}

	@Override
	public void dispose() {
		// After the window closes, a worker that is still running is cancelled with interruption,
		// and the genome listener is removed from the shared manager.
		super.dispose();
		if (worker != null && !worker.isCancelled() && !worker.isDone())
			worker.cancel(true);
		if (genomeChangeListener != null)
			SubioPlatform.getInstance().getBiologicalTableManager()
					.removePropertyChangeListener("selectedElement", genomeChangeListener);
	}
}
