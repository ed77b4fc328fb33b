// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.status;

/**
 * The cell of a step after the alignment; subclasses show its result.
 */
public class PostAlignmentStatus extends AbstractStatus {
}
