package jp.elvera.variationplugins;

import java.awt.Frame;
import java.util.Objects;

import javax.swing.JDialog;

import jp.elvera.variationplugins.vcfpipeline.FastqToVcfRnaSeqPanel;

/**
 * This class is a dialog owned by a frame.
 *
 */
class MainFrameDialog extends JDialog {

  final FastqToVcfRnaSeqPanel mainView;
  final FastqToVcfPlugin plugin;

  /**
   * Constructs a dialog.
   *
   * @param plugin A parent
   * @param frame A frame
   * @param title A window title
   * @param modal true, if need modal
   * @param mainView A main view
   */
  MainFrameDialog(FastqToVcfPlugin plugin, Frame frame, String title, boolean modal, FastqToVcfRnaSeqPanel mainView) {

    super(frame, title, modal);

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
