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
 * This plugin detects SNPs and indels from the RNA-Seq FASTQ files.
 *
 */
public class FastqToVcfPlugin implements IActionPlugin {

  /**
   * Configuration passed to every preference created by getPreference().
   */
  private final PluginConfigWrapper config;
  private JDialog dialog;

  /**
   * Constructs an object.
   *
   */
  public FastqToVcfPlugin(PluginConfigWrapper config) {
    this.config = config;
  }

  @Override
  public String getDescription() {
    return "Detecting SNPs and indels from the RNA-Seq FASTQ files.";
  }

  @Override
  public String getTutorialUrl() {
    return "https://www.subioplatform.com/info_technical/360/how-to-use-the-fastq-to-vcf-rna-seq-tool";
  }

  /**
   * Execute the plugin function.
   *
   */
  @Override
  public void execute(Object parentComponent) {

    JFrame frame = SubioPlatform.getInstance().getMainFrame();

    // On Windows the pipeline needs WSL; the check runs again after the introduction dialog, and
    // the plugin stops if WSL is still missing.
    if (SystemUtils.IS_OS_WINDOWS) {

      if (!WslUtils.isWslInstalled()) {

        JOptionPane.showMessageDialog(frame, WslUtils.createWslIntroductionMessage(), TITLE, JOptionPane.WARNING_MESSAGE);

        if (!WslUtils.isWslInstalled()) {
          return;
        }

      }

    }

    // A new preference object is created on each call, so its state is read fresh from the
    // configuration.
    FastqToVcfRnaSeqPreference preference = (FastqToVcfRnaSeqPreference) getPreference();

    // The dialog opens only once the preference is complete; cancelling or leaving it incomplete
    // aborts.
    if (!preference.isComplete()) {

      preference.showDialog(frame);

      if (!preference.isComplete()) {
        return;
      }

    }

    showDialog(frame);

  }

  @Override
  public void dispose() {

    // Safe to call repeatedly; the dialog reference is cleared after disposal.
    if (dialog != null) {
      dialog.dispose();
      dialog = null;
    }

  }

  @Override
  public Component getComponent() {
    return new FastqToVcfRnaSeqPanel((FastqToVcfRnaSeqPreference) getPreference());
  }

  @Override
  public String getLabel() {
    return TITLE;
  }

  @Override
  public Icon getLabelIcon() {
    return VariationPluginsLoader.labelIcon;
  }

  @Override
  public IPreference getPreference() {
    return new FastqToVcfRnaSeqPreference(config, getTutorialUrl());
  }

  @Override
  public String getID() {
    return getClass().getName();
  }

  /**
   * Shows the plugin dialog.
   *
   * @param parent A parent
   */
  private void showDialog(Window parent) {

    // getComponent() builds a new panel with a fresh preference each time.
    FastqToVcfRnaSeqPanel panel = (FastqToVcfRnaSeqPanel) getComponent();

    // The owner is assumed to be a Frame or a Dialog; any other Window type fails the cast.
    if (parent instanceof Frame) {
      dialog = new MainFrameDialog(this, (Frame) parent, TITLE, false, panel);
    } else {
      dialog = new MainDialog(this, (Dialog) parent, TITLE, false, panel);
    }

    FrameworkComponentUtilities.makeClosableWithEscapeKey(dialog);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.getContentPane().add(panel, BorderLayout.CENTER);
    dialog.setSize(820, 615);
    dialog.setLocationRelativeTo(parent);
    // Closing the window disposes the plugin, which releases the dialog reference.
    dialog.addWindowListener(new PluginWindowCloseListener(this));
    dialog.setVisible(true);

  }

  public static final String TITLE = "FASTQ to VCF (RNA-Seq)";

}
