/*
 * Orders variants by chromosome text, then position, ref, alt and info. The string comparisons are
 * null-safe, with null sorting first, and the stored controller plays no part in the order.
 */
package jp.elvera.variationplugins;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

class VariantComparator implements Comparator<Variant> {
    final VariantAggregationController controller;
    
    VariantComparator(VariantAggregationController controller) {
        this.controller = controller;
    }
    
    public int compareVariants(Variant variant1, Variant variant2) {
        // Chromosomes compare as plain strings, so "chr10" sorts before "chr2".
        if (!Objects.equals(variant1.getChromosome(), variant2.getChromosome())) {
            return StringUtils.compare(variant1.getChromosome(), variant2.getChromosome());
        }
        if (variant1.getPosition() != variant2.getPosition()) {
            return NumberUtils.compare(variant1.getPosition(), variant2.getPosition());
        }
        if (!Objects.equals(variant1.getRef(), variant2.getRef())) {
            return StringUtils.compare(variant1.getRef(), variant2.getRef());
        }
        if (!Objects.equals(variant1.getAlt(), variant2.getAlt())) {
            return StringUtils.compare(variant1.getAlt(), variant2.getAlt());
        }
        // Returns 0 only when all five values match, in line with the fields Variant.equals
        // compares.
        return StringUtils.compare(variant1.getInfo(), variant2.getInfo());
    }
    
    @Override
    public int compare(Variant v1, Variant v2) {
        return compareVariants(v1, v2);
    }
    
}
