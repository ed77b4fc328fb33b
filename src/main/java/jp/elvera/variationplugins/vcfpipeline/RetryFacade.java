/*
 * Connects task failures to retry control and thread-count reduction. keyOf maps a plan node to a
 * retry key per sample and owner. decideFailure records the failure with PipelineRetryControl. For
 * HISAT2 and SAM-to-BAM tasks with a plan, it may ask ThreadModeController for a lower thread
 * count and replace the decision with a reduced one. The remaining methods pass tickets and
 * snapshots straight through to the control.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.LongSupplier;

import jp.elvera.framework.rnaseq.pipeline.PipelineRetryControl;
import jp.elvera.framework.rnaseq.pipeline.ThreadPolicyUnconfirmedException;

/** Executor-facing facade for resolving failed tasks to retry state. */
final class RetryFacade {
    private final PipelineRetryControl control;
    private final ThreadModeController store;

    /**
     * Uses System.nanoTime by default; the second constructor accepts another clock for the
     * control's timing.
     */
    RetryFacade(final Path startupPath) { this(startupPath, System::nanoTime); }
    RetryFacade(final Path startupPath, final LongSupplier nanoTime) {
        control = new PipelineRetryControl(nanoTime); store = new ThreadModeController(startupPath);
    }

    void clearStore() { store.refresh(); }
    int lookupCount(final AlignerMode mode, final int requested) { return store.threadCount(mode, requested); }
    Map<String, Object> snapshotStore(final AlignerMode mode) { return store.snapshot(mode); }

    /**
     * Directory, versions, summary and delete nodes get no key, so their failures are never
     * retried.
     */
    static PipelineRetryControl.Key keyOf(final PlanNode task) {
        if (task == null
                || task.kind == TaskKind.DIRECTORY
                || task.kind == TaskKind.VERSIONS
                || task.kind == TaskKind.SUMMARY
                || task.kind == TaskKind.DELETE) return null;
        // All HISAT2 attempts of a sample share one key, and all SAM-to-BAM attempts share
        // another; sample S1's HISAT2 node maps to Key(S1, hisat2), while other kinds use the
        // node's own key.
        String owner = task.kind == TaskKind.HISAT2 ? "hisat2"
                : task.kind == TaskKind.SAM_TO_BAM ? "sam_to_bam" : task.key;
        return new PipelineRetryControl.Key(task.sample, owner);
    }

    /**
     * Zero for nodes without a key.
     */
    int startedAttempts(final PlanNode task) { final var key = keyOf(task); return key == null ? 0 : control.started(key); }

    RetryOutcome decideFailure(final PlanNode task, final Throwable failure, final boolean hasPlan,
            final int currentThreads, final Path publicationPath) {
        final var key = keyOf(task); if (key == null) return null;
        // The failure is always recorded first; a reduction is considered only if this decision is
        // retryable.
        PipelineRetryControl.Decision decision = control.failure(key, failure, task.inputs);
        ReductionResult reduction = null;
        if (hasPlan && decision.retryable()
                && (task.kind == TaskKind.HISAT2 || task.kind == TaskKind.SAM_TO_BAM)) {
            final var mode = task.kind == TaskKind.HISAT2 ? AlignerMode.HISAT2 : AlignerMode.BAM;
            try {
                reduction = store.planRetry(mode, failure, currentThreads, publicationPath, task.sample).orElse(null);
                // A successful reduction replaces the plain decision, carrying the thread counts
                // it reduced from and to.
                if (reduction != null) decision = control.reduced(key, reduction.reducedFrom(), reduction.reducedTo());
            } catch (final IOException | RuntimeException ownershipFailure) {
                // If planning the reduction throws, that error is recorded as a failure. When it
                // would still be retryable, a further failure wrapping it in
                // ThreadPolicyUnconfirmedException is recorded, and that decision is used.
                final var failed = control.failure(key, ownershipFailure, task.inputs);
                final var cancelled = failed.retryable()
                        ? control.failure(key, new ThreadPolicyUnconfirmedException(ownershipFailure), task.inputs)
                        : failed;
                final var text = ownershipFailure.toString();
                // The error text is cut to at most 4096 characters, so a 5000-character message
                // keeps its first 4096.
                return new RetryOutcome(cancelled, null, text.substring(0, Math.min(4096, text.length())));
            }
        }
        return new RetryOutcome(decision, reduction);
    }

    PipelineRetryControl.Ticket requestTicket(final RetryOutcome outcome) {
        // A null outcome yields a null ticket, which RetryAttempt treats as nothing pending.
        return outcome == null ? null : control.request(outcome.decision);
    }
    boolean armTicket(final PipelineRetryControl.Ticket value) { return control.arm(value); }
    long remainingMillis(final PipelineRetryControl.Ticket value) { return control.remainingMillis(value); }
    boolean claimTicket(final PipelineRetryControl.Ticket value) { return control.claim(value); }
    boolean isPending(final PipelineRetryControl.Ticket value) { return control.pending(value); }
    boolean hasPending() { return control.hasPending(); }
    boolean cancelRetry() { return control.cancel(); }
    Map<String, Object> snapshot() { return control.snapshot(); }
}
