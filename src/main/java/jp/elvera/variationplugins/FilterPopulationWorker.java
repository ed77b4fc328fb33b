/*
 * Runs the frame's gene filtering off the Swing event thread, then, back on the event thread,
 * shows the new filter result only if that work finished without an error. The mouse interceptor
 * is hidden and the frame's worker field is cleared in every outcome, so the window is usable
 * again even after a cancellation or failure.
 */
package jp.elvera.variationplugins;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * Re-applies the population filter to the genes in the background and refreshes the result only on
 * success.
 */
class FilterPopulationWorker extends SwingWorker<Void, Void> {
	final AggregatePerGeneFrame frame;

	FilterPopulationWorker(AggregatePerGeneFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	protected Void doInBackground() {
		frame.filterGenes();
		return null;
	}

	/**
	 * Same handling as FilterVariationWorker.
	 */
	@Override
	protected void done() {
		try {
			get();
			frame.updateFilterResult();
		} catch (CancellationException e) {
			VariationViewPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
		} catch (InterruptedException e) {
			VariationViewPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			VariationViewPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
			// The failure is rethrown on the event thread after logging, and the finally block
			// still runs first, releasing the interceptor and clearing frame.worker.
			throw new RuntimeException(cause);
		} finally {
			FrameworkComponentUtilities.hideMouseInterceptor();
			frame.worker = null;
		}
	}
}
