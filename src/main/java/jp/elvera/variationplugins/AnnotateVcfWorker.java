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
import java.util.Objects;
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
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.WordUtils;

/**
 * This class annotates VCF files asynchronously.
 *
 */
class AnnotateVcfWorker extends SwingWorker<Void, Void> {

  /**
   * Progress is reported as 100 * completedSteps / totalSteps; with 3 input files totalSteps is 4,
   * giving 25, 50, 75, 100.
   */
  protected int completedSteps;
  protected final int totalSteps;

  private final File[] inputFiles;
  private final String referenceGenome;
  private final static int INFO_COLUMN_INDEX = 7;

  private Path outputDirectory;

  final AnnotateVcfFrame panel;

  /**
   * Constructs an object with the specified values.
   *
   * @param panel A parent panel
   * @param inputFiles VCF input file(s)
   * @param referenceGenome A reference genome to annotate
   */
  AnnotateVcfWorker(AnnotateVcfFrame panel, File[] inputFiles, String referenceGenome) {
    this.panel = Objects.requireNonNull(panel);
    this.inputFiles = inputFiles;
    this.referenceGenome = referenceGenome;
    this.completedSteps = 0;
    // One extra step covers the setup before any file is annotated.
    this.totalSteps = inputFiles.length + 1;
  }

  protected Void annotateFiles() throws Exception {

    // The temporary folder is emptied first because filtered copies are written there under the
    // input file names.
    FileUtils.cleanDirectory(Path.of(IOUtils.FOLDER_TEMPORARY).toFile());

    // Set the output directory and checks if it is writable.

    outputDirectory = Path.of(panel.inputDirectoryField.getText(),
        String.format("annotated_vcf(%s)", IOUtils.escapeFilename(referenceGenome, "_")));

    // Only a single directory level is created; the input directory itself must already exist.
    if (!Files.exists(outputDirectory)) {

      try {
        Files.createDirectory(outputDirectory);
      } catch (IOException e) {
        String message = "Failed to create the output directory: " + outputDirectory;
        VariationFilterPlugin.logger.log(Level.WARNING, message, e);
        throw new RuntimeException(message);
      }

    }

    // The message is wrapped at 40 columns so the dialog showing it stays narrow.
    if (!Files.isWritable(outputDirectory)) {
      String message = outputDirectory.toString() + " is not writable.";
      message = WordUtils.wrap(message, 40, "\n", true);
      VariationFilterPlugin.logger.log(Level.WARNING, message);
      throw new RuntimeException(message);
    }

    var summaryPath = Path.of(outputDirectory.toString(), "annotate_summary.properties");

    // Typical execution path of snpEff:
    //   java -Xmx4g -jar snpEff.jar -noStats -noHgvs -formatEFF <referenceGenome> vcfPath > outputPath

    // Get the path to Java.

    String javaPath = "java";

    if (SystemUtils.IS_OS_WINDOWS) {
      if (new File("jre/bin/java.exe").exists()) {
        javaPath = "jre/bin/java.exe";
      }
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      if (new File("../PlugIns/jre/Contents/Home/bin/java").exists()) {
        javaPath = "../PlugIns/jre/Contents/Home/bin/java";
      }
    }

    List<String> argument = new ArrayList<>();

    argument.add(javaPath);
    argument.add("-Xmx4g");
    argument.add("-jar");
    argument.add(AnnotateVcfFrame.snpEffJar.toString());
    argument.add("-noStats"); // Skip summary statistics.
    argument.add("-noHgvs"); // Skip HGVS annotations.
    argument.add("-formatEFF"); // Use the 'EFF' tag in the INFO field.
    argument.add(referenceGenome);

    // Setup counts as the first completed step.
    setProgress(100 * ++completedSteps / totalSteps);

    // Process each input file.
    for (File inputFile : inputFiles) {

      // Cancellation is checked only between files; a running annotator process is not stopped by
      // it.
      if (isCancelled()) {
        return null;
      }

      firePropertyChange("message", null, String.format("Annotate %s", inputFile.getName()));

      // Create a temporary file without the INFO field of the input file and add its path as the last
      // item of the ProcessBuilder argument list. ProcessBuilder redirects the standard output
      // to the output file.

      File tempFile = Paths.get(IOUtils.FOLDER_TEMPORARY, StringUtils.removeEnd(inputFile.getName(), ".gz")).toFile();

      writeFilteredVcf(inputFile, tempFile);

      // The temporary file path is appended as the last argument and removed again after each
      // file, so the shared list never holds more than one input path.
      argument.add(tempFile.getPath());

      ProcessBuilder processBuilder = new ProcessBuilder(argument);
      // The name is cut at the first ".vcf", so "a.vcf.gz" becomes "a.eff.vcf".
      var outputPath = Path.of(outputDirectory.toString(), StringUtils.substringBefore(inputFile.getName(), ".vcf") + ".eff.vcf");
      processBuilder.redirectOutput(outputPath.toFile());

      Process process = null;

      try {

        process = processBuilder.start();

        // Standard error is read to its end while the annotator runs, so a full pipe cannot block
        // it; only its first line is kept, to classify a failure.
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String errorMessage = errorReader.readLine();
        errorReader.transferTo(Writer.nullWriter());

        process.waitFor();

        // A nonzero exit discards the partial output.
        if (process.exitValue() != 0) {

          FileUtils.deleteQuietly(outputPath.toFile()); // Delete the output of ProcessBuilder.

          VariationFilterPlugin.logger.warning(errorMessage);

          // A failed connection for downloading the database is reported separately.

          if (StringUtils.contains(errorMessage, "ERROR while connecting to")) {
            // A connection failure is reported through its own exception so done() can show manual
            // download instructions.
            throw new DatabaseDownloadException(this);
          } else {
            throw new RuntimeException("Failed to annotate " + inputFile.getPath());
          }

        }

      } catch (IOException | InterruptedException e) {

        FileUtils.deleteQuietly(outputPath.toFile()); // Delete the output of ProcessBuilder.

        VariationFilterPlugin.logger.log(Level.WARNING, "Failed to annotate " + inputFile.getPath(), e);

        throw new RuntimeException("Failed to annotate " + inputFile.getPath());

      } finally {

        // The process is destroyed and the temporary copy deleted whether annotation succeeded or
        // failed.
        if (process != null) {
          process.destroy();
        }

        FileUtils.deleteQuietly(tempFile);

      }

      // Remove the temporary file from the ProcessBuilder arguments before the next file.
      setProgress(100 * ++completedSteps / totalSteps);

      // Remove the temporary file from the ProcessBuilder arguments.

      argument.remove(argument.size() - 1);

    }

    var builder = new Configurations().propertiesBuilder(summaryPath.toString());

    // The properties file must exist before the builder loads it; with auto-save on, each property
    // set below is written to disk.
    if (!Files.exists(summaryPath)) {
      Files.createFile(summaryPath);
    }

    builder.setAutoSave(true);

    Configuration config = builder.getConfiguration();
    config.setProperty("version", 1);
    config.setProperty("directoryOfAnnotatedVCFFiles", panel.inputDirectoryField.getText());
    config.setProperty("referenceGenome", referenceGenome);

    return null;

  }

