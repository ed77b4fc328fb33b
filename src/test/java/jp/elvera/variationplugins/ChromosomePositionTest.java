package jp.elvera.variationplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ChromosomePositionTest {

	@Test
	void equalsOnlyTheSamePositionOfTheExactClass() {
		assertEquals(new ChromosomePosition("chr1", 7), new ChromosomePosition("chr1", 7));
		assertNotEquals(new ChromosomePosition("chr1", 7), new ChromosomePosition("chr1", 8));
		assertNotEquals(new ChromosomePosition("chr1", 7), new ChromosomePosition("chr1", 7) { });
	}
}
