package jp.elvera.variationplugins;

/**
 * Shown as a "&lt;target ID&gt; is not found" warning by AggregateWorker.done() when the loaded
 * genome has no entry of that name. Unchecked so it can pass out of the background work.
 */
class TargetNotFoundException extends RuntimeException {

  /**
   * Stores no message or cause; the handler supplies the wording of the warning.
   */
  TargetNotFoundException() {

  }
}
