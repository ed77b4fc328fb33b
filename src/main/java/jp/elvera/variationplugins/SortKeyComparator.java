/*
 * Orders ChromosomePosition values by chromosome name as text, then by position within the same
 * chromosome. The raw compare casts both arguments, so other types throw ClassCastException.
 */
package jp.elvera.variationplugins;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SortKeyComparator implements Comparator {

	protected SortKeyComparator() {
	}
	
	public int compareSortEntries(ChromosomePosition position1, ChromosomePosition position2) {
		if (Objects.equals(position1.getChromosome(), position2.getChromosome()))
			return NumberUtils.compare(position1.getPosition(), position2.getPosition());
		// Names compare as plain strings, so "chr10" sorts before "chr2", and a null chromosome
		// sorts before any name.
		return StringUtils.compare(position1.getChromosome(), position2.getChromosome());
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareSortEntries((ChromosomePosition)o1, (ChromosomePosition)o2);
	}
}
