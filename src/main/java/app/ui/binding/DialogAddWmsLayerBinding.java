/*
 * Holds the add-WMS-layer dialog's views as fields set once by the constructor. The class has no
 * lookup or inflation of its own, so the caller finds each view and passes it in. getRoot returns
 * the root exactly as it was given.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Binding for dialog_add_wms_layer (AddWmsLayerDialog).
 */
public final class DialogAddWmsLayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Stored next to txtWmsName, but the binding does not link the button to that field; any
   * connection between them is made by the dialog.
   */
  @NonNull
  public final Button btnSelectWmsLayer;

  @NonNull
  public final CheckBox chkCached;

  @NonNull
  public final EditText txtName;

  @NonNull
  public final EditText txtUrl;

  /**
   * Unlike the two plain EditText fields, this one is a Material TextInputEditText, so any code
   * that reads it needs that type.
   */
  @NonNull
  public final TextInputEditText txtWmsName;

  public DialogAddWmsLayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnSelectWmsLayer, @NonNull CheckBox chkCached, @NonNull EditText txtName,
      @NonNull EditText txtUrl, @NonNull TextInputEditText txtWmsName) {
    this.rootView = rootView;
    this.btnSelectWmsLayer = btnSelectWmsLayer;
    this.chkCached = chkCached;
    this.txtName = txtName;
    this.txtUrl = txtUrl;
    this.txtWmsName = txtWmsName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
