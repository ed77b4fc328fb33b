// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

import java.util.Arrays;
import java.util.Objects;

/**
 * A region list held in memory.
 */
public class RegionImpl implements IRegion {
	private String name = "";
	private boolean valued;
	private IBiologicalEntry[] entries = new IBiologicalEntry[0];

	public RegionImpl() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean hasValue() {
		return valued;
	}

	public void setValued(boolean valued) {
		this.valued = valued;
	}

	@Override
	public IBiologicalEntry[] getEntries() {
		return entries.clone();
	}

	public void setEntries(IBiologicalEntry[] entries) {
		this.entries = entries.clone();
	}

	@Override
	public IBiologicalEntry[] getEntries(ChromPosition range) {
		return Arrays.stream(entries)
				.filter(e -> Objects.equals(e.getChrom(), range.getChrom()))
				.filter(e -> e.getStart() <= range.getEnd() && range.getStart() <= e.getEnd())
				.toArray(IBiologicalEntry[]::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
