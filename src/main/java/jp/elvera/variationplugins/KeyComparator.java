package jp.elvera.variationplugins;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

class KeyComparator implements Comparator {

	KeyComparator(VariantAggregationController context) {
    }

    /**
     * Orders by chromosome, then position, group, label and path; the first field that differs decides.
     * StringUtils.compare puts null before any string, so null fields do not throw.
     */
    public int compareKeys(PluginEntry first, PluginEntry second) {
        if (!Objects.equals(first.getChromosome(), second.getChromosome())) {
            return StringUtils.compare(first.getChromosome(), second.getChromosome());
        } else if (first.getPosition() != second.getPosition()) {
            return NumberUtils.compare(first.getPosition(), second.getPosition());
        } else if (!Objects.equals(first.getGroup(), second.getGroup())) {
            return StringUtils.compare(first.getGroup(), second.getGroup());
        } else if (!Objects.equals(first.getLabel(), second.getLabel())) {
            return StringUtils.compare(first.getLabel(), second.getLabel());
        } else {
            return StringUtils.compare(first.getPath(), second.getPath());
        }
    }

    /**
     * Raw Comparator: anything that is not a PluginEntry fails with ClassCastException.
     */
    @Override
    public int compare(Object first, Object second) {
        return this.compareKeys((PluginEntry)first, (PluginEntry)second);
    }
}
