package jp.elvera.variationplugins;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * Recomputes the gene ratios for the selected variant types and filters the genes in the
 * background, then redraws the histograms only on success.
 */
class FilterVariationWorker extends SwingWorker<Void, Void> {
	final AggregatePerGeneFrame frame;

	FilterVariationWorker(AggregatePerGeneFrame frame) {
		super();
		this.frame = frame;
	}

	/**
	 * The order matters: filterGenes needs the ratios of computeGeneGroupRatios.
	 */
	@Override
	protected Void doInBackground() {
		frame.computeGeneGroupRatios();
		frame.filterGenes();
		return null;
	}

	/**
	 * The UI is always released; only failures other than cancellation or interruption are thrown
	 * again.
	 */
	@Override
	protected void done() {
		try {
			get();
			// Runs on the event thread, and only after both background steps completed.
			frame.updateHistograms();
		} catch (CancellationException e) {
			VariationViewPlugin.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
		} catch (InterruptedException e) {
			VariationViewPlugin.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			VariationViewPlugin.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
			// The finally block runs first, so the interceptor is hidden and the worker cleared
			// before this propagates.
			throw new RuntimeException(cause);
		} finally {
			FrameworkComponentUtilities.hideMouseInterceptor();
			// Clearing the reference lets the frame start another worker.
			frame.worker = null;
		}
	}
}
