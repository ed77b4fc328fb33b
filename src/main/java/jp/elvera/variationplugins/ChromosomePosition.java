package jp.elvera.variationplugins;

import java.util.Objects;

/**
 * A chromosome name and a 1-based position, as in the CHROM and POS columns of a VCF file. It is
 * used as a hash key, so the fields it compares must not change; classes must match exactly, so a
 * plain position is never equal to a subclass such as {@link Variant}.
 */
class ChromosomePosition {
    private final String chromosome;
    private final long position;
    
    /**
     * No checks: a null chromosome is accepted and compares equal to another null.
     */
    public ChromosomePosition(String chromosome, long position) {
        this.chromosome = chromosome;
        this.position = position;
    }
    
    public String getChromosome() {
        return chromosome;
    }
    
    public long getPosition() {
        return position;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ChromosomePosition other = (ChromosomePosition) o;
        // The long position is compared first, so the string is compared only when the positions
        // match.
        return position == other.position && Objects.equals(chromosome, other.chromosome);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(chromosome, position);
    }
}
