// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

/**
 * The application's folders and file helpers.
 * <p>
 * Settings (Java system properties); both folders are created when missing:
 * <ul>
 * <li>{@code variationplugins.pluginsDir}: the plug-ins folder; default
 * {@code ~/.variationplugins/plugins}.</li>
 * <li>{@code variationplugins.tempDir}: the temporary folder, emptied by its users; default
 * {@code <java.io.tmpdir>/variationplugins}.</li>
 * </ul>
 */
public final class IOUtils {

	/** The plug-ins folder; each plug-in keeps its settings and data in a folder under it. */
	public static final String FOLDER_PLUGINS = createFolder("variationplugins.pluginsDir",
			Path.of(System.getProperty("user.home"), ".variationplugins", "plugins"));

	/** The application's temporary folder. */
	public static final String FOLDER_TEMPORARY = createFolder("variationplugins.tempDir",
			Path.of(System.getProperty("java.io.tmpdir"), "variationplugins"));

	private IOUtils() {
	}

	/**
	 * Replaces each character not allowed in a file name (\ / : * ? " &lt; &gt; | and control
	 * characters) by the replacement.
	 */
	public static String escapeFilename(String name, String replacement) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", Matcher.quoteReplacement(replacement));
	}

	private static String createFolder(String property, Path defaultFolder) {
		Path folder = Path.of(System.getProperty(property, defaultFolder.toString())).toAbsolutePath();
		try {
			Files.createDirectories(folder);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return folder.toString();
	}
}
