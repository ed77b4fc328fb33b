// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

/**
 * Marks a failure whose reduced thread policy could not be confirmed; such a failure is never
 * retried automatically.
 */
public class ThreadPolicyUnconfirmedException extends RuntimeException {
    /**
     * Constructs a {@code ThreadPolicyUnconfirmedException}.
     *
     * @param cause the failure that kept the thread policy from being confirmed.
     */
    public ThreadPolicyUnconfirmedException(Throwable cause) {
        super("The reduced thread policy could not be confirmed", cause);
    }
}
