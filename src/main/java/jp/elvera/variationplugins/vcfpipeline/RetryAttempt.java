/*
 * Holds one retry decision for a failed task. It writes the mode-switch, retry-state and
 * scheduling events, then asks the facade for a ticket. Each event must be saved or construction
 * throws, so a ticket only exists after all its events were persisted. The caller polls isPending
 * and remainingMillis, claims the retry once with claimRetry, then calls finishRetry. finishRetry
 * records state, closes the checkpoint and writes RUN_STOPPED.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.util.Map;

import jp.elvera.framework.rnaseq.pipeline.PipelineRetryControl;
import jp.elvera.framework.rnaseq.task.PublishableTask;

/** One retry decision, its recorded events and its retry ticket. */
final class RetryAttempt {
    final RetryFacade facade; final RetryOutcome outcome;
    private final PipelineRetryControl.Ticket ticket;
    private final PipelineRunRecorder log; private final VcfTrialQueue context;
    /**
     * armed is set only by a successful claim and finished only by finishRetry; together they let
     * finishRetry run once per claimed retry.
     */
    private boolean armed, finished;
    private RetryAttempt(final RetryFacade facade, final RetryOutcome outcome,
            final VcfTrialQueue context, final PipelineRunRecorder log) {
        this.facade = facade; this.outcome = outcome; this.log = log; this.context = context;
        // The mode switch is logged before the state snapshot, so the reduction appears ahead of
        // the decision that uses it.
        if (outcome.reduction() != null)
            saveState(log.recordEventFlag(outcome.reduction().mode() == AlignerMode.HISAT2
                    ? "HISAT2_MODE_SWITCHED" : "BAM_MODE_SWITCHED", outcome.reduction().eventPayload()));
        saveState(log.recordEventFlag("AUTO_RETRY_STATE", facade.snapshot()));
        // Allowed gives AUTO_RETRY_SCHEDULED; otherwise a reached limit gives
        // AUTO_RETRY_LIMIT_REACHED, and anything else AUTO_RETRY_NOT_SCHEDULED.
        saveState(log.recordEventFlag(outcome.status().allowed() ? "AUTO_RETRY_SCHEDULED"
                : outcome.status().limitReached() ? "AUTO_RETRY_LIMIT_REACHED" : "AUTO_RETRY_NOT_SCHEDULED",
                outcome.eventPayload()));
        ticket = facade.requestTicket(outcome);
    }

    static RetryAttempt create(final VcfTrialQueue context, final PublishableTask task, final Throwable failure,
            final PipelineRunRecorder log, final RetryFacade facade) {
        // Null means no retry handling for this failure: retry support absent, or a task kind
        // without a retry key.
        if (facade == null || context == null) return null;
        final var plan = context.findPlan(task);
        if (RetryFacade.keyOf(plan) == null) return null;
        final var outcome = facade.decideFailure(plan, failure, context.hasPlan(task), context.threadsFor(task),
                context.getTrialDir());
        return new RetryAttempt(facade, outcome, context, log);
    }

    boolean isArmed() { return ticket != null && facade.armTicket(ticket); }
    boolean isPending() { return ticket != null && facade.isPending(ticket); }
    long remainingMillis() { return facade.remainingMillis(ticket); }
    /**
     * A claim succeeds only while the ticket is pending and the facade accepts it; only then may
     * finishRetry run.
     */
    boolean claimRetry() { if (isPending() && facade.claimTicket(ticket)) { armed = true; return true; } return false; }
    void cancelRetry() { facade.cancelRetry(); }

    void finishRetry() {
        // Rejects an unclaimed retry and a second finish.
        if (!armed || finished) throw new IllegalStateException("Retry must be claimed once");
        saveState(log.recordEventFlag("AUTO_RETRY_STATE", facade.snapshot()));
        // The checkpoint is closed after the state is saved and before RUN_STOPPED is written.
        context.closeCheckpoint();
        saveState(log.recordEventFlag("RUN_STOPPED", Map.of("process_stop_confirmed", true,
                "cleanup_complete", false, "automatic_retry", true, "working_directory_retained", true)));
        finished = true;
    }

    private static void saveState(final boolean saved) {
        if (!saved) {
            throw sneakyThrow(new IOException("Automatic retry cancelled because its state could not be saved. "
                    + "Files are retained."));
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
