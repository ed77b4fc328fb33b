// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Checks and helpers for the paths of the RNA-seq pipeline's programs and files.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /**
     * Finds an executable on the search path; on Windows the programs run inside WSL, so the search
     * runs there.
     *
     * @param command the name of the program.
     * @return the first executable named {@code command}, or empty.
     */
    public static Optional<Path> which(String command) {
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                var process = new ProcessBuilder("wsl", "which", command).redirectErrorStream(true).start();
                var output = new String(process.getInputStream().readAllBytes()).strip();
                return process.waitFor() == 0 && !output.isEmpty() ? Optional.of(Path.of(output.lines().findFirst().orElseThrow())) : Optional.empty();
            }
            catch (IOException e) {
                return Optional.empty();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Optional.empty();
            }
        }
        var searchPath = StringUtils.defaultString(System.getenv("PATH"));
        return Arrays.stream(searchPath.split(java.io.File.pathSeparator))
            .filter(StringUtils::isNotBlank)
            .map(directory -> Path.of(directory, command))
            .filter(path -> Files.isRegularFile(path) && Files.isExecutable(path))
            .findFirst();
    }

    /**
     * Returns whether {@code path} names an existing, executable regular file.
     *
     * @param path the path.
     * @return {@code true} if the file can be run.
     */
    public static boolean isValidExecutableFile(String path) {
        var file = toPath(path);
        return file != null && Files.isRegularFile(file) && Files.isExecutable(file);
    }

    /**
     * Returns whether {@code path} names an existing, readable regular file whose name ends with
     * one of {@code suffixes}.
     *
     * @param path     the path.
     * @param suffixes the accepted endings of the file name; none accepts any name.
     * @return {@code true} if the file can be read.
     */
    public static boolean isValidReadableFile(String path, String... suffixes) {
        var file = toPath(path);
        return file != null && Files.isRegularFile(file) && Files.isReadable(file)
            && (suffixes.length == 0 || StringUtils.endsWithAny(file.getFileName().toString(), suffixes));
    }

    /**
     * Returns whether {@code path} names an existing directory that can be read and written.
     *
     * @param path the path.
     * @return {@code true} if the directory can be used.
     */
    public static boolean isValidReadableAndWritableDirectory(String path) {
        var directory = toPath(path);
        return directory != null && Files.isDirectory(directory) && Files.isReadable(directory) && Files.isWritable(directory);
    }

    /**
     * Opens a file for reading, decompressing gzip (and BGZF) content.
     *
     * @param path the file.
     * @return a stream of the file's (decompressed) content.
     * @throws IOException if the file cannot be read.
     */
    public static InputStream createInputStream(Path path) throws IOException {
        var stream = new BufferedInputStream(Files.newInputStream(path));
        stream.mark(2);
        var first = stream.read();
        var second = stream.read();
        stream.reset();
        if (first == 0x1f && second == 0x8b) {
            // GZIPInputStream reads concatenated members, so BGZF blocks come out as one stream.
            return new GZIPInputStream(stream);
        }
        return stream;
    }

    /**
     * Removes one pair of quotes around a pasted path.
     *
     * @param path the path, perhaps quoted.
     * @return the path without the quotes.
     */
    public static String unquoteExecutablePath(String path) {
        if (path != null && path.length() >= 2
            && ((path.startsWith("\"") && path.endsWith("\"")) || (path.startsWith("'") && path.endsWith("'")))) {
            return path.substring(1, path.length() - 1);
        }
        return path;
    }

    private static Path toPath(String path) {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        try {
            return Path.of(path);
        }
        catch (InvalidPathException e) {
            return null;
        }
    }
}
