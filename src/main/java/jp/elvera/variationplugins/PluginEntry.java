/*
 * Pairs a chromosome position with a group, a label and a path. Equality and hashing combine the
 * superclass result with all five fields, so two entries match only when every field is equal,
 * nulls included.
 */
package jp.elvera.variationplugins;

import java.util.Objects;

/**
 * A ChromosomePosition that additionally carries a group, a label and a path.
 */
class PluginEntry extends ChromosomePosition {
    private final String group;
    private final String label;
    private final String path;

    /**
     * The context argument is not stored.
     */
    public PluginEntry(VariantAggregationController context, String chromosome, long position, String group, String label, String path) {
        super(chromosome, position);
        this.group = group;
        this.label = label;
        this.path = path;
    }

    public String getGroup() {
        return this.group;
    }

    public String getLabel() {
        return this.label;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            if (!super.equals(other)) {
                return false;
            } else {
                PluginEntry entry = (PluginEntry)other;
                // Objects.equals lets null group, label or path values match each other without
                // throwing.
                return Objects.equals(this.getChromosome(), entry.getChromosome()) && this.getPosition() == entry.getPosition() && Objects.equals(this.group, entry.group) && Objects.equals(this.label, entry.label) && Objects.equals(this.path, entry.path);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal entries always hash alike.
        return Objects.hash(super.hashCode(), this.getChromosome(), this.getPosition(), this.group, this.label, this.path);
    }
}
