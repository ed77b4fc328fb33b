/*
 * Creates a working directory and its six fixed subdirectories, marking the top directory with an
 * owner file that holds a random token unique to this instance. create can run more than once on
 * the same instance: the top directory is made only on the first successful run. An existing
 * destination is accepted only when isOwnedDirectory confirms that this instance created it and
 * that the token still matches. Existing subdirectories are reused only if they are plain
 * directories, and cleanup deletes nothing.
 */
package jp.elvera.variationplugins.gatk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.elvera.framework.rnaseq.task.PublishableTask;

import org.apache.commons.lang3.Validate;

public class WorkingDirectoryTask extends PublishableTask {

    //<editor-fold desc="Properties">
    public static final String gzipDirectory = "gzip";
    public static final String preAlignmentDirectory = "pre-alignment";
    public static final String alignmentDirectory = "alignment";
    public static final String variantDiscoveryDirectory = "variant-discovery";
    public static final String referenceDirectory = "reference";
    public static final String outputVcfDirectory = "output-vcf";
    private final Path destination;
    /**
     * A fresh random token per instance, so no other instance can pass the ownership check for
     * this directory.
     */
    private final String ownerToken = UUID.randomUUID().toString();
    /**
     * Set only after both the directory and the owner file are written; if writing the owner file
     * fails, a retry finds the directory existing but not owned and fails the state check.
     */
    private boolean created;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public WorkingDirectoryTask(Path destination) {
        //Validate method parameter.
        Validate.notNull(destination, "destination is null.");

        this.destination = destination;
    }
    //</editor-fold>

    //<editor-fold desc="Public methods">
    public Map<String, Object> create() {
        //Validate object state.
        Validate.validState(Files.notExists(destination) || isOwnedDirectory(), "destination already exists or ownership changed: %s", destination);
        Validate.validState(Files.exists(destination.getParent()), "The parent of destination doesn't exist: %s", destination.getParent());

        var result = new HashMap<String, Object>();
        notifyTitlePublished("Creating Working Directory");
        notifyPublished(String.format("Started creating %s.", destination));
        try {
            if (!created) {
                Files.createDirectory(destination);
                // CREATE_NEW makes the write fail if an owner file is already present.
                Files.writeString(destination.resolve(".subio-directory-owner"), ownerToken, StandardOpenOption.CREATE_NEW);
                created = true;
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("Cannot create directory: %s.", destination), e);
        }
        notifyPublished(String.format("Finished creating %s.", destination));
        result.put("destination", destination);

        // The result map holds destination plus one entry per subdirectory name, each mapped to
        // its path.
        var directories = List.of(referenceDirectory, gzipDirectory, preAlignmentDirectory,
                alignmentDirectory, variantDiscoveryDirectory, outputVcfDirectory);
        for (var directory : directories) {
            var target = Paths.get(destination.toString(), directory);
            notifyPublished(String.format("Started creating %s.", target));
            try {
                // Links are not followed, so a symbolic link with a subdirectory's name counts as
                // existing and is rejected below instead of being used.
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectory(target);
                } else {
                    var attributes = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    if (!attributes.isDirectory() || attributes.isSymbolicLink() || attributes.isOther()) {
                        throw new IOException("Unsafe existing trial subdirectory: " + target);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(String.format("Cannot create directory: %s.", target), e);
            }
            notifyPublished(String.format("Finished creating %s.", target));
            result.put(directory, target);
        }
        return result;
    }

    public boolean isOwnedDirectory() {
        try {
            var attributes = Files.readAttributes(destination, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Checking created first means a new instance never claims a directory, even one that
            // has an owner file; the owner file must be a regular file whose whole content equals
            // this instance's token.
            return created && attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther()
                    && Files.isRegularFile(destination.resolve(".subio-directory-owner"), LinkOption.NOFOLLOW_LINKS)
                    && ownerToken.equals(Files.readString(destination.resolve(".subio-directory-owner")));
        } catch (IOException ignored) {
            // Any read failure, including a missing destination, counts as not owned.
            return false;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Override methods">
    @Override
    public void cleanup() {
        //Intentionally empty.
    }

    @Override
    public Object call() {
        return create();
    }
    //</editor-fold>
}
