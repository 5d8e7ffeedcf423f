/*
 * Keeps typed references to the feature info sidebar's views, supplied through the constructor in
 * parameter order. The class does no lookup or inflation itself. The root is a public field and is
 * also returned by getRoot.
 */
package app.ui.binding;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding of fragment_ext_feature_info_sidebar (ExtFeatureInfoFragment), which looks the views up
 * and passes them in this order.
 */
public final class FragmentExtFeatureInfoSidebarBinding implements ViewBinding {
  /**
   * Public, so callers can read it directly or through getRoot; both give the same view.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final FloatingActionButton btnLocatePoint;

  @NonNull
  public final ImageButton btnMaximize;

  @NonNull
  public final TextView lblIndex;

  @NonNull
  public final TextView lblLayerName;

  @NonNull
  public final TextView lblRelPosition;

  /**
   * A plain LinearLayout with no adapter, so it shows only the attribute views that its user adds
   * as children.
   */
  @NonNull
  public final LinearLayout lstAttributes;

  @NonNull
  public final TextView txtTitle;

  /**
   * Arguments must come in exactly this order. Several share a type (four TextViews, three
   * ImageButtons), so swapping two of them still compiles but puts content in the wrong view.
   */
  public FragmentExtFeatureInfoSidebarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull ImageButton btnEdit,
      @NonNull FloatingActionButton btnLocatePoint,
      @NonNull ImageButton btnMaximize,
      @NonNull TextView lblIndex,
      @NonNull TextView lblLayerName,
      @NonNull TextView lblRelPosition,
      @NonNull LinearLayout lstAttributes,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnEdit = btnEdit;
    this.btnLocatePoint = btnLocatePoint;
    this.btnMaximize = btnMaximize;
    this.lblIndex = lblIndex;
    this.lblLayerName = lblLayerName;
    this.lblRelPosition = lblRelPosition;
    this.lstAttributes = lstAttributes;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
