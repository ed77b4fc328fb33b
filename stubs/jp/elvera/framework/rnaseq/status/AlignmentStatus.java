// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.status;

/**
 * The "% Alignment Rate" cell: HISAT2's overall alignment rate.
 */
public class AlignmentStatus extends AbstractStatus {
    private volatile float alignmentRate;

    /**
     * Sets the overall alignment rate.
     *
     * @param alignmentRate the rate as a fraction, e.g. {@code 0.9327}.
     */
    public void setAlignmentRate(float alignmentRate) {
        this.alignmentRate = alignmentRate;
    }

    @Override
    public String toString() {
        return getState() == State.DONE ? String.format("%.2f%%", alignmentRate * 100.0f) : super.toString();
    }
}
