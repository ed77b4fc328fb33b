// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.JEditorPane;

/**
 * Helpers for the Windows Subsystem for Linux, in which the pipeline's programs run on Windows.
 */
public final class WslUtils {
    private WslUtils() {
    }

    /**
     * Returns whether WSL is installed.
     *
     * @return {@code true} if {@code wsl --status} succeeds.
     */
    public static boolean isWslInstalled() {
        try {
            var process = new ProcessBuilder("wsl", "--status").redirectErrorStream(true).start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            return process.waitFor() == 0;
        }
        catch (IOException e) {
            return false;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Creates the message that explains how to install WSL.
     *
     * @return a component to show in a message dialog.
     */
    public static Object createWslIntroductionMessage() {
        var message = new JEditorPane("text/html",
            "The FASTQ to VCF pipeline runs its programs in the Windows Subsystem for Linux (WSL).<br>"
                + "Install it by running <code>wsl --install</code> in an administrator command prompt, "
                + "restart Windows, and then install fastp and HISAT2 in it.");
        message.setEditable(false);
        message.setOpaque(false);
        return message;
    }

    /**
     * Converts a Windows path to the path of the same file inside WSL.
     *
     * @param windowsPath the Windows path.
     * @return the WSL path, or an empty string if the conversion failed.
     */
    public static String wslPath(Path windowsPath) {
        try {
            var process = new ProcessBuilder("wsl", "wslpath", "-a", windowsPath.toString()).start();
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            return process.waitFor() == 0 ? output : "";
        }
        catch (IOException e) {
            return "";
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
