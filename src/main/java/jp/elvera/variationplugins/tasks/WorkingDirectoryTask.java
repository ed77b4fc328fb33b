package jp.elvera.variationplugins.tasks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elvera.framework.rnaseq.task.PublishableTask;

import org.apache.commons.lang3.Validate;

/**
 * This class creates the working directory.
 */
public class WorkingDirectoryTask extends PublishableTask {
    /**
     * The name of the gzip directory.
     */
    public static final String GZIP_DIR = "gzip";

    /**
     * The name of the directory for the pre-alignment.
     */
    public static final String PRE_ALIGNMENT_DIR = "pre-alignment";

    /**
     * The name of the directory for the alignment.
     */
    public static final String ALIGNMENT_DIR = "alignment";

    /**
     * The name of the directory for the variant-discovery task.
     */
    public static final String VARIANT_DISCOVERY_DIR = "variant-discovery";

    /**
     * The name of the directory for the reference sequence.
     */
    public static final String REFERENCE_DIR = "reference";

    /**
     * The name of the output VCF directory.
     */
    public static final String OUTPUT_VCF_DIR = "output-vcf";

    /**
     * The destination.
     */
    private final Path destination;

    /**
     * Creates a new callable object.
     * @param destination The destination.
     */
    public WorkingDirectoryTask(final Path destination) {
        Validate.notNull(destination, "destination is null.");
        this.destination = destination;
    }

    /**
     * Creates the directory structure for the workflow.
     * @return The following is an example when the output directory is `/path/to/work`.
     * <dl>
     *     <dt>destination</dt><dd><code>/path/to/work</code></dd>
     *     <dt>reference</dt><dd><code>/path/to/work/reference</code></dd>
     *     <dt>gzip</dt><dd><code>/path/to/work/gzip</code></dd>
     *     <dt>pre-alignment</dt><dd><code>/path/to/work/pre-alignment</code></dd>
     *     <dt>alignment</dt><dd><code>/path/to/work/alignment</code></dd>
     *     <dt>variant-discovery</dt><dd><code>/path/to/work/variant-discovery</code></dd>
     *     <dt>output-vcf</dt><dd><code>/path/to/work/output-vcf</code></dd>
     * </dl>
     */
    public Map<String, Object> createWorkingDirectory() {
        // The working directory must be new, so leftovers from an earlier run are never mixed in.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        // Only the parent must exist; createDirectory does not create missing ancestors.
        Validate.validState(Files.exists(destination.getParent()), "The parent of destination doesn't exist: %s", destination.getParent());
        final var ret = new HashMap<String, Object>();
        notifyTitlePublished("Creating Working Directory");
        notifyPublished(String.format("Started creating %s.", destination));
        try {
            // createDirectory fails if the path appeared after the check above.
            Files.createDirectory(destination);
        } catch (final IOException ex) {
            throw new RuntimeException(String.format("Cannot create directory: %s.", destination), ex);
        }
        notifyPublished(String.format("Finished creating %s.", destination));
        ret.put("destination", destination);
        // The subdirectories are created in this order, and each name is also its key in the
        // returned map.
        for (final var dir : List.of(REFERENCE_DIR, GZIP_DIR, PRE_ALIGNMENT_DIR, ALIGNMENT_DIR, VARIANT_DISCOVERY_DIR, OUTPUT_VCF_DIR)) {
            final var directory = Paths.get(destination.toString(), dir);
            notifyPublished(String.format("Started creating %s.", directory));
            try {
                Files.createDirectory(directory);
            } catch (final IOException ex) {
                throw new RuntimeException(String.format("Cannot create directory: %s.", directory), ex);
            }
            notifyPublished(String.format("Finished creating %s.", directory));
            ret.put(dir, directory);
        }
        return ret;
    }

    /**
     * Nothing is removed on cancel, so created directories remain.
     */
    @Override
    public void cleanup() {

    }

    /**
     * Calls {@link #createWorkingDirectory()}.
     */
    @Override
    public Object call() {
        return createWorkingDirectory();
    }
}
