/*
 * Runs SnpEff annotation off the Swing event thread, one VCF file at a time, and reports the
 * outcome when finished. runAnnotation empties the shared temporary folder and creates an output
 * directory named after the genome inside the input directory. For each file it writes an
 * uncompressed copy with INFO removed to the temporary folder, runs the jar on that copy with
 * stdout sent to the output file, and advances progress. Once every file is done it writes a
 * properties summary. done then shows success, download instructions or the error message, and
 * empties the temporary folder again.
 */
package jp.elvera.variationplugins;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.elvera.framework.audio.Audio;
import jp.elvera.framework.io.IOUtils;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.WordUtils;

class AnnotateWorker extends SwingWorker<Void, Void>
{
    private static final int MAX_RETRIES = 7;

    /**
     * totalSteps is one setup step plus one step per VCF file. With 3 files, progress goes
     * 100*1/4=25 after setup, then 50, 75 and 100 after each file.
     */
    protected int completedSteps;

    protected final int totalSteps;

    private final File[] vcfFiles;

    private final String genomeName;

    /**
     * Set in runAnnotation and read by done, which opens this folder after a successful run.
     */
    private Path outputDir;

    final AnnotateVcfFrame frame;

    AnnotateWorker(
        final AnnotateVcfFrame frame,
        final File[] vcfFiles,
        final String genomeName
    )
    {
        this.vcfFiles = vcfFiles;
        this.genomeName = genomeName;
        this.frame = frame;

        completedSteps = 0;
        totalSteps = vcfFiles.length + 1;
    }

