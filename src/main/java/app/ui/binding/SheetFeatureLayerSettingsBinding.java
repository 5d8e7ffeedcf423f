/*
 * Holds the layer settings sheet's views: an add-attribute button, a close button, an attribute
 * list, a label field spinner and two layer name texts. The constructor only stores them. The root
 * is private and reached through getRoot.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for sheet_feature_layer_settings (LayerSettingsFragment).
 */
public final class SheetFeatureLayerSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAddLayerAttr;

  @NonNull
  public final ImageButton btnClose;

  /**
   * A ListView, so its rows come from whatever adapter the caller sets on it.
   */
  @NonNull
  public final ListView lstAttributes;

  @NonNull
  public final Spinner spnLabelField;

  @NonNull
  public final TextView txtLayerName;

  @NonNull
  public final TextView txtLayerRename;

  /**
   * txtLayerName and txtLayerRename are adjacent TextView parameters, so swapping them at the call
   * site compiles without complaint.
   */
  public SheetFeatureLayerSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddLayerAttr, @NonNull ImageButton btnClose,
      @NonNull ListView lstAttributes, @NonNull Spinner spnLabelField,
      @NonNull TextView txtLayerName, @NonNull TextView txtLayerRename) {
    this.rootView = rootView;
    this.btnAddLayerAttr = btnAddLayerAttr;
    this.btnClose = btnClose;
    this.lstAttributes = lstAttributes;
    this.spnLabelField = spnLabelField;
    this.txtLayerName = txtLayerName;
    this.txtLayerRename = txtLayerRename;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
