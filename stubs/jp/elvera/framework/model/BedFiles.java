// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.elvera.framework.model.IBiologicalEntry.IBlock;

/**
 * Reads BED files (BED3 to BED12, tab separated) into the host's model. BED positions are 0-based
 * and half-open; entries get 1-based inclusive ones, blocks offsets relative to the entry start
 * with both ends inclusive. A line without block columns is one block over the whole entry.
 */
public final class BedFiles {

	private BedFiles() {
	}

	/**
	 * @param bed a BED file
	 * @return its entries in file order, with ids "0", "1", ...
	 * @throws IOException if the file cannot be read
	 * @throws NumberFormatException if a position column is not a number
	 */
	public static List<IBiologicalEntry> readEntries(Path bed) throws IOException {
		List<IBiologicalEntry> entries = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(bed)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#") || line.startsWith("track")
						|| line.startsWith("browser"))
					continue;
				String[] columns = line.split("\t");
				long start = Long.parseLong(columns[1].trim()) + 1;
				long end = Long.parseLong(columns[2].trim());
				String name = columns.length > 3 ? columns[3] : "";
				String score = columns.length > 4 ? columns[4] : "";
				String strand = columns.length > 5 ? columns[5] : ".";
				IBlock[] blocks;
				if (columns.length > 11) {
					int count = Integer.parseInt(columns[9].trim());
					String[] sizes = columns[10].split(",");
					String[] starts = columns[11].split(",");
					blocks = new IBlock[count];
					for (int i = 0; i < count; i++) {
						long blockStart = Long.parseLong(starts[i].trim());
						blocks[i] = new BiologicalEntry.Block(blockStart,
								blockStart + Long.parseLong(sizes[i].trim()) - 1);
					}
				} else {
					blocks = new IBlock[] { new BiologicalEntry.Block(0, end - start) };
				}
				entries.add(new BiologicalEntry(String.valueOf(entries.size()), columns[0], start, end,
						name, score, strand, blocks));
			}
		}
		return entries;
	}

	/**
	 * @param bed a BED file
	 * @return a region list named after the file (without extension); it has values when every
	 *         entry has a numeric score
	 */
	public static RegionImpl readRegion(Path bed) throws IOException {
		List<IBiologicalEntry> entries = readEntries(bed);
		RegionImpl region = new RegionImpl();
		region.setName(baseName(bed));
		region.setValued(!entries.isEmpty() && entries.stream().allMatch(e -> isNumber(e.getScore())));
		region.setEntries(entries.toArray(new IBiologicalEntry[0]));
		return region;
	}

	/**
	 * @param bed a BED12 file of transcripts with their exons as blocks
	 * @return a genome table named after the file (without extension)
	 */
	public static IBiologicalTable readTable(Path bed) throws IOException {
		String name = baseName(bed);
		IBiologicalEntry[] entries = readEntries(bed).toArray(new IBiologicalEntry[0]);
		return new IBiologicalTable() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public IBiologicalEntry[] getEntries() {
				return entries.clone();
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	private static String baseName(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static boolean isNumber(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
