// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * Keeps the region lists: their tree and the one selected in it.
 */
public interface IRegionManager {

	IRegionTree getRegionTree();

	/**
	 * @return the selected region list, or null
	 */
	IRegion getSelectedRegion();
}
