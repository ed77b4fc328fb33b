/*
 * Background job that reapplies only the controller's filters, without recomputing frequencies. On
 * success it refreshes the population result on the event thread. Cancel and interrupt are only
 * logged. Other failures are logged and rethrown as RuntimeException after the finally block has
 * hidden the mouse interceptor.
 */
package jp.elvera.variationplugins;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

class VariantFilterWorker extends SwingWorker<Void, Void> {

    final VariantAggregationController controller;

    VariantFilterWorker(VariantAggregationController controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    protected Void runInBackground() {
        // Runs off the event thread. The UI is touched only later, in done(), once get() confirms
        // success.
        controller.applyFilters();
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            // Skipped when get() throws, so a cancelled or failed run leaves the previous result
            // on screen.
            controller.updatePopulationResult();
        } catch (CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
        } catch (InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
        } catch (ExecutionException e) {
            var cause = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            throw new RuntimeException(cause);
        } finally {
            FrameworkComponentUtilities.hideMouseInterceptor();
            // Cleared in every case so the controller does not stay locked to a finished worker.
            controller.worker = null;
        }
    }

    @Override
    protected Void doInBackground() {
        return this.runInBackground();
    }
}
