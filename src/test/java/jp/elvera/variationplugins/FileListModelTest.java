/*
 * Checks that FileListModel keeps its files sorted by name and ignores duplicates: adding b, a and
 * then b again leaves a, b, and removing a file it does not hold returns false.
 */
package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileListModelTest {

	@Test
	void keepsFilesSortedWithoutDuplicates() {
		FileListModel model = new FileListModel();
		model.addAll(new File[] { new File("b.vcf"), new File("a.vcf") });
		model.addElement(new File("b.vcf"));

		assertArrayEquals(new File[] { new File("a.vcf"), new File("b.vcf") }, model.elements());
		assertFalse(model.removeElement(new File("c.vcf")));
	}
}
