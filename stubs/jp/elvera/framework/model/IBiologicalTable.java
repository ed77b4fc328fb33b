// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * A loaded genome table: its transcripts with their exons.
 */
public interface IBiologicalTable {

	String getName();

	IBiologicalEntry[] getEntries();
}
