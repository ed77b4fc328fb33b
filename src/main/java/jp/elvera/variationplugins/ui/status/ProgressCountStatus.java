/*
 * Holds a processed count against a total and renders it as text by state; in the done state it
 * shows the count with thousands separators and its percentage of the total.
 */
package jp.elvera.variationplugins.ui.status;

import jp.elvera.framework.rnaseq.status.PostAlignmentStatus;

public class ProgressCountStatus extends PostAlignmentStatus {

    private long total = 0L;

    private long count = 0L;

    public long getTotal() {
        return this.total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCount() {
        return this.count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public float getRatio() {
        // With total 0 the ratio is NaN rather than a division error; count 1234 of 5000 gives
        // 0.2468, shown as 1,234 (24.68%).
        return this.getTotal() == 0L ? Float.NaN : (float) this.getCount() * 1.0f / this.getTotal();
    }

    @Override
    public String toString() {
        return switch (this.getState()) {
            case INVALID_INPUT -> "Invalid input";
            case EXCLUDED -> "Excluded";
            case RUNNING -> this.getRunningText();
            case CANCELLED -> this.getCancelledText();
            case DONE -> String.format("%,d (%.2f%%)", this.getCount(), this.getRatio() * 100.0f);
            case ERROR -> this.getErrorText();
            default -> "";
        };
    }
}
