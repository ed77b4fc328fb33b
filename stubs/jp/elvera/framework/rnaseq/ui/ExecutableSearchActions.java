// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.FlowLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import jp.elvera.framework.rnaseq.PathUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the "Search" button that finds a program for a path field.
 */
public final class ExecutableSearchActions {
    private ExecutableSearchActions() {
    }

    /**
     * Creates a panel of a "Search" button and {@code browseButton}. The search looks for
     * {@code executableName} on the search path, then beside the file named by {@code hintPath},
     * and puts the first one found into {@code field}.
     *
     * @param field          the field of the path.
     * @param executableName the name of the program.
     * @param browseButton   the button that chooses the file by hand.
     * @param hintPath       the path of a file beside which the program may sit.
     * @return the panel.
     */
    public static JPanel create(JTextComponent field, String executableName, JButton browseButton, Supplier<String> hintPath) {
        var searchButton = new JButton("Search");
        searchButton.addActionListener(e -> {
            var found = PathUtils.which(executableName).or(() -> besideHint(executableName, hintPath.get()));
            if (found.isPresent()) {
                field.setText(found.get().toString());
                field.setCaretPosition(0);
            }
            else {
                JOptionPane.showMessageDialog(field, String.format("%s was not found.", executableName), null, JOptionPane.WARNING_MESSAGE);
            }
        });
        var panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        panel.add(searchButton);
        panel.add(browseButton);
        return panel;
    }

    private static Optional<Path> besideHint(String executableName, String hint) {
        if (StringUtils.isBlank(hint)) {
            return Optional.empty();
        }
        var parent = Path.of(PathUtils.unquoteExecutablePath(hint.strip())).getParent();
        return Optional.ofNullable(parent)
            .map(directory -> directory.resolve(executableName))
            .filter(path -> Files.isRegularFile(path) && Files.isExecutable(path));
    }
}
