/*
 * Builds the window where the user picks a directory of VCF files and a reference genome to
 * annotate them with. The genome table is filled from the SnpEff config file while the layout is
 * built, and a keyword can narrow it over both columns. Directory validation runs on Enter, focus
 * loss, Browse and drag-and-drop. Each of these stores the result in isValidInputDirectory and
 * then calls updateAnnotateButton, which enables Annotate only when that flag is true and a genome
 * row is selected. The Annotate action reads the field and the selected row directly when clicked.
 */
package jp.elvera.variationplugins;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import jp.elvera.framework.ui.DefaultTable;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.PlaceholderTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

class AnnotateVcfFrame extends JFrame
{
    /**
     * Package-visible so the worker can pass this jar path to the java command it launches.
     */
    static final Path snpEffJar = VariationPluginsLoader.PLUGIN_DIR.resolve("snpEff.jar");
    private static final Path snpEffConfig = VariationPluginsLoader.PLUGIN_DIR.resolve("snpEff.config");

    private static final String macJavaPath = "../PlugIns/jre/Contents/Home/bin/java";

    private static final String windowsJavaPath = "jre/bin/java.exe";

    JTextField inputDirectoryField;

    DefaultTable genomeTable;

    private JButton annotateButton;

    /**
     * Holds the result of the most recent validateInputDirectory call. It starts false, so
     * Annotate stays disabled until a validation succeeds. Typing alone does not update it; only
     * Enter, focus loss, Browse or a drop does.
     */
    boolean isValidInputDirectory;

    private static final String[] columnNames = { "Genome", "Organism" };

    private final String tutorialUrl;

    /**
     *
     * @param tutorialUrl the tutorial url
     */
    AnnotateVcfFrame(
        final String tutorialUrl
    )
    {
        super("Annotate VCF");

        this.tutorialUrl = tutorialUrl;
        setIconImage(VariationPluginsLoader.ICON.getImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        buildLayout();
    }

    /**
     * Creates User Interface.
     */
    private void buildLayout()
    {
        final JComponent contentPane = (JComponent) getContentPane();

        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        {
            // label
            final JLabel label = new JLabel("The Directory of Input VCF Files", SwingConstants.LEFT);
            contentPane.add(label);
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        {
            final JPanel panel = new JPanel();
            contentPane.add(panel);
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            inputDirectoryField = new JTextField();
            panel.add(inputDirectoryField);
            // Caps the height at the preferred height so the vertical BoxLayout does not stretch
            // the text field, while its width can still grow.
            inputDirectoryField.setMaximumSize(new Dimension(inputDirectoryField.getMaximumSize().width, inputDirectoryField.getPreferredSize().height));
            inputDirectoryField.addActionListener(e ->
            {
                isValidInputDirectory = validateInputDirectory();
                updateAnnotateButton();
            });
            // Validating on focus loss lets a typed path take effect without pressing Enter.
            inputDirectoryField.addFocusListener(new InputDirectoryFocusListener(this));
            inputDirectoryField.setTransferHandler(new DirectoryTransferHandler(this, inputDirectoryField));

            panel.add(new JButton(new BrowseAction(this, inputDirectoryField)));
        }

        contentPane.add(Box.createVerticalStrut(5));

        // label
        {
            final JLabel label = new JLabel("A Database of Reference Genome");
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            contentPane.add(label);
        }
        // filter field
        {
            final JPanel panel = new JPanel();
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            contentPane.add(panel);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            final JTextField filterField = new PlaceholderTextField("Input keyword to filter the list below. e.g. \"human\"");
            panel.add(filterField);

            final JButton searchButton = new JButton(UIManager.getIcon("subio.findIcon"));
            searchButton.setDisabledIcon(UIManager.getIcon("subio.findDisabledIcon"));
            panel.add(searchButton);
            searchButton.setToolTipText("Search");
            searchButton.setBorderPainted(false);
            searchButton.setFocusable(false);

            final ActionListener searchListener = (e) ->
            {
                final String text = filterField.getText();
                // The cast only succeeds if the table's row sorter is a TableRowSorter.
                final TableRowSorter<TableModel> rowSorter = (TableRowSorter<TableModel>) genomeTable.getRowSorter();
                if (StringUtils.isNotBlank(text))
                {
                    // search ignoring case-sensitive
                    rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), 0, 1));
                }
                else
                {
                    // An empty or whitespace-only keyword removes the filter, so every row is
                    // shown again.
                    rowSorter.setRowFilter(null);
                }
            };
            filterField.addActionListener(searchListener);
            searchButton.addActionListener(searchListener);
        }