    protected Void runAnnotation() throws IOException, ConfigurationException
    {
        // clean up temporary directory
        FileUtils.cleanDirectory(Path.of(IOUtils.FOLDER_TEMPORARY).toFile());

        // Runs with the same genome resolve to the same directory, and ProcessBuilder's file
        // redirect truncates any existing output file, so earlier results are replaced.
        outputDir = Path.of(frame.inputDirectoryField.getText(), String.format("annotated_vcf(%s)", IOUtils.escapeFilename(genomeName, "_")));
        // make a new output directory if not exists
        {
            if (!Files.exists(outputDir))
            {
                try
                {
                    // Only the last path element is created, so the input directory itself must
                    // already exist.
                    Files.createDirectory(outputDir);
                }
                catch (final IOException e)
                {
                    VariationFilterPlugin.logger.log(Level.WARNING, "Failed to create the output directory: " + outputDir, e);
                    throw new RuntimeException("Failed to create the output directory: " + outputDir);
                }
            }
            // check if the output directory is writable
            if (!Files.isWritable(outputDir))
            {
                // The message is wrapped at 40 columns because done shows this exception's message
                // in a dialog.
                final String message = WordUtils.wrap(outputDir.toString() + " is not writable.", 40, "\n", true);
                VariationFilterPlugin.logger.log(Level.WARNING, message);
                throw new RuntimeException(message);
            }
        }

        final Path configFilePath = Path.of(outputDir.toString(), "annotate_summary.properties");

        // Defaults to "java" on the PATH. A bundled runtime, resolved relative to the current
        // working directory, is preferred when it exists.
        String javaPath = "java";
        if (SystemUtils.IS_OS_WINDOWS)
        {
            if (new File("jre/bin/java.exe").exists())
            {
                javaPath = "jre/bin/java.exe";
            }
        }
        else if (SystemUtils.IS_OS_MAC_OSX)
        {
            if (new File("../PlugIns/jre/Contents/Home/bin/java").exists())
            {
                javaPath = "../PlugIns/jre/Contents/Home/bin/java";
            }
        }

        final List<String> command = new ArrayList<>();
        command.add(javaPath);
        // Caps the child JVM's heap at 4 GB. After the SnpEff options comes the genome name, and
        // each file's path is appended as the last argument.
        command.add("-Xmx4g");
        command.add("-jar");
        command.add(AnnotateVcfFrame.snpEffJar.toString());
        command.add("-noStats");
        command.add("-noHgvs");
        command.add("-formatEFF");
        command.add(genomeName);

        // initialize progress bar
        setProgress(100 * ++completedSteps / totalSteps);

        for (final File vcf : vcfFiles)
        {
            // Cancellation is checked before each file. A cancelled run returns without writing
            // the summary file.
            if (isCancelled())
            {
                return null;
            }

            // Publishes the current file name to the worker's property change listeners under the
            // name "message".
            firePropertyChange("message", null, String.format("Annotate %s", vcf.getName()));

            // The copy keeps the input name minus a trailing ".gz", for example "a.vcf.gz" becomes
            // "a.vcf", because stripInfoColumn always writes plain text.
            final File vcfWithoutInfo = Paths.get(IOUtils.FOLDER_TEMPORARY, StringUtils.removeEnd(vcf.getName(), ".gz")).toFile();
            stripInfoColumn(vcf, vcfWithoutInfo);

            command.add(vcfWithoutInfo.getPath());

            final ProcessBuilder commandBuilder = new ProcessBuilder(command);

            // The output name is everything before the first ".vcf" plus ".eff.vcf". For example,
            // "s1.vcf.gz" gives "s1.eff.vcf".
            final File annotatedVcf = Path.of(outputDir.toString(), StringUtils.substringBefore(vcf.getName(), ".vcf") + ".eff.vcf").toFile();

            commandBuilder.redirectOutput(annotatedVcf);

            Process process = null;
            try
            {
                process = commandBuilder.start();
                // stderr is read to its end while the process runs, so a full pipe cannot block
                // SnpEff. Only its first line is kept, to classify a failure.
                final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                final String errorMessage = errorReader.readLine();
                errorReader.transferTo(Writer.nullWriter());
                process.waitFor();
                if (process.exitValue() != 0)
                {
                    // A failed run's partial output is deleted so the output folder holds only
                    // complete results.
                    FileUtils.deleteQuietly(annotatedVcf);
                    VariationFilterPlugin.logger.warning(errorMessage);
                    // A connection error on the first stderr line is raised as
                    // DatabaseDownloadException, which done answers with manual download
                    // instructions instead of a message.
                    if (StringUtils.contains(errorMessage, "ERROR while connecting to"))
                    {
                        throw new DatabaseDownloadException(this);
                    }
                    throw new RuntimeException("Failed to annotate " + vcf.getPath());
                }
            }
            catch (IOException | InterruptedException e)
            {
                // Start or wait failures also delete partial output and end the whole run with an
                // exception that done reports.
                FileUtils.deleteQuietly(annotatedVcf);
                VariationFilterPlugin.logger.log(Level.WARNING, "Failed to annotate " + vcf.getPath(), e);
                throw new RuntimeException("Failed to annotate " + vcf.getPath());
            }
            finally
            {
                if (process != null)
                {
                    // destroy is called after every attempt. The temporary copy is deleted whether
                    // the run succeeded or failed.
                    process.destroy();
                }
                FileUtils.deleteQuietly(vcfWithoutInfo);
            }

            // update progress bar
            setProgress(100 * ++completedSteps / totalSteps);

            // Removes this file's path so the next iteration can append its own as the last
            // argument.
            command.remove(command.size() - 1);
        }

        // This is reached only after every file succeeds. The file is created empty first because
        // the builder loads it on getConfiguration, and with auto-save on, each setProperty writes
        // it back to disk.
        final FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new Configurations().propertiesBuilder(configFilePath.toString());

        if (!Files.exists(configFilePath))
        {
            Files.createFile(configFilePath);
        }
        builder.setAutoSave(true);
        final Configuration summary = builder.getConfiguration();
        summary.setProperty("version", 1);
        summary.setProperty("directoryOfAnnotatedVCFFiles", frame.inputDirectoryField.getText());
        summary.setProperty("referenceGenome", genomeName);

        return null;
    }

