package jp.elvera.variationplugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

/**
 * This class disposes the FASTQ to VCF plugin when its window is closed.
 */
class PluginWindowCloseListener extends WindowAdapter {

  final FastqToVcfPlugin plugin;

  /**
   * Constructs a listener.
   *
   * @param plugin A FastqToVcfPlugin
   */
  PluginWindowCloseListener(FastqToVcfPlugin plugin) {
    this.plugin = Objects.requireNonNull(plugin);
  }

  /**
   * Called after the window has been disposed, including via Escape or the close button.
   */
  @Override
  public void windowClosed(WindowEvent event) {
    plugin.dispose();
  }

}
