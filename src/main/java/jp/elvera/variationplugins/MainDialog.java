package jp.elvera.variationplugins;

import java.awt.Dialog;
import java.util.Objects;

import javax.swing.JDialog;

import jp.elvera.variationplugins.vcfpipeline.FastqToVcfRnaSeqPanel;

/**
 * This class is a dialog owned by another dialog.
 *
 */
class MainDialog extends JDialog {

  final FastqToVcfRnaSeqPanel mainView;
  final FastqToVcfPlugin plugin;

  /**
   * Constructs a dialog.
   *
   * @param plugin A parent
   * @param dialog A dialog
   * @param title A window title
   * @param modal true, if need modal
   * @param mainView A main view
   */
  MainDialog(FastqToVcfPlugin plugin, Dialog dialog, String title, boolean modal, FastqToVcfRnaSeqPanel mainView) {

    super(dialog, title, modal);

    this.mainView = mainView;
    this.plugin = Objects.requireNonNull(plugin);

  }

  /**
   * Interrupt disposing if working.
   *
   */
  @Override
  public void dispose() {

    if (this.mainView.isDisposable()) {
      super.dispose();
    }

  }

}
