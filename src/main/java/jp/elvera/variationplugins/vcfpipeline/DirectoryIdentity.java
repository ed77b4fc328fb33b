package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.attribute.FileTime;

/**
 * The file key and creation time of a directory; equal values mean the directory was not replaced.
 */
record DirectoryIdentity(Object fileKey, FileTime creationTime) {
}
