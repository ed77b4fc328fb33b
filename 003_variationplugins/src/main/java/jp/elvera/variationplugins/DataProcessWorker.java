package jp.elvera.variationplugins;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * Recomputes frequencies and filters, then redraws the histograms on the event thread.
 */
class DataProcessWorker extends SwingWorker<Void, Void> {

    final AggregateVariantsTask dialog;

    DataProcessWorker(AggregateVariantsTask dialog) {
        Objects.requireNonNull(dialog);
        this.dialog = dialog;
    }

    protected Void runAggregation() {
        // Frequencies must be computed before filtering, since the filters use them.
        dialog.computeFrequencies();
        dialog.applyFilters();
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            dialog.updateHistograms();
        } catch (CancellationException e) {
            PluginLog2.logger.log(Level.INFO, "Catch CancellationException.", e);
        } catch (InterruptedException e) {
            PluginLog2.logger.log(Level.INFO, "Catch InterruptedException.", e);
        } catch (ExecutionException e) {
            var cause = e.getCause();
            PluginLog2.logger.log(Level.WARNING, "Catch ExecutionException.", cause);
            throw new RuntimeException(cause);
        } finally {
            FrameworkComponentUtilities.hideMouseInterceptor();
            // Cleared in every case so another task can be started after success, cancel or
            // failure.
            dialog.activeWorker = null;
        }
    }

    @Override
    protected Void doInBackground() {
        return this.runAggregation();
    }
}
