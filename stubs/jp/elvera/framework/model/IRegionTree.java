// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

import javax.swing.tree.TreeModel;

/**
 * The host's tree of region lists: folders holding region lists, as {@link RegionItemTreeNode}s.
 */
public interface IRegionTree {

	/**
	 * Adds the region as a new item under the given folder.
	 */
	void add(IRegion region, RegionItemTreeNode parent);

	/**
	 * @return the tree for display; its nodes are {@link RegionItemTreeNode}s
	 */
	TreeModel getTreeModel();
}
