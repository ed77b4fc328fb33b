// The start: a short example host that stands in for the host application. It loads the variation
// plug-ins, lists them in its main window's menu and runs the chosen one; not part of the plug-ins.
package jp.elvera.framework;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import jp.elvera.framework.plugin.AbstractPluginLoader;
import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.plugin.IPlugin;
import jp.elvera.variationplugins.VariationPluginsLoader;

public class ExampleHost {

	/**
	 * Builds the main window with a menu of the loader's plug-ins and makes it the host's main frame.
	 */
	public static JFrame createMainFrame(AbstractPluginLoader loader) {
		// The host's look and feel names the icons that the plug-ins' windows ask for.
		UIManager.put("subio.findIcon", UIManager.getIcon("FileChooser.detailsViewIcon"));
		UIManager.put("subio.findDisabledIcon", UIManager.getIcon("FileChooser.listViewIcon"));
		UIManager.put("subio.biologicalTableIcon", UIManager.getIcon("FileView.fileIcon"));
		JFrame frame = new JFrame(loader.getLabel());
		frame.setIconImage(((javax.swing.ImageIcon) loader.getLabelIcon()).getImage());
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		JMenu menu = new JMenu("Plug-ins");
		for (IPlugin plugin : loader.loadPlugins()) {
			IActionPlugin actionPlugin = (IActionPlugin) plugin;
			JMenuItem item = new JMenuItem(actionPlugin.getLabel(), actionPlugin.getLabelIcon());
			item.setToolTipText(actionPlugin.getDescription());
			item.addActionListener(e -> actionPlugin.execute(null));
			menu.add(item);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);
		frame.add(new JLabel("Choose a plug-in from the Plug-ins menu.", SwingConstants.CENTER));
		frame.setSize(640, 400);
		SubioPlatform.getInstance().setMainFrame(frame);
		return frame;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> createMainFrame(new VariationPluginsLoader()).setVisible(true));
	}
}
