/*
 * Builds the window that aggregates variants in annotated VCF files per exon of one target
 * transcript. The user picks a directory, whose files fill the group lists through the inherited
 * directory handling, moves files between the control and case groups, and types a target ID.
 * AggregateAction then runs AggregateWorker, which stores the matched entry and the per-file,
 * per-exon variant-type sets in this frame's package-visible fields and fills the variation
 * filter. Export uses the filter selection. Listeners on the lists, the target field, the filter
 * and the platform's selected genome recompute the aggregate and export buttons, and dispose
 * removes the genome listener.
 */
package jp.elvera.variationplugins;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.model.IBiologicalEntry;
import jp.elvera.framework.model.IBiologicalTable;
import jp.elvera.framework.model.IBiologicalTableManager;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.PlaceholderTextField;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

class AggregateVariantsFrame extends AbstractVcfSelectionFrame {

  /**
   * Shows the referenceGenome value from the directory's annotate_summary.properties, or the
   * reason it could not be read.
   */
  private JLabel referenceGenomeNameLabel;
  /**
   * Shows the name of the platform's currently selected genome; genomeChangeListener keeps it
   * current.
   */
  JLabel loadedGenomeNameLabel;
  /**
   * Target transcript ID; it must be non-empty for either action button to enable, and
   * AggregateWorker matches it against genome entry names ignoring case.
   */
  PlaceholderTextField targetIDField;
  /**
   * Kept so that dispose can unregister it from the platform-wide table manager.
   */
  private PropertyChangeListener genomeChangeListener;
  /**
   * Filled by AggregateWorker: for each VCF file, a map from 1-based exon number to one set of
   * variant types per variant line that fell in that exon and carried typed EFF annotations. Every
   * aggregated file has an entry, which may be an empty map.
   */
  Map<File, Map<Integer, List<Set<String>>>> fileExonNumberVariantTypesMap;
  /**
   * The genome entry whose name matched the target ID in the last aggregation run.
   */
  IBiologicalEntry biologicalEntry;
  private JButton exportButton;
  /**
   * Variation filter whose choices AggregateWorker.done replaces with the sorted union of all
   * variant types found; its selection drives export enabling.
   */
  VariantTypesPanel aggregateVariantSelectionPanel;
  /**
   * Optional; a null or empty value leaves the tutorial link out of the button row.
   */
  private final String tutorialUrl;

  public AggregateVariantsFrame(String tutorialUrl) {
    super("Aggregate Variants per Exon");
    this.tutorialUrl = tutorialUrl;
    buildLayout();
  }

  private void buildLayout() {
    final var contentPane = (JComponent) getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // Vertical stack; each child sets LEFT_ALIGNMENT, so BoxLayout lines them all up on the left
    // edge instead of offsetting mixed alignments.
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

    //directory name text field
    final var directoryLabel = new JLabel("The Directory of Annotated VCF Files", SwingConstants.LEFT);
    contentPane.add(directoryLabel);
    directoryLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    final var directoryPanel = new JPanel();
    contentPane.add(directoryPanel);
    directoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    directoryPanel.setLayout(new BoxLayout(directoryPanel, BoxLayout.X_AXIS));

    directoryField = new JTextField();
    directoryPanel.add(directoryField);
    // Directory edits take effect both when the field loses focus and when Enter is pressed; each
    // calls setDirectoryFilesToCaseGroup.
    directoryField.addFocusListener(new DirectoryFocusListener(this));
    directoryField.addActionListener(event -> setDirectoryFilesToCaseGroup());
    // Dropping a directory onto the field is handled by DirectoryDropHandler.
    directoryField.setTransferHandler(new DirectoryDropHandler(this, directoryField));
    // Caps the maximum height at the preferred height so the vertical BoxLayout does not stretch
    // the field into a tall box.
    directoryField.setMaximumSize(new Dimension(directoryField.getMaximumSize().width, directoryField.getPreferredSize().height));

    directoryPanel.add(new JButton(new BrowseVcfDirectoryAction(this, directoryField)));
    contentPane.add(Box.createVerticalStrut(3));

    //The list panel of samples
    final var listPanel = new JPanel();
    contentPane.add(listPanel);
    listPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    final var gridBagLayout = new GridBagLayout();
    listPanel.setLayout(gridBagLayout);

    final var controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout());
    // An unbounded maximum size lets each group panel take all the space its grid cell offers.
    controlPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    controlPanel.add(new JLabel("Control Group"), BorderLayout.NORTH);
    // Both lists use FileListModel, so the actions can cast the model and read its elements as a
    // File array.
    controlGroupList = new JList<File>(new FileListModel());
    controlGroupList.setCellRenderer(new FileNameCellRenderer());
    controlPanel.add(new JScrollPane(controlGroupList));

