package jp.elvera.variationplugins;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SortKeyComparator implements Comparator {

	protected SortKeyComparator() {
	}
	
	/**
	 * Orders by chromosome string, then by position. Comparison is lexicographic, so "chr10" sorts
	 * before "chr2".
	 */
	public int compareSortEntries(ChromosomePosition arg0, ChromosomePosition arg1) {
		if (Objects.equals(arg0.getChromosome(), arg1.getChromosome()))
			return NumberUtils.compare(arg0.getPosition(), arg1.getPosition());
		// StringUtils.compare orders a null chromosome before any non-null one.
		return StringUtils.compare(arg0.getChromosome(), arg1.getChromosome());
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		ChromosomePosition pos1 = (ChromosomePosition)arg0;
		ChromosomePosition pos2 = (ChromosomePosition)arg1;
		return compareSortEntries(pos1, pos2);
	}
}