        // table
        {
            genomeTable = new GenomeTable(this);
            genomeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // SINGLE_SELECTION means at most one genome is ever passed on. Every selection change
            // re-evaluates whether Annotate can be enabled.
            genomeTable.getSelectionModel().addListSelectionListener((e) -> updateAnnotateButton());
            final JScrollPane scrollPane = new JScrollPane(genomeTable);
            scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

            contentPane.add(scrollPane);
            final JViewport viewPort = scrollPane.getViewport();
            viewPort.setOpaque(true);
            viewPort.setBackground(Color.WHITE);
        }

        contentPane.add(Box.createVerticalStrut(10));

        {
            final JPanel buttonPane = new JPanel();
            buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);

            contentPane.add(buttonPane);
            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
            // The tutorial link is added only for a non-null, non-empty URL; otherwise the glue
            // pushes the buttons to the right edge.
            if (StringUtils.isNotEmpty(tutorialUrl))
            {
                buttonPane.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialUrl));
            }
            buttonPane.add(Box.createHorizontalGlue());

            annotateButton = new JButton(new AnnotateAction(this));
            buttonPane.add(annotateButton);
            if (SystemUtils.IS_OS_WINDOWS)
            {
                buttonPane.add(Box.createHorizontalStrut(5));
            }

            final JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener((e) -> AnnotateVcfFrame.this.dispose());

            buttonPane.add(cancelButton);
            buttonPane.add(Box.createHorizontalStrut(5));
        }

        // This must run after genomeTable and annotateButton exist, because loadGenomeList
        // replaces the table's model and updateAnnotateButton dereferences annotateButton.
        loadGenomeList();

        updateAnnotateButton();
    }

    /**
     * Enables / disables "Annotate" button.
     */
    final void updateAnnotateButton()
    {
        // Both conditions must hold. For example, a valid directory with no genome row selected
        // leaves the button disabled.
        annotateButton.setEnabled(isValidInputDirectory && (genomeTable.getSelectedRows().length > 0));
    }

    /**
     * Validates the input directory.
     *
     * @return true if the condition is met, false otherwise.
     */
    final boolean validateInputDirectory()
    {
        final String path = inputDirectoryField.getText();
        // A blank path returns false without any dialog, so clearing the field just disables
        // Annotate.
        if (StringUtils.isBlank(path))
        {
            return false;
        }

        final File inputDir = new File(path);
        if (!inputDir.exists())
        {
            JOptionPane.showMessageDialog(this, String.format("%s does not exist.", inputDir.getAbsolutePath()), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Only the top level of the directory is scanned, and files rejected by VcfFileFilter do
        // not count. If the path exists but is a regular file, listFiles returns null, so the user
        // sees the "No VCF file" warning rather than a directory error.
        final File[] vcfFiles = inputDir.listFiles(new VcfFileFilter());
        if ((vcfFiles == null) || (vcfFiles.length == 0))
        {
            JOptionPane.showMessageDialog(this, "No VCF file in " + path, getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        for (final File vcfFile : vcfFiles)
        {
            if (vcfFile == null)
            {
                return false;
            }
            if (!vcfFile.canRead())
            {
                JOptionPane.showMessageDialog(this, String.format("%s is not readable.", vcfFile.getAbsolutePath()), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }

    /**
     * Loads the list of genomes from the SnpEff configuration file.
     */
    private void loadGenomeList()
    {
        try (BufferedReader reader = Files.newBufferedReader(snpEffConfig))
        {
            // Keeps lines that are not comments, do not start with "test" and contain ".genome ",
            // then sorts them by their whole text. Each line has every ".genome" removed and is
            // split at the first colon into at most two trimmed parts. For example, "abc.genome :
            // Some organism" becomes ["abc", "Some organism"].
            final String[][] names = reader
                    .lines()
                    .filter(line -> !StringUtils.startsWith(line, "#"))
                    .filter(line -> !StringUtils.startsWith(line, "test"))
                    .filter(line -> StringUtils.contains(line, ".genome "))
                    .sorted()
                    .map(line ->
                    {
                        final String lineStripped = StringUtils.replace(line, ".genome", "");
                        return StringUtils.stripAll(StringUtils.split(lineStripped, ":", 2));
                    })
                    .toArray(String[][]::new);
            // The parsed rows replace the table's model, giving the Genome and Organism columns
            // the filter searches.
            genomeTable.setModel(new DefaultTableModel(names, columnNames));
        }
        catch (IOException e)
        {
            // If the config file cannot be read, the table is left unfilled and the failure is
            // logged and shown, but the window still opens.
            VariationFilterPlugin.logger.log(Level.WARNING, "Failed to read " + snpEffConfig + " file.", e);
            JOptionPane.showMessageDialog(AnnotateVcfFrame.this, "Failed to read " + snpEffConfig + " file.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
    }
}
