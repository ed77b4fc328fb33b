/*
 * Identifies one variant call by the chromosome and position held in ChromosomePosition plus the
 * ref, alt and info strings. It serves as a HashMap key in the export worker, so equality and
 * hashing cover all five values and leave out the owning controller.
 */
package jp.elvera.variationplugins;

import java.util.Objects;

class Variant extends ChromosomePosition {
    /**
     * Not part of equals or hashCode, so matching calls held by two controllers compare equal.
     */
    final VariantAggregationController owner;
    private final String ref;
    private final String alt;
    private final String info;
    
    public Variant(VariantAggregationController owner, String chr, long pos, String ref, String alt, String info) {
        super(chr, pos);
        this.owner = owner;
        this.ref = ref;
        this.alt = alt;
        this.info = info;
    }
    
    public String getRef() {
        return ref;
    }
    
    public String getAlt() {
        return alt;
    }
    
    public String getInfo() {
        return info;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // The parent's equals must hold as well. The getClass match means a Variant never equals a
        // plain ChromosomePosition or a subclass.
        if (!super.equals(o))
            return false;
        Variant variant = (Variant) o;
        return Objects.equals(getChromosome(), variant.getChromosome()) &&
                       getPosition() == variant.getPosition() &&
                       Objects.equals(ref, variant.ref) &&
                       Objects.equals(alt, variant.alt) &&
                       Objects.equals(info, variant.info);
    }
    
    @Override
    public int hashCode() {
        // Hashes every field that equals compares, plus the parent hash, so equal variants get
        // equal hashes.
        return Objects.hash(super.hashCode(), getChromosome(), getPosition(),
                            ref,
                            alt,
                            info);
    }
}