    final var casePanel = new JPanel();
    casePanel.setLayout(new BorderLayout());
    casePanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    casePanel.add(new JLabel("Case Group"), BorderLayout.NORTH);
    caseGroupList = new JList<File>(new FileListModel());
    caseGroupList.setCellRenderer(new FileNameCellRenderer());
    casePanel.add(new JScrollPane(caseGroupList));

    final var buttonPanel = new JPanel();
    // Adds horizontal padding around the arrow buttons on Windows only.
    if (SystemUtils.IS_OS_WINDOWS)
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    buttonPanel.add(Box.createVerticalGlue());
    // Moves the selected control files to the case list; the button starts disabled until a
    // control row is selected.
    final var forwardButton = new JButton(new MoveFilesAction(
        this, ">", controlGroupList, caseGroupList));
    forwardButton.setEnabled(false);
    buttonPanel.add(forwardButton);
    buttonPanel.add(Box.createVerticalStrut(10));
    final var backButton = new JButton(new MoveFilesAction(
        this, "<", caseGroupList, controlGroupList));
    backButton.setEnabled(false);
    buttonPanel.add(backButton);
    buttonPanel.add(Box.createVerticalGlue());
    // Pins the width to the preferred width and leaves the height free, so the arrow column never
    // widens.
    buttonPanel.setMaximumSize(new Dimension(buttonPanel.getPreferredSize().width, buttonPanel.getMaximumSize().height));

    listPanel.add(controlPanel);
    listPanel.add(buttonPanel);
    listPanel.add(casePanel);

    // One constraints object is reused for all three cells; setConstraints stores a copy, so later
    // changes do not alter cells that are already set.
    var constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    // The control and case columns both get weightx 1 and split any extra width equally; weighty 1
    // with BOTH fill lets the lists grow with the window.
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(controlPanel, constraints);

    constraints.gridx = 1;
    constraints.gridy = 0;
    // Weight 0 keeps the arrow column at its own width; fill and weighty carry over from the first
    // cell.
    constraints.weightx = 0;
    gridBagLayout.setConstraints(buttonPanel, constraints);

    constraints.gridx = 2;
    constraints.gridy = 0;
    constraints.weightx = 1;
    gridBagLayout.setConstraints(casePanel, constraints);

    // Each arrow button is enabled only while its source list has a selection; getSelectedIndex
    // returns -1 when nothing is selected.
    controlGroupList.addListSelectionListener(event ->
        forwardButton.setEnabled(controlGroupList.getSelectedIndex() >= 0));
    caseGroupList.addListSelectionListener(event ->
        backButton.setEnabled(caseGroupList.getSelectedIndex() >= 0));

