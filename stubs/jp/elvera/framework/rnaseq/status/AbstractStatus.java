// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.status;

import java.time.Duration;

/**
 * The value of a cell of the process table: the state of one step of one sample. The table shows
 * {@link #toString()}.
 */
public abstract class AbstractStatus {
    private volatile State state = State.WAITING;
    private volatile long startedMillis;

    /**
     * Returns the state.
     *
     * @return the state.
     */
    public State getState() {
        return state;
    }

    /**
     * Sets the state; entering {@link State#RUNNING} starts the elapsed time.
     *
     * @param state the state.
     */
    public void setState(State state) {
        if (state == State.RUNNING && this.state != State.RUNNING) {
            startedMillis = System.currentTimeMillis();
        }
        this.state = state;
    }

    /**
     * Returns the text of a running step: the time elapsed since it started.
     *
     * @return e.g. {@code "Running (01:05)"}.
     */
    protected String getRunningText() {
        var elapsed = Duration.ofMillis(System.currentTimeMillis() - startedMillis);
        return elapsed.toHours() > 0
            ? String.format("Running (%d:%02d:%02d)", elapsed.toHours(), elapsed.toMinutesPart(), elapsed.toSecondsPart())
            : String.format("Running (%02d:%02d)", elapsed.toMinutesPart(), elapsed.toSecondsPart());
    }

    /**
     * Returns the text of a cancelled step.
     *
     * @return the text.
     */
    protected String getCancelledText() {
        return "Cancelled";
    }

    /**
     * Returns the text of a failed step.
     *
     * @return the text.
     */
    protected String getErrorText() {
        return "Error";
    }

    @Override
    public String toString() {
        return switch (state) {
            case RUNNING -> getRunningText();
            case CANCELLED -> getCancelledText();
            case ERROR -> getErrorText();
            case EXCLUDED -> "Excluded";
            case INVALID_INPUT -> "Invalid input";
            default -> "";
        };
    }
}
