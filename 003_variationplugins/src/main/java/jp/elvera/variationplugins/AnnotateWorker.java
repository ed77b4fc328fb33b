package jp.elvera.variationplugins;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * Annotates VCF files in the process in the background.
 */
@SuppressWarnings("rawtypes")
class AnnotateWorker extends SwingWorker {
  final VariationFrame owner;

  /**
   * @param owner ancestor {@code VariationFrame }
   */
  AnnotateWorker(final VariationFrame owner) {
    super();

    Objects.requireNonNull(owner);

    this.owner = owner;
  }

  @Override
  protected Object doInBackground() {

    return runInBackground();

  }

  /**
   * Run annotation process.
   */
  protected Void runInBackground() {

    // Activate a message pane to notify variation counting
    owner.showCountingMessage();

    // Annotate VCF files
    owner.annotateVcfFiles();

    return null;
  }

  @Override
  protected void done() {
    try {
      // Rethrow an exception from the background task
      get();

      // Deactivate a message pane for variation counting
      owner.hideCountingMessage();

    } catch (final CancellationException e) {
      PluginLog.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
      // Do nothing
    } catch (final InterruptedException e) {
      PluginLog.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
      // Do nothing
    } catch (final ExecutionException e) {
      final var cause = e.getCause();
      PluginLog.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
      // Unlike the export workers, no dialog is shown; every failure cause is rethrown.
      throw new RuntimeException(cause);
    } finally {
      FrameworkComponentUtilities.hideMouseInterceptor();
      owner.worker = null;
    }
  }
}
