// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import jp.elvera.framework.model.BedFiles;
import jp.elvera.framework.model.IBiologicalTable;
import jp.elvera.framework.model.IBiologicalTableManager;
import jp.elvera.framework.model.IRegion;
import jp.elvera.framework.model.IRegionManager;
import jp.elvera.framework.model.IRegionTree;
import jp.elvera.framework.model.RegionItemTreeNode;

/**
 * The running host application: its main window, the selected genome table and the region lists.
 * <p>
 * Settings (Java system properties):
 * <ul>
 * <li>{@value #GENOME_BED12_PROPERTY}: BED12 file of the selected genome table (transcripts with
 * their exons as blocks); default {@code ~/.variationplugins/genome.bed}. No genome is selected
 * when the file is missing.</li>
 * <li>{@value #REGION_BED_PROPERTY}: BED file of the selected region list, also put in the region
 * tree; default {@code ~/.variationplugins/regions.bed}. No region list is selected when the file
 * is missing.</li>
 * <li>{@value #VERSION_PROPERTY}: the application version; default {@code 1.0}.</li>
 * </ul>
 */
public class SubioPlatform {

	public static final String GENOME_BED12_PROPERTY = "variationplugins.genomeBed12";
	public static final String REGION_BED_PROPERTY = "variationplugins.regionBed";
	public static final String VERSION_PROPERTY = "variationplugins.hostVersion";

	private static final Logger LOGGER = Logger.getLogger(SubioPlatform.class.getName());
	private static final Path SETTINGS_HOME = Path.of(System.getProperty("user.home"), ".variationplugins");

	private static SubioPlatform instance;

	private JFrame mainFrame;
	private final TableManager biologicalTableManager = new TableManager();
	private final RegionManager regionManager = new RegionManager();

	private SubioPlatform() {
		Path genome = Path.of(System.getProperty(GENOME_BED12_PROPERTY,
				SETTINGS_HOME.resolve("genome.bed").toString()));
		if (Files.isRegularFile(genome)) {
			try {
				biologicalTableManager.selectedElement = BedFiles.readTable(genome);
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Cannot read the genome table " + genome, e);
			}
		}
		Path regions = Path.of(System.getProperty(REGION_BED_PROPERTY,
				SETTINGS_HOME.resolve("regions.bed").toString()));
		if (Files.isRegularFile(regions)) {
			try {
				regionManager.selectedRegion = BedFiles.readRegion(regions);
				regionManager.regionTree.add(regionManager.selectedRegion, regionManager.regionTree.root);
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Cannot read the region list " + regions, e);
			}
		}
	}

	/**
	 * @return the running application
	 */
	public static synchronized SubioPlatform getInstance() {
		if (instance == null)
			instance = new SubioPlatform();
		return instance;
	}

	/**
	 * @return the application version
	 */
	public static Object getVersion() {
		return System.getProperty(VERSION_PROPERTY, "1.0");
	}

	/**
	 * @return the main window, or null before the host has set it
	 */
	public JFrame getMainFrame() {
		return mainFrame;
	}

	public void setMainFrame(JFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	public IBiologicalTableManager getBiologicalTableManager() {
		return biologicalTableManager;
	}

	public IRegionManager getRegionManager() {
		return regionManager;
	}

	private static final class TableManager implements IBiologicalTableManager {
		private final PropertyChangeSupport support = new PropertyChangeSupport(this);
		private IBiologicalTable selectedElement;

		@Override
		public Object getSelectedElement() {
			return selectedElement;
		}

		@Override
		public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			support.addPropertyChangeListener(propertyName, listener);
		}

		@Override
		public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			support.removePropertyChangeListener(propertyName, listener);
		}
	}

	private static final class RegionManager implements IRegionManager {
		private final RegionTree regionTree = new RegionTree();
		private IRegion selectedRegion;

		@Override
		public IRegionTree getRegionTree() {
			return regionTree;
		}

		@Override
		public IRegion getSelectedRegion() {
			return selectedRegion;
		}
	}

	/**
	 * The region tree, in memory: a root folder holding region lists and folders.
	 */
	private static final class RegionTree implements IRegionTree {
		private final RegionItemTreeNode root = new RegionItemTreeNode("Region Lists");
		private final DefaultTreeModel model = new DefaultTreeModel(root, true);

		@Override
		public void add(IRegion region, RegionItemTreeNode parent) {
			model.insertNodeInto(new RegionItemTreeNode(region), parent, parent.getChildCount());
		}

		@Override
		public TreeModel getTreeModel() {
			return model;
		}
	}
}