    contentPane.add(Box.createVerticalStrut(10));
    final var genomePanel = new JPanel();
    contentPane.add(genomePanel);
    genomePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    final var genomePanelLayout = new GroupLayout(genomePanel);
    genomePanel.setLayout(genomePanelLayout);
    genomePanelLayout.setAutoCreateGaps(true);
    genomePanelLayout.setAutoCreateContainerGaps(true);
    var referenceGenomeLabel = new JLabel("Reference Genome");
    referenceGenomeNameLabel = new JLabel("");
    var loadedGenomeLabel = new JLabel("Loaded Genome");
    loadedGenomeNameLabel = new JLabel("");
    final var genomeModel = SubioPlatform.getInstance().getBiologicalTableManager();
    // Shows the genome already selected when the window opens, because the listener only reports
    // later changes.
    showLoadedGenome((IBiologicalTable) genomeModel.getSelectedElement());
    // Registered on the platform's table manager, which outlives this frame; a new genome
    // selection refreshes the label and the aggregate button.
    genomeChangeListener = evt -> {
      showLoadedGenome((IBiologicalTable) ((IBiologicalTableManager) evt.getSource()).getSelectedElement());
      setAggregateButtonEnabled();
    };
    genomeModel.addPropertyChangeListener(
        "selectedElement", genomeChangeListener);
    var targetIdLabel = new JLabel("Target ID");
    targetIDField = new PlaceholderTextField("Input Transcript ID, RefSeq ID or ENST ID and so on.");
    // Re-evaluates the aggregate button on every key release in the target field.
    targetIDField.addKeyListener(new TargetIdKeyListener(this));

    // Two columns: the captions aligned right, then the values indented 15 pixels, or 10 for the
    // text field.
    final var horizontalGroup = genomePanelLayout.createSequentialGroup();
    horizontalGroup.addGroup(genomePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
        .addComponent(referenceGenomeLabel)
        .addComponent(loadedGenomeLabel)
        .addComponent(targetIdLabel));
    horizontalGroup.addGroup(genomePanelLayout.createParallelGroup()
        .addGroup(genomePanelLayout.createSequentialGroup()
            .addGap(15)
            .addComponent(referenceGenomeNameLabel))
        .addGroup(genomePanelLayout.createSequentialGroup()
            .addGap(15)
            .addComponent(loadedGenomeNameLabel))
        .addGroup(genomePanelLayout.createSequentialGroup()
            .addGap(10)
            .addComponent(targetIDField)));
    genomePanelLayout.setHorizontalGroup(horizontalGroup);
    // Three rows, each aligning caption and value on the text baseline.
    final var verticalGroup = genomePanelLayout.createSequentialGroup();
    verticalGroup.addGroup(genomePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(referenceGenomeLabel)
        .addComponent(referenceGenomeNameLabel));
    verticalGroup.addGroup(genomePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(loadedGenomeLabel)
        .addComponent(loadedGenomeNameLabel));
    verticalGroup.addGroup(genomePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(targetIdLabel)
        .addComponent(targetIDField));
    genomePanelLayout.setVerticalGroup(verticalGroup);

    final var aggregatePanel = new JPanel();
    contentPane.add(aggregatePanel);
    aggregatePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    aggregatePanel.setLayout(new BoxLayout(aggregatePanel, BoxLayout.X_AXIS));
    aggregatePanel.add(Box.createHorizontalGlue());
    // Disabled until setAggregateButtonEnabled finds files, a loaded genome and a target ID.
    aggregateButton = new JButton(new AggregateAction(this));
    aggregateButton.setEnabled(false);
    aggregatePanel.add(aggregateButton);

