// Stands in for the host application's library (jp.elvera.plugins.common); not part of the plug-ins.
package jp.elvera.plugins.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A plug-in's settings, kept in a properties file. Every change, also one made through
 * {@link #getConfig()}, is saved to the file at once.
 */
public class PluginConfigWrapper {
	private final PropertiesConfiguration config;

	/**
	 * @param settingsFile the properties file; it and its folder are created when missing
	 */
	public PluginConfigWrapper(Path settingsFile) {
		try {
			Files.createDirectories(settingsFile.toAbsolutePath().getParent());
			if (Files.notExists(settingsFile))
				Files.createFile(settingsFile);
			FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(
					PropertiesConfiguration.class)
					.configure(new Parameters().properties().setFile(settingsFile.toFile()));
			builder.setAutoSave(true);
			config = builder.getConfiguration();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ConfigurationException e) {
			throw new IllegalStateException("Cannot read " + settingsFile, e);
		}
	}

	public String getString(String key, String defaultValue) {
		return config.getString(key, defaultValue);
	}

	public void setProperty(String key, Object value) {
		config.setProperty(key, value);
	}

	/**
	 * @return the settings themselves; changes are saved too
	 */
	public PropertiesConfiguration getConfig() {
		return config;
	}
}
