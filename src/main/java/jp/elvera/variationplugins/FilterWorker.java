/*
 * Reapplies the owner's filters on a background thread without recomputing frequencies, then
 * updates the owner's population result on the event thread. Cancellation or interruption is
 * logged and skips that update; any other failure is logged and rethrown wrapped. Every outcome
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
 * フィルターの再計算を担当する非同期作業スレッドです
 */
class FilterWorker extends SwingWorker<Void, Void> {
    /**
     * この非同期作業の親画面です
     */
    final LocationAggregator owner;

    /**
     * {@link FilterWorker} … コンストラクタです
     *
     * @param owner この非同期作業の親画面
     */
    FilterWorker(final LocationAggregator owner) {
        super();
        this.owner = Objects.requireNonNull(owner);
    }

    /**
     * フィルターの再計算を実行します
     */
    protected Void runFilter() {
        // Works from the frequencies the owner already holds; nothing here checks for
        // cancellation.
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
            this.owner.updatePopulationResult();
        } catch (final CancellationException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch CancellationException.", e);
            return;
        } catch (final InterruptedException e) {
            AggregateVariantsPlugin2.LOGGER.log(Level.INFO, "Catch InterruptedException.", e);
            return;
        } catch (final ExecutionException e) {
            final var cause = e.getCause();
            AggregateVariantsPlugin2.LOGGER.log(Level.WARNING, "Catch ExecutionException.", cause);
            // Thrown only after the finally block has hidden the interceptor and cleared the
            // worker.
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
        return this.runFilter();
    }
}
