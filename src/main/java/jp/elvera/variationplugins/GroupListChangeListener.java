package jp.elvera.variationplugins;

import java.util.Objects;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The listener to execute when a list data is changed.
 */
class GroupListChangeListener implements ListDataListener {

    /**
     * The parent frame to get resources.
     */
    final AggregatePerGeneFrame setupFrame;

    /**
     * This is a constructor.
     * @param pSetupFrame the setup frame to get and set data.
     */
    GroupListChangeListener(
            final AggregatePerGeneFrame pSetupFrame) {
        super();
        this.setupFrame = Objects.requireNonNull(pSetupFrame);
    }

    @Override
    public void intervalAdded(final ListDataEvent event) {
        // Any change to a group list can change whether aggregation is allowed, so all three
        // events re-check the button.
        this.setupFrame.setAggregateButtonEnabled();
    }

    @Override
    public void intervalRemoved(final ListDataEvent event) {
        this.setupFrame.setAggregateButtonEnabled();
    }

    @Override
    public void contentsChanged(final ListDataEvent event) {
        this.setupFrame.setAggregateButtonEnabled();
    }
}
