// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The fastp options area with named presets: choose one to load it, save the current options
 * under a name, or delete the chosen one. The presets are written by {@link #savePresets()}.
 */
public class FastpOptionsPanel extends JPanel {
    private final FastpPresetStore store;
    private final Map<String, String> presets;
    private final JComboBox<String> presetBox = new JComboBox<>();

    /**
     * Constructs a panel.
     *
     * @param optionsArea the area of the options.
     * @param store       the store of the presets.
     */
    public FastpOptionsPanel(JTextArea optionsArea, FastpPresetStore store) {
        super(new BorderLayout(0, 3));
        this.store = store;
        this.presets = store.load();
        presets.keySet().forEach(presetBox::addItem);
        presetBox.setSelectedItem(null);
        presetBox.addActionListener(e -> {
            if (presetBox.getSelectedItem() != null) {
                optionsArea.setText(presets.get(presetBox.getSelectedItem().toString()));
                optionsArea.setCaretPosition(0);
            }
        });
        var saveButton = new JButton("Save as Preset\u2026");
        saveButton.addActionListener(e -> {
            var name = JOptionPane.showInputDialog(this, "Preset name:", presetBox.getSelectedItem());
            if (name != null && !name.isBlank()) {
                if (presets.put(name.strip(), optionsArea.getText()) == null) {
                    presetBox.addItem(name.strip());
                }
                presetBox.setSelectedItem(name.strip());
            }
        });
        var deleteButton = new JButton("Delete Preset");
        deleteButton.addActionListener(e -> {
            var selected = presetBox.getSelectedItem();
            if (selected != null) {
                presets.remove(selected.toString());
                presetBox.removeItem(selected);
                presetBox.setSelectedItem(null);
            }
        });
        var presetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        presetPanel.add(presetBox);
        presetPanel.add(saveButton);
        presetPanel.add(deleteButton);
        optionsArea.setLineWrap(true);
        add(new JScrollPane(optionsArea), BorderLayout.CENTER);
        add(presetPanel, BorderLayout.SOUTH);
    }

    /**
     * Writes the presets to the store.
     */
    public void savePresets() {
        store.save(presets);
    }
}
