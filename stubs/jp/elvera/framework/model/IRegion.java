// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * A region list: a named set of entries, optionally carrying values.
 */
public interface IRegion {

	String getName();

	void setName(String name);

	/**
	 * @return true if the entries carry values
	 */
	boolean hasValue();

	IBiologicalEntry[] getEntries();

	/**
	 * @param range the range to look in
	 * @return the entries on the range's chromosome that overlap it, in list order
	 */
	IBiologicalEntry[] getEntries(ChromPosition range);
}
