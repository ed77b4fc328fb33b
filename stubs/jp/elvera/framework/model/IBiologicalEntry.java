// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * One feature of a table or region list, as a BED line describes it: a transcript with its exons,
 * or a plain region. Positions are 1-based and both ends are inclusive.
 */
public interface IBiologicalEntry {

	/**
	 * A block (exon) of an entry. Its positions are offsets from the entry's start, both ends
	 * inclusive: with entry start 1000, block 10..20 covers 1010..1020.
	 */
	interface IBlock {

		long getStart();

		long getEnd();
	}

	String getName();

	String getChrom();

	long getStart();

	long getEnd();

	String getScore();

	String getStrand();

	/**
	 * @return the blocks in order; exon number n is index n - 1
	 */
	IBlock[] getBlocks();

	int getBlockCount();

	/**
	 * @param index 0-based block index
	 * @return the block
	 */
	IBlock getBlockAt(int index);
}
