/*
 * Unchecked marker the worker throws when SnpEff reports a connection error, carrying that worker;
 * its message is null.
 */
package jp.elvera.variationplugins;

import javax.swing.SwingWorker;

class DatabaseDownloadException extends RuntimeException
{
    final SwingWorker<Void, Void> worker;

    DatabaseDownloadException(
        final SwingWorker<Void, Void> worker
    )
    {
        this.worker = worker;
    }
}
