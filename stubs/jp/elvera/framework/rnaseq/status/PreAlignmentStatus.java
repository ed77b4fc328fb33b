// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.status;

/**
 * The "Filter-passing Reads" cell: the reads that passed fastp's filter, out of all reads.
 */
public class PreAlignmentStatus extends AbstractStatus {
    private volatile long readsBeforeFiltering;
    private volatile long readsAfterFiltering;

    /**
     * Sets the read counts of fastp's report.
     *
     * @param readsBeforeFiltering the number of reads before filtering.
     * @param readsAfterFiltering  the number of reads that passed the filter.
     */
    public void setReads(long readsBeforeFiltering, long readsAfterFiltering) {
        this.readsBeforeFiltering = readsBeforeFiltering;
        this.readsAfterFiltering = readsAfterFiltering;
    }

    @Override
    public String toString() {
        if (getState() != State.DONE) {
            return super.toString();
        }
        var before = readsBeforeFiltering;
        var after = readsAfterFiltering;
        // For example, 900 of 1000 reads show as "900 (90.00%)".
        return String.format("%,d (%.2f%%)", after, before == 0 ? Float.NaN : after * 100.0f / before);
    }
}
