// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the region tree: a folder, or an item holding a region list.
 */
public class RegionItemTreeNode extends DefaultMutableTreeNode {

	/**
	 * A folder.
	 */
	public RegionItemTreeNode(String folderName) {
		super(folderName, true);
	}

	/**
	 * An item holding a region list.
	 */
	public RegionItemTreeNode(IRegion region) {
		super(region, false);
	}

	/**
	 * @return the region list of an item, null for a folder
	 */
	public IRegion getRegion() {
		return userObject instanceof IRegion region ? region : null;
	}

	@Override
	public String toString() {
		return userObject instanceof IRegion region ? region.getName() : String.valueOf(userObject);
	}
}
