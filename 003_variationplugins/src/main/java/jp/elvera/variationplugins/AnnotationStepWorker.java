package jp.elvera.variationplugins;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * Annotates VCF files in the step-by-step process in the background.
 */
@SuppressWarnings("rawtypes")
class AnnotationStepWorker extends SwingWorker {
  /**
   * All annotation work runs in the owner; this worker only moves it off the event thread.
   */
  final VariationFrame owner;

  /**
   * @param owner ancestor {@code VariationFrame }
   */
  AnnotationStepWorker(final VariationFrame owner) {
    super();

    Objects.requireNonNull(owner);

    this.owner = owner;
  }

  @Override
  protected Object doInBackground() {

    return runInBackground();

  }

  /**
   * Run annotation steps.
   */
  protected Void runInBackground() {

    // Annotate VCF files step by step
    owner.annotateVcfFiles();

    return null;
  }

  @Override
  protected void done() {
    try {
      // Rethrow an exception from the background task
      get();

      // Enable widgets
      owner.enableWidgets();

    } catch (final CancellationException e) {
      PluginLog.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
      // Do nothing
    } catch (final InterruptedException e) {
      PluginLog.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
      // Do nothing
    } catch (final ExecutionException e) {
      final var cause = e.getCause();
      PluginLog.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
      // Failures are rethrown on the event thread after finally has cleared the worker and hidden
      // the interceptor.
      throw new RuntimeException(cause);
    } finally {
      FrameworkComponentUtilities.hideMouseInterceptor();
      owner.worker = null;
    }
  }
}
