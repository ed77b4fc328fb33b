/*
 * Checked exception type that AggregateWorker.done reports as a missing exon.
 */
package jp.elvera.variationplugins;

class ExonNotFoundException extends Exception {

  private ExonNotFoundException() {

  }
}
