/*
 * Re-runs only the controller's filters in the background, then refreshes the population result on
 * the event thread. Frequencies and histograms are left untouched, unlike in
 * ComputeAndRefreshWorker.
 */
package jp.elvera.variationplugins;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

class ComputeWorker extends SwingWorker<Void, Void> {
    final VariantAggregationController controller;
    
    ComputeWorker(VariantAggregationController controller) {
        super();
        this.controller = controller;
    }
    
    @Override
    protected Void doInBackground() {
        return applyFilters();
    }
    
    protected Void applyFilters() {
        controller.applyFilters();
        return null;
    }
    
    @Override
    protected void done() {
        try {
            get();
            // Reached only when applyFilters returned normally. A cancel or interrupt is just
            // logged and never calls updatePopulationResult.
            controller.updatePopulationResult();
        } catch (CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
        } catch (InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
        } catch (ExecutionException e) {
            Throwable realException = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", realException);
            // A failure in applyFilters is logged with its real cause and rethrown unchecked,
            // after finally has hidden the interceptor and cleared controller.worker.
            throw new RuntimeException(realException);
        } finally {
            FrameworkComponentUtilities.hideMouseInterceptor();
            controller.worker = null;
        }
    }
    
}
