package jp.elvera.variationplugins;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

class KeyComparator implements Comparator {

	KeyComparator(PluginContext context) {
    }

    /**
     * Orders by type, then version, group, label and path; the first field that differs decides.
     * StringUtils.compare puts null before any string, so null fields do not throw.
     */
    public int compareKeys(PluginEntry first, PluginEntry second) {
        if (!Objects.equals(first.getType(), second.getType())) {
            return StringUtils.compare(first.getType(), second.getType());
        } else if (first.getVersion() != second.getVersion()) {
            return NumberUtils.compare(first.getVersion(), second.getVersion());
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
