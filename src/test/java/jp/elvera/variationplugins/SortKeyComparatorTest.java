/*
 * Checks the order SortKeyComparator gives ChromosomePosition keys in a TreeSet: chromosome names
 * compare as text, so chr10 comes before chr2 because '1' precedes '2', and within a chromosome
 * positions compare as numbers, so 20 comes before 300.
 */
package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SortKeyComparatorTest {

	@SuppressWarnings("unchecked")
	@Test
	void ordersByChromosomeAsTextThenByPosition() {
		TreeSet<ChromosomePosition> positions = new TreeSet<>(new SortKeyComparator());
		positions.add(new ChromosomePosition("chr2", 5));
		positions.add(new ChromosomePosition("chr10", 300));
		positions.add(new ChromosomePosition("chr2", 1));
		positions.add(new ChromosomePosition("chr10", 20));

		assertEquals(List.of(new ChromosomePosition("chr10", 20), new ChromosomePosition("chr10", 300),
			new ChromosomePosition("chr2", 1), new ChromosomePosition("chr2", 5)), List.copyOf(positions));
	}
}
