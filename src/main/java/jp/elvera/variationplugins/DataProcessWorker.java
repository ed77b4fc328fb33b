/*
 * Background job that first recomputes the controller's frequencies and then applies its filters.
 * Only when that work completes does it refresh the histograms, on the event thread. Whatever the
 * outcome, done() hides the mouse interceptor and clears controller.worker so that another job can
 * start. Failures other than cancel or interrupt are logged and rethrown as RuntimeException.
 */
package jp.elvera.variationplugins;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

class DataProcessWorker extends SwingWorker<Void, Void> {

    final VariantAggregationController controller;

    DataProcessWorker(VariantAggregationController controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    protected Void runAggregation() {
        // Frequencies are computed before filters are applied, and both run on this background
        // thread.
        controller.computeFrequencies();
        controller.applyFilters();
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            // Reached only when get() returns normally, so a cancelled run leaves the old
            // histograms in place.
            controller.updateHistograms();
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
            controller.worker = null;
        }
    }

    @Override
    protected Void doInBackground() {
        return this.runAggregation();
    }
}
