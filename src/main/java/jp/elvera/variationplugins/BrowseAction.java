/*
 * Lets the user choose a directory and writes its path into the given text field. When that field
 * is the frame's input field, it revalidates the directory; in every case it then refreshes the
 * Annotate button.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import jp.elvera.framework.ui.AdvancedFileChooser;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

class BrowseAction extends AbstractAction
{
    private final JTextField textField;

    final AnnotateVcfFrame frame;

    /**
     * Constructor.
     *
     * @param frame the frame
     * @param textField the {@link JTextField} this action controls
     */
    BrowseAction(
        final AnnotateVcfFrame frame,
        final JTextField textField
    )
    {
        super("Browse" + FrameworkComponentUtilities.ELLIPSIS);

        this.frame = frame;
        this.textField = textField;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final AdvancedFileChooser chooser = new AdvancedFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling the chooser leaves the field text, the validation flag and the button
        // unchanged.
        final int result = chooser.showOpenDialog(frame);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            textField.setText(chooser.getSelectedFile().getPath());

            // Only the frame's input field is validated. For any other field, just the button
            // state is refreshed.
            if (textField.equals(frame.inputDirectoryField))
            {
                frame.isValidInputDirectory = frame.validateInputDirectory();
            }

            frame.updateAnnotateButton();
        }
    }
}
