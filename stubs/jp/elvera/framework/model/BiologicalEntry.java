// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * An immutable {@link IBiologicalEntry}.
 */
public class BiologicalEntry implements IBiologicalEntry {

	/**
	 * A block with offsets relative to its entry's start, both ends inclusive.
	 */
	public static final class Block implements IBlock {
		private final long start;
		private final long end;

		public Block(long start, long end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public long getStart() {
			return start;
		}

		@Override
		public long getEnd() {
			return end;
		}
	}

	private final String id;
	private final String chrom;
	private final long start;
	private final long end;
	private final String name;
	private final String score;
	private final String strand;
	private final IBlock[] blocks;

	public BiologicalEntry(String id, String chrom, long start, long end, String name, String score,
			String strand, IBlock[] blocks) {
		this.id = id;
		this.chrom = chrom;
		this.start = start;
		this.end = end;
		this.name = name;
		this.score = score;
		this.strand = strand;
		this.blocks = blocks.clone();
	}

	/**
	 * @return the id given at construction ("0", "1", ...)
	 */
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getChrom() {
		return chrom;
	}

	@Override
	public long getStart() {
		return start;
	}

	@Override
	public long getEnd() {
		return end;
	}

	@Override
	public String getScore() {
		return score;
	}

	@Override
	public String getStrand() {
		return strand;
	}

	@Override
	public IBlock[] getBlocks() {
		return blocks.clone();
	}

	@Override
	public int getBlockCount() {
		return blocks.length;
	}

	@Override
	public IBlock getBlockAt(int index) {
		return blocks[index];
	}
}