    final var variationFilterPanel = new JPanel();
    variationFilterPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(5, 0, 5, 0),
        BorderFactory.createTitledBorder("Variation Filter")));
    contentPane.add(variationFilterPanel);
    variationFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    variationFilterPanel.setLayout(new BorderLayout());
    aggregateVariantSelectionPanel = new VariantTypesPanel();
    variationFilterPanel.add(aggregateVariantSelectionPanel);
    // Changing the filter selection re-evaluates the export button.
    aggregateVariantSelectionPanel.addChangeListener(evt -> setExportButtonEnabled());

    //Buttons
    final var buttonsBoxPanel = new JPanel();
    contentPane.add(buttonsBoxPanel);
    buttonsBoxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    buttonsBoxPanel.setLayout(new BoxLayout(buttonsBoxPanel, BoxLayout.X_AXIS));

    if (StringUtils.isNotEmpty(tutorialUrl))
      buttonsBoxPanel.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialUrl));

    buttonsBoxPanel.add(Box.createHorizontalGlue());
    // Export starts disabled; besides the aggregate conditions, it needs at least one selected
    // variant type.
    exportButton = new JButton(new ExportTableAction(this));
    exportButton.setEnabled(false);
    buttonsBoxPanel.add(exportButton);

    if (SystemUtils.IS_OS_WINDOWS) buttonsBoxPanel.add(Box.createHorizontalStrut(5));
    final JButton cancelButton = new JButton("Cancel");
    buttonsBoxPanel.add(cancelButton);
    // Cancel only closes the window; dispose also detaches the genome listener.
    cancelButton.addActionListener(evt -> dispose());

    // Any addition, removal or change in either list model re-evaluates the export button.
    final var exportButtonUpdater = new ExportButtonUpdater(this);
    final var controlGroupListModel = controlGroupList.getModel();
    final var caseGroupListModel = caseGroupList.getModel();
    controlGroupListModel.addListDataListener(exportButtonUpdater);
    caseGroupListModel.addListDataListener(exportButtonUpdater);
  }

  /**
   * Displays the name of loaded genome.
   *
   * @param table the table of loaded genome, null means no table is loaded.
   */
  private void showLoadedGenome(IBiologicalTable table) {
    // The icon comes from the UIManager key subio.biologicalTableIcon and is cleared when no
    // genome is loaded.
    if (table != null) {
      loadedGenomeNameLabel.setText(table.getName());
      loadedGenomeNameLabel.setIcon(UIManager.getIcon("subio.biologicalTableIcon"));
    } else {
      loadedGenomeNameLabel.setText("No Genome is loaded.");
      loadedGenomeNameLabel.setIcon(null);
    }
  }

  @Override
  protected void setDirectoryFilesToCaseGroup() {
    // Runs the inherited directory handling first, then reads the reference genome name from the
    // directory's annotate_summary.properties.
    super.setDirectoryFilesToCaseGroup();
    // The path is built from the raw field text, e.g. /data/vcf gives
    // /data/vcf/annotate_summary.properties.
    var annotateSummaryFile = Paths.get(directoryField.getText(), "annotate_summary.properties");
    if (Files.exists(annotateSummaryFile)) {
      FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new Configurations()
          .propertiesBuilder(annotateSummaryFile.toString());
      try {
        PropertiesConfiguration config = builder.getConfiguration();
        // A missing referenceGenome key makes getString return null, which leaves the label blank.
        referenceGenomeNameLabel.setText(config.getString("referenceGenome"));
      } catch (ConfigurationException e) {
        // A read or parse failure is reported in the label instead of a dialog.
        referenceGenomeNameLabel.setText("annotate_summary.properties is not readable.");
      }
    } else {
      referenceGenomeNameLabel.setText("annotate_summary.properties does not exist.");
    }
    // Refreshed here because changing the directory can change the list contents.
    setAggregateButtonEnabled();
  }

  @Override
  protected void setAggregateButtonEnabled() {
    var controlGroupListModel = controlGroupList.getModel();
    var caseGroupListModel = caseGroupList.getModel();

    // Enabled only when at least one group holds a file, the platform has a selected genome and
    // the target field is non-empty; e.g. two control files, no case files, a loaded genome and
    // NM_000546 enable it.
    aggregateButton.setEnabled((controlGroupListModel.getSize() > 0 || caseGroupListModel.getSize() > 0) &&
        SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement() != null && !targetIDField.getText().isEmpty());
  }

  protected void setExportButtonEnabled() {
    var controlGroupListModel = controlGroupList.getModel();
    var caseGroupListModel = caseGroupList.getModel();
    var selectedVariants = aggregateVariantSelectionPanel.getSelectedVariantTypes();

    // The same conditions as the aggregate button, plus at least one variant type selected in the
    // filter.
    exportButton.setEnabled((controlGroupListModel.getSize() > 0 || caseGroupListModel.getSize() > 0) &&
        selectedVariants.size() > 0 &&
        SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement() != null && !targetIDField.getText().isEmpty());
  }

  @Override
  public void dispose() {
    super.dispose();
    // Removing the listener stops the long-lived table manager from updating this closed window
    // and from keeping it reachable.
    if (genomeChangeListener != null) {
      SubioPlatform.getInstance().getBiologicalTableManager()
          .removePropertyChangeListener("selectedElement", genomeChangeListener);
    }
  }
}
