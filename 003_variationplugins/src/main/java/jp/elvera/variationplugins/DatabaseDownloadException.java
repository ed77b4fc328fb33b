package jp.elvera.variationplugins;

import java.util.Objects;

/**
 * This exception tells the SnpEff database was not found
 * and necessary to download it, as a RuntimeException in AnnotateVcfWorker.
 *
 */
class DatabaseDownloadException extends RuntimeException {

  /**
   * The worker that raised this exception; never null.
   */
  final AnnotateVcfWorker worker;

  /**
   * Constructs a DatabaseDownloadException when annotating VCF files with SnpEff.
   *
   * @param worker The parent worker of the DatabaseDownloadException
   */
  DatabaseDownloadException(AnnotateVcfWorker worker) {
    this.worker = Objects.requireNonNull(worker);
  }
}
