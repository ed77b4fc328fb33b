/*
 * Checks ProgressCountStatus text: empty before it is done, the count with grouping separators and
 * its share of the total once DONE, "Excluded" when excluded, and a NaN percentage when no total
 * was set.
 */
package jp.elvera.variationplugins.ui.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jp.elvera.framework.rnaseq.status.State;

import org.junit.jupiter.api.Test;

class ProgressCountStatusTest {

	@Test
	void showsTheCountAndItsShareWhenDone() {
		var status = new ProgressCountStatus();
		status.setTotal(5000);
		status.setCount(1234);

		assertEquals("", status.toString());
		status.setState(State.DONE);
		// 1234 of 5000 is 24.68 percent, so in an English locale the text reads "1,234 (24.68%)".
		assertEquals(String.format("%,d (%.2f%%)", 1234, 24.68f), status.toString());
		status.setState(State.EXCLUDED);
		assertEquals("Excluded", status.toString());
	}

	@Test
	void anEmptyTotalShowsNaN() {
		var status = new ProgressCountStatus();
		status.setState(State.DONE);

		assertEquals(String.format("%,d (%.2f%%)", 0, Float.NaN), status.toString());
	}
}
