/*
 * Holds the add-feature-layer dialog's root and the three views that the dialog reads and wires.
 * The class has no inflate or bind of its own, so the caller has to find each view and pass it in.
 * Everything is set once and never changes.
 */
package app.ui.binding;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for dialog_add_feature_layer (AddFeatureLayerDialog).
 */
public final class DialogAddFeatureLayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnLayerSymbol;

  @NonNull
  public final Spinner spnLayerType;

  @NonNull
  public final EditText txtLayerName;

  /**
   * No checks run here, so callers must pass views that were already found and are non-null.
   */
  public DialogAddFeatureLayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnLayerSymbol, @NonNull Spinner spnLayerType,
      @NonNull EditText txtLayerName) {
    this.rootView = rootView;
    this.btnLayerSymbol = btnLayerSymbol;
    this.spnLayerType = spnLayerType;
    this.txtLayerName = txtLayerName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
