// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * A range on one chromosome, 1-based, both ends inclusive; the query of
 * {@link IRegion#getEntries(ChromPosition)}.
 */
public class ChromPosition {
	private final String chrom;
	private final long start;
	private final long end;

	public ChromPosition(String chrom, long start, long end) {
		this.chrom = chrom;
		this.start = start;
		this.end = end;
	}

	public String getChrom() {
		return chrom;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}
}
