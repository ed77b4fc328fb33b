/*
 * Plugin entry that opens a non-modal dialog for detecting SNPs and indels from RNA-Seq FASTQ
 * files. execute checks its prerequisites in order, WSL on Windows and then a complete preference,
 * giving the user one chance to fix each before giving up. Only after both pass does it build the
 * dialog. The dialog reference is kept so dispose can close it. getPreference and getComponent
 * build new objects on each call, so they share settings only through the plugin configuration
 * wrapper.
 */
package jp.elvera.variationplugins;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.preference.IPreference;
import jp.elvera.framework.rnaseq.WslUtils;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.plugins.common.PluginConfigWrapper;
import jp.elvera.variationplugins.vcfpipeline.FastqToVcfRnaSeqPanel;
import jp.elvera.variationplugins.vcfpipeline.rnaseq.FastqToVcfRnaSeqPreference;

import org.apache.commons.lang3.SystemUtils;

/**
 * Action plugin that detects SNPs and indels from RNA-Seq FASTQ files.
 */
public class FastqToVcfPlugin implements IActionPlugin
{
    /**
     * The plugin label, also used as the dialog title.
     */
    public static final String TITLE = "FASTQ to VCF (RNA-Seq)";

    private final PluginConfigWrapper pluginConfig;

    private JDialog dialog;

    /**
     * Constructor.
     */
    public FastqToVcfPlugin(
        final PluginConfigWrapper pluginConfig
    )
    {
        this.pluginConfig = pluginConfig;
    }

    @Override
    public String getDescription()
    {
        return "Detecting SNPs and indels from the RNA-Seq FASTQ files.";
    }

    @Override
    public String getTutorialUrl()
    {
        return "https://www.subioplatform.com/info_technical/360/how-to-use-the-fastq-to-vcf-rna-seq-tool";
    }

    @Override
    public void execute(
        final Object data
    )
    {
        final JFrame mainFrame = SubioPlatform.getInstance().getMainFrame();

        // On Windows without WSL, an introduction message is shown and installation is checked
        // again once after it closes. If WSL is still missing, nothing opens.
        if (SystemUtils.IS_OS_WINDOWS && !WslUtils.isWslInstalled())
        {
            JOptionPane.showMessageDialog(mainFrame, WslUtils.createWslIntroductionMessage(), TITLE, JOptionPane.WARNING_MESSAGE);
            if (!WslUtils.isWslInstalled())
            {
                return;
            }
        }

        final FastqToVcfRnaSeqPreference preference = (FastqToVcfRnaSeqPreference) getPreference();
        // The preference dialog is offered once. If the preference is still incomplete afterwards,
        // the tool does not open.
        if (!preference.isComplete())
        {
            preference.showDialog(mainFrame);
            if (!preference.isComplete())
            {
                return;
            }
        }

        showDialog(mainFrame);
    }

    @Override
    public void dispose()
    {
        if (dialog != null)
        {
            dialog.dispose();
            dialog = null;
        }
    }

    @Override
    public Component getComponent()
    {
        // Each call creates a new panel and preference. showDialog casts the result, so it must
        // stay a FastqToVcfRnaSeqPanel.
        return new FastqToVcfRnaSeqPanel((FastqToVcfRnaSeqPreference) getPreference());
    }

    @Override
    public String getLabel()
    {
        return TITLE;
    }

    @Override
    public Icon getLabelIcon()
    {
        return VariationPluginsLoader.ICON;
    }

    @Override
    public IPreference getPreference()
    {
        return new FastqToVcfRnaSeqPreference(pluginConfig, getTutorialUrl());
    }

    @Override
    public String getID()
    {
        // The fully qualified class name serves as the plugin's identifier, so renaming or moving
        // the class changes it.
        return this.getClass().getName();
    }

    /**
     * Show window of {@link FastqToVcfRnaSeqPanel}.
     *
     * @param owner the parent window
     */
    private void showDialog(
        final Window owner
    )
    {
        final FastqToVcfRnaSeqPanel panel = (FastqToVcfRnaSeqPanel) getComponent();

        // Picks the dialog subclass that matches the owner's type. An owner that is not a Frame
        // must be a Dialog for the cast to succeed.
        if (owner instanceof Frame)
        {
            this.dialog = new FrameViewDialog(this, (Frame) owner, TITLE, false, panel);
        }
        else
        {
            this.dialog = new DialogViewDialog(this, (Dialog) owner, TITLE, false, panel);
        }

        FrameworkComponentUtilities.makeClosableWithEscapeKey(dialog);

        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.setSize(820, 615);
        dialog.setLocationRelativeTo(owner);
        dialog.addWindowListener(new OwnerWindowCloseListener(this));

        dialog.setVisible(true);
    }
}
