/*
 * Registers the variation plug-in bundle with the framework and reports a fixed ID, label, icon
 * and name. On the first loadPlugins call it builds six plug-ins and keeps the array for later
 * calls. Only the first plug-in gets the configuration wrapper, which is bound to the settings
 * file under the plug-in directory.
 */
package jp.elvera.variationplugins;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import jp.elvera.framework.io.IOUtils;
import jp.elvera.framework.plugin.AbstractPluginLoader;
import jp.elvera.framework.plugin.IPlugin;
import jp.elvera.framework.preference.IPreference;
import jp.elvera.plugins.common.PluginConfigWrapper;

public class VariationPluginsLoader extends AbstractPluginLoader {
    /**
     * requireNonNull makes class initialization fail at once if the icon resource is missing. The
     * selection frames take their window icon from this field.
     */
    public static final ImageIcon ICON =
            new ImageIcon(Objects.requireNonNull(VariationPluginsLoader.class.getClassLoader().getResource(
                    "icons/Icon_VariationPlugin_16.png")));
    
    private final static String VERSION = "1.0";
    private final static String LABEL = "Variation Plug-in";
    
    /**
     * Evaluates to the class's full name plus "_1.0", that is
     * jp.elvera.variationplugins.VariationPluginsLoader_1.0.
     */
    private final static String PLUGIN_NAME = VariationPluginsLoader.class.getName() + "_" + VERSION;
    private final static String PLUGIN_ID = "309-01";
    
    /**
     * The folder name is a literal and does not follow VERSION.
     */
    public final static Path PLUGIN_DIR =
            Paths.get(IOUtils.FOLDER_PLUGINS, "jp.elvera.variationplugins_1.0");
    public final static Path SETTINGS_PATH = PLUGIN_DIR.resolve("settings.prefs");
    
    private final IPreference preference;
    private IPlugin[] plugins = null;
    
    public VariationPluginsLoader() {
        super();
        // Never assigned elsewhere, so getPreference always returns null.
        this.preference = null;
    }
    
    /**
     * Only FastqToVcfPlugin receives the config wrapper. Array order is the order that loadPlugins
     * returns.
     */
    private IPlugin[] createPlugins() {
        final PluginConfigWrapper configWrapper = new PluginConfigWrapper(SETTINGS_PATH);
        return new IPlugin[] { new FastqToVcfPlugin(configWrapper), new VariationFilterPlugin(),
                               new AggregateVariantsPlugin2(), new VariationViewPlugin(), new AggregateVariantsPlugin(),
                               new FilterByExonPlugin() };
    }
    
    @Override
    public String getID() {
        return PLUGIN_ID;
    }
    
    @Override
    public String getLabel() {
        return LABEL;
    }
    
    @Override
    public Icon getLabelIcon() {
        return VariationPluginsLoader.ICON;
    }
    
    @Override
    public String getName() {
        return PLUGIN_NAME;
    }
    
    @Override
    public IPreference getPreference() {
        return preference;
    }
    
    @Override
    public IPlugin[] loadPlugins() {
        // The first call creates the plug-ins and later calls return the same array, so each
        // plug-in is built once per loader.
        if (this.plugins == null) {
            this.plugins = createPlugins();
        }
        return this.plugins;
    }
    
    @Override
    public boolean isTrialMode() {
        return false;
    }
    
}
