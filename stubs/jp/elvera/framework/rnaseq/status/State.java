// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.status;

/**
 * The state of one step of one sample in the process table.
 */
public enum State {
    /** Not started yet. */
    WAITING,
    /** Running. */
    RUNNING,
    /** Finished. */
    DONE,
    /** Stopped by the user. */
    CANCELLED,
    /** Failed. */
    ERROR,
    /** Left out of the run. */
    EXCLUDED,
    /** Its input was rejected. */
    INVALID_INPUT
}
