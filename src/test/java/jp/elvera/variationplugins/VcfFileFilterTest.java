/*
 * Checks that VcfFileFilter, given to File.listFiles, accepts names ending in .vcf or .vcf.gz in
 * any letter case and rejects other endings and directories, even one named d.vcf; after sorting,
 * upper-case B comes before lower-case a.
 */
package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VcfFileFilterTest {

	@Test
	void acceptsPlainAndGzippedVcfFilesOnly(@TempDir Path dir) throws IOException {
		Files.createFile(dir.resolve("a.vcf"));
		Files.createFile(dir.resolve("B.VCF.GZ"));
		Files.createFile(dir.resolve("c.vcf.txt"));
		Files.createDirectory(dir.resolve("d.vcf"));

		String[] accepted = Arrays.stream(dir.toFile().listFiles(new VcfFileFilter())).map(File::getName).sorted()
			.toArray(String[]::new);

		assertArrayEquals(new String[] { "B.VCF.GZ", "a.vcf" }, accepted);
	}
}
