/*
 * Identifies one VCF row by chromosome, position, REF, ALT and INFO, so that it can serve as a map
 * or set key for a variant.
 */
package jp.elvera.variationplugins;

import java.util.Objects;

/**
 * ChromosomePositionを拡張したVCF固有の連結キー
 */
class VariantRecord extends ChromosomePosition {
    // 参照アレル
    private final String ref;
    // 代替アレル
    private final String alt;
    // VCFのINFO列
    private final String info;

    public VariantRecord(VariantAggregationController task, String chrom, long pos, String ref, String alt, String info) {
        super(chrom, pos);
        // The controller is only checked for null; it is not stored.
        Objects.requireNonNull(task);
        this.ref = ref;
        this.alt = alt;
        this.info = info;
    }

    public String getRef() {
        return this.ref;
    }

    public String getAlt() {
        return this.alt;
    }

    public String getInfo()  {
        return this.info;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Because getClass() is compared, a VariantRecord never equals a plain ChromosomePosition
        // or an instance of a subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        var other = (VariantRecord) o;
        // Null REF, ALT or INFO values compare equal to null through Objects.equals. Two rows that
        // differ only in INFO are different records.
        return Objects.equals(this.getChromosome(), other.getChromosome()) &&
                this.getPosition() == other.getPosition() &&
                Objects.equals(this.ref, other.ref) &&
                Objects.equals(this.alt, other.alt) &&
                Objects.equals(this.info, other.info);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal records always produce equal
        // hashes.
        return Objects.hash(super.hashCode(), this.getChromosome(), this.getPosition(), this.ref, this.alt, this.info);
    }
}
