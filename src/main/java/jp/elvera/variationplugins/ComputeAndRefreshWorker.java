/*
 * Recomputes the controller's frequencies and filters on a worker thread, then redraws the
 * histograms on the event thread. A cancel or interrupt is logged and skips the redraw; any other
 * failure is logged and rethrown.
 */
package jp.elvera.variationplugins;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * Runs the preparation steps and then the computation in the background, and calls updateHistograms
 * only if both succeed.
 */
class ComputeAndRefreshWorker extends SwingWorker<Void, Void> {
    final VariantAggregationController controller;
    
    ComputeAndRefreshWorker(VariantAggregationController controller) {
        super();
        this.controller = controller;
    }
    
    @Override
    protected Void doInBackground() {
        return runSteps();
    }
    
    /**
     * The order matters: applyFilters runs after computeFrequencies has finished on the same thread.
     */
    protected Void runSteps() {
        controller.computeFrequencies();
        controller.applyFilters();
        return null;
    }
    
    @Override
    protected void done() {
        try {
            get();
            controller.updateHistograms();
        } catch (CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
        } catch (InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
        } catch (ExecutionException e) {
            Throwable realException = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", realException);
            // Thrown on the event thread with the real cause, after finally has run.
            throw new RuntimeException(realException);
        } finally {
            // Runs on every outcome, so the mouse interceptor is hidden and controller.worker is
            // cleared even when the exception propagates.
            FrameworkComponentUtilities.hideMouseInterceptor();
            controller.worker = null;
        }
    }
    
}
