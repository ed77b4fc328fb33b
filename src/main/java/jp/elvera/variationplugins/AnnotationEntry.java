package jp.elvera.variationplugins;

import java.util.Objects;

/**
 * One entry of a SnpEff EFF annotation: the effect (the variant type, e.g. "missense_variant") and
 * the name of the gene it hits. Equal entries collapse in the sets of a SetValuedMap.
 */
class AnnotationEntry {
    /**
     * Either field may be null; equals and hashCode treat two null fields as equal.
     */
    private final String effect;
    private final String geneName;
    
    public AnnotationEntry(String effect, String geneName) {
        this.effect = effect;
        this.geneName = geneName;
    }
    
    public String getEffect() {
        return effect;
    }
    
    public String getGeneName() {
        return geneName;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Classes must match exactly, so an instance is never equal to an instance of a subclass.
        if (o == null || getClass() != o.getClass())
            return false;
        AnnotationEntry other = (AnnotationEntry) o;
        return Objects.equals(effect, other.effect) && Objects.equals(geneName, other.geneName);
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries also hash alike.
        return Objects.hash(effect, geneName);
    }
}
