/*
 * Wraps the sheet's root, a close button and the lstGpkgLayers list. The constructor stores them
 * unchanged, and getRoot exposes the private root.
 */
package app.ui.binding;

import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for sheet_geopackage_layer (GeoPackageLayerFragment).
 */
public final class SheetGeopackageLayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  /**
   * A ListView, so the rows shown come from an adapter the caller sets.
   */
  @NonNull
  public final ListView lstGpkgLayers;

  public SheetGeopackageLayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull ListView lstGpkgLayers) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.lstGpkgLayers = lstGpkgLayers;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
