/*
 * Runs the owner's frequency computation and then its filters on a background thread, and
 * afterwards refreshes the owner's histograms on the event thread. Cancellation or interruption is
 * logged and skips the refresh; any other failure is logged and rethrown wrapped. Every outcome
 * hides the mouse interceptor and clears the owner's worker reference.
 */
package jp.elvera.variationplugins;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * 計算を担当する非同期作業スレッドです
 */
class CalculateWorker extends SwingWorker<Void, Void> {
    /**
     * この非同期作業の親画面です
     */
    final LocationAggregator owner;

    /**
     * {@link CalculateWorker} … コンストラクタです
     *
     * @param owner この非同期作業の親画面
     */
    CalculateWorker(final LocationAggregator owner) {
        super();
        this.owner = Objects.requireNonNull(owner);
    }

    /**
     * 計算とフィルターの適用を実行します
     */
    protected Void runCalculation() {
        // Frequencies are computed before the filters are applied, in that order, with no
        // cancellation check between the two steps.
        this.owner.computeFrequencies();
        this.owner.applyFilters();
        return null;
    }

    /**
     * 終了処理を実行します
     */
    @Override
    protected void done() {
        try {
            get();
            // Histograms are refreshed only after get() returns without an exception.
            this.owner.updateHistograms();
        } catch (final CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
            return;
        } catch (final InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
            return;
        } catch (final ExecutionException e) {
            final var cause = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            throw new RuntimeException(cause);
        } finally {
            FrameworkComponentUtilities.hideMouseInterceptor();
            this.owner.worker = null;
        }
    }

    /**
     * 非同期処理を実行します
     */
    @Override
    protected Void doInBackground() {
        return this.runCalculation();
    }
}
