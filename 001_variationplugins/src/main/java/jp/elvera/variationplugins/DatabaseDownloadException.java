package jp.elvera.variationplugins;

/**
 * Unchecked so it can pass out of the process loop. It marks a failed database download.
 */
class DatabaseDownloadException extends RuntimeException
{
    final AnnotateWorker worker;

    DatabaseDownloadException(
        final AnnotateWorker worker
    )
    {
        this.worker = worker;
    }
}
