// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

/**
 * A task of one sample that aligns its reads or converts the alignment.
 */
public abstract class AlignmentTask extends PublishableTask {
    /** The identifier of the sample. */
    protected final String sampleName;

    /**
     * Constructs a task of the sample {@code sampleName}.
     *
     * @param sampleName the identifier of the sample.
     */
    protected AlignmentTask(String sampleName) {
        this.sampleName = sampleName;
    }
}