    /**
     * Copies a VCF file, plain or gzip-compressed, dropping the ##INFO header lines and clearing
     * the INFO column.
     *
     * @param vcf the VCF file
     * @param output the output file
     */
    private void stripInfoColumn(
        final File vcf,
        final File output
    ) throws IOException
    {
        try (InputStream input = new FileInputStream(vcf);
             BufferedReader reader = new BufferedReader(new InputStreamReader(vcf.getName().endsWith(".gz") ? new GZIPInputStream(input) : input));
             BufferedWriter writer = new BufferedWriter(new FileWriter(output)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Header lines are copied except "##INFO=" definitions, which matches the cleared
                // INFO column. The "#CHROM" line is kept.
                if (StringUtils.startsWith(line, "#"))
                {
                    if (!StringUtils.startsWith(line, "##INFO="))
                    {
                        writer.write(line);
                        writer.newLine();
                    }
                }
                else
                {
                    // A data line with more columns than the INFO index gets an empty INFO field
                    // and is rejoined with tabs; shorter lines are copied unchanged.
                    final String[] columns = StringUtils.split(line, "\t");
                    if (columns.length > AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX)
                    {
                        columns[AbstractVcfSelectionFrame.VCF_COLUMN_INFO_INDEX] = "";
                        writer.write(StringUtils.join(columns, "\t"));
                    }
                    else
                    {
                        writer.write(line);
                    }
                    writer.newLine();
                }
            }
        }
    }

    /**
     * Creates an instructive message for downloading a database file.
     *
     * @return the {@link JEditorPane} object
     */
    private JEditorPane createDownloadErrorMessage()
    {
        final String message = "An error prevents downloading a zip file of the SnpEff database.<br />"
            + "Please manually download it from<br />"
            + "<a href=\"https://sourceforge.net/projects/snpeff/files/databases/v4_3/\">https://sourceforge.net/projects/snpeff/files/databases/v4_3/</a>.<br />"
            + "Unarchive the zip and store the extracted \"data\" folder<br />"
            + "in plugins/jp.elvera.variationplugins_1.0<br/>"
            + "under the Subio Platform install directory.";
        // Built as HTML so the line breaks and the link render inside the dialog.
        return FrameworkComponentUtilities.createHtmlMessage(message);
    }

    @Override
    protected Void doInBackground() throws IOException, ConfigurationException
    {
        return runAnnotation();
    }

    @Override
    protected void done()
    {
        // get rethrows anything runAnnotation threw, wrapped in ExecutionException, or throws
        // CancellationException if the worker was cancelled.
        try
        {
            get();
            new Audio().loadAndPlayAudio("Sound/complete.wav");
            JOptionPane.showMessageDialog(frame, "Annotating files was finished successfully.", "Finished", JOptionPane.INFORMATION_MESSAGE);
            Desktop.getDesktop().open(outputDir.toFile());
        }
        catch (final CancellationException e)
        {
            VariationFilterPlugin.logger.log(Level.INFO, "Catch CancellationException.", e);
        }
        catch (final InterruptedException e)
        {
            VariationFilterPlugin.logger.log(Level.INFO, "Catch InterruptedException.", e);
        }
        catch (final ExecutionException e)
        {
            final Throwable cause = e.getCause();
            VariationFilterPlugin.logger.log(Level.WARNING, "Catch ExecutionException.", cause);
            // DatabaseDownloadException carries no message, so it gets the instruction pane
            // instead.
            if (cause instanceof DatabaseDownloadException)
            {
                JOptionPane.showMessageDialog(frame, createDownloadErrorMessage(), frame.getTitle(), JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                // Other failures show the exception's own text, such as the wrapped "not writable"
                // message.
                JOptionPane.showMessageDialog(frame, cause.getMessage(), frame.getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        }
        catch (final IOException e)
        {}
        finally
        {
            try
            {
                // Runs on every outcome, including cancellation and failure, so stripped copies
                // left by a stopped loop are removed.
                FileUtils.cleanDirectory(Path.of(IOUtils.FOLDER_TEMPORARY).toFile());
            }
            catch (final IOException e)
            {}
        }
    }
}