  /**
   * Runs on the event dispatch thread after the background work ends; get() rethrows any failure
   * wrapped in ExecutionException.
   */
  @Override
  protected void done() {

    try {

      get();

      new Audio().loadAndPlayAudio("Sound/complete.wav");

      JOptionPane.showMessageDialog(panel, "Annotating files was finished successfully.", "Finished", JOptionPane.INFORMATION_MESSAGE);

      // Open the folder containing the output files.
      Desktop.getDesktop().open(outputDirectory.toFile());

    } catch (CancellationException e) {

      VariationFilterPlugin.logger.log(Level.INFO, "Catch CancellationException.", e);

    } catch (InterruptedException e) {

      VariationFilterPlugin.logger.log(Level.INFO, "Catch InterruptedException.", e);

    } catch (ExecutionException e) {

      Throwable cause = e.getCause();

      VariationFilterPlugin.logger.log(Level.WARNING, "Catch ExecutionException.", cause);

      // Database connection failures get the manual download message; other failures show the
      // exception message as is.
      if (cause instanceof DatabaseDownloadException) {

        JOptionPane.showMessageDialog(panel, createDownloadErrorMessage(), panel.getTitle(), JOptionPane.WARNING_MESSAGE);

      } else {

        JOptionPane.showMessageDialog(panel, cause.getMessage(), panel.getTitle(), JOptionPane.WARNING_MESSAGE);

      }

    } catch (IOException | UnsupportedOperationException e) {

      // Ignore failures to open the output folder.

    } finally {

      // The temporary folder is emptied on every outcome; failures to clean it are ignored.
      try {
        FileUtils.cleanDirectory(Path.of(IOUtils.FOLDER_TEMPORARY).toFile());
      } catch (IOException e) {
      }

    }

  }

  /**
   * Writes the VCF file to the specified new file with the removal of the INFO column value.
   *
   * @param inputFile The VCF file to be read
   * @param outputFile The VCF file to write
   * @throws IOException If reading or writing fails
   */
  private void writeFilteredVcf(File inputFile, File outputFile) throws IOException {

    try (InputStream inputStream = new FileInputStream(inputFile);
        BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader((inputFile.getName().endsWith(".gz") ? new GZIPInputStream(inputStream) : inputStream)));
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outputFile))) {

      for (String line; (line = bufferedReader.readLine()) != null;) {

        // Header lines are kept except INFO definitions, since INFO values are blanked in the data
        // lines.
        if (StringUtils.startsWith(line, "#")) {

          if (!StringUtils.startsWith(line, "##INFO=")) {
            bufferedWriter.write(line);
            bufferedWriter.newLine();
          }

        } else {

          // StringUtils.split merges adjacent tabs, so empty columns collapse and a line may have
          // fewer fields than expected.
          String[] data = StringUtils.split(line, "\t");

          // Lines with too few columns for an INFO field are copied unchanged.
          if (data.length > INFO_COLUMN_INDEX) {
            data[INFO_COLUMN_INDEX] = ".";
            bufferedWriter.write(StringUtils.join(data, "\t"));
          } else {
            bufferedWriter.write(line);
          }

          bufferedWriter.newLine();

        }

      }

    }

  }

  /**
   * Creates a message for a failed downloading alert.
   *
   * @return A JEditorPane as a download error message
   */
  private JEditorPane createDownloadErrorMessage() {

    String description = "An error prevents downloading a zip file of the SnpEff database.<br />";
    description += "Please manually download it from<br />";
    description += "<a href=\"https://sourceforge.net/projects/snpeff/files/databases/v4_3/\">";
    description += "https://sourceforge.net/projects/snpeff/files/databases/v4_3/</a>.<br />";
    description += "Unarchive the zip and store the extracted \"data\" folder<br />";
    description += "in plugins/jp.elvera.variationplugins_1.0<br/>";
    description += "under the Subio Platform install directory.";

    return FrameworkComponentUtilities.createHtmlMessage(description);

  }

  /**
   * Runs off the event dispatch thread; any exception reaches done() through get().
   */
  @Override
  protected Void doInBackground() throws Exception {
    return annotateFiles();
  }

}
