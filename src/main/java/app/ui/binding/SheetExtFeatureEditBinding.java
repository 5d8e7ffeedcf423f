/*
 * Wraps the feature edit sheet's root, its close and save buttons and the container the attributes
 * are listed in. The constructor stores them as given.
 */
package app.ui.binding;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of sheet_ext_feature_edit (FeatureEditSheet), which looks the views up and passes them
 * in this order.
 */
public final class SheetExtFeatureEditBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnSave;

  /**
   * A LinearLayout rather than a ListView despite the lst prefix. Attribute rows are therefore its
   * child views, with no adapter or recycling.
   */
  @NonNull
  public final LinearLayout lstAttributes;

  public SheetExtFeatureEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull Button btnSave,
      @NonNull LinearLayout lstAttributes) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSave = btnSave;
    this.lstAttributes = lstAttributes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
