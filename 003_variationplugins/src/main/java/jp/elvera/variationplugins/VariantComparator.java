package jp.elvera.variationplugins;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Orders by chromosome, position, REF, ALT, then INFO; chromosomes are compared as text, so "10"
 * sorts before "2".
 */
class VariantComparator implements Comparator {

    /**
     * The argument is only null-checked and not kept.
     */
    VariantComparator(final AggregateVariantsTask this$0) {
        Objects.requireNonNull(this$0);
    }

    public int compareVariants(VariantRecord o1, VariantRecord o2) {


        if (! Objects.equals(o1.getChrom(), o2.getChrom())) {  // CHROM
            return StringUtils.compare(o1.getChrom(), o2.getChrom());
        } else if (o1.getPos() != o2.getPos()) {    // POS
            // Numeric compare on position, so 900 sorts before 1000.
            return NumberUtils.compare(o1.getPos(), o2.getPos());
        } else if (! Objects.equals(o1.getRef(), o2.getRef())) { // REF
            return StringUtils.compare(o1.getRef(), o2.getRef());
        } else if (! Objects.equals(o1.getAlt(), o2.getAlt())) { // ALT
            return StringUtils.compare(o1.getAlt(), o2.getAlt());
        } else {   // INFO
            return StringUtils.compare(o1.getInfo(), o2.getInfo());
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Throws ClassCastException for anything but VariantRecord.
        return compareVariants((VariantRecord) obj1, (VariantRecord) obj2);
    }
}
