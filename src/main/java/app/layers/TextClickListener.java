/*
 * Handles a click on an attribute list row by updating the adapter's selected name. It either
 * clears the name or sets it to the field's UUID. It then hands the new selection to the adapter's
 * label-click callback and redraws the whole list.
 */
package app.layers;

import android.view.View;

import app.data.model.AttributeField;

public final class TextClickListener implements View.OnClickListener {
    public final boolean clearOnClick;
    public final AttributeListAdapter owner;
    public final AttributeField textSource;

    public TextClickListener(boolean clearOnClick, AttributeListAdapter attributeListAdapter, AttributeField attributeField) {
        this.clearOnClick = clearOnClick;
        this.owner = attributeListAdapter;
        this.textSource = attributeField;
    }

    @Override
    public final void onClick(View view) {
        boolean clear = this.clearOnClick;
        AttributeListAdapter attributeListAdapter = this.owner;
        if (clear) {
            attributeListAdapter.setSelectedLayerName("");
        } else {
            attributeListAdapter.setSelectedLayerName(this.textSource.getUuid());
        }
        // The selection is read back from the adapter after being set, so the callback receives
        // whatever the setter stored.
        attributeListAdapter.getOnLabelClick().invoke(attributeListAdapter.getSelectedLayerName());
        attributeListAdapter.notifyDataSetChanged();
    }
}
