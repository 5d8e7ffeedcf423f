/*
 * Gives typed access to a form made of two spinners, seven datum text inputs, a name input, a
 * title and close and save buttons. The constructor stores the views unchanged and performs no
 * lookup, so whoever builds the binding supplies them in field order. The root is kept private and
 * is reached only through getRoot.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputEditText;

public final class NepalmutmCrsBinding implements ViewBinding {
  /**
   * Private, unlike the other view fields, so outside code gets the root only via getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnSave;

  @NonNull
  public final Spinner spinnerProjection;

  @NonNull
  public final Spinner spinnerZone;

  @NonNull
  public final TextInputEditText txtDatumRx;

  @NonNull
  public final TextInputEditText txtDatumRy;

  @NonNull
  public final TextInputEditText txtDatumRz;

  @NonNull
  public final TextInputEditText txtDatumScale;

  @NonNull
  public final TextInputEditText txtDatumTx;

  @NonNull
  public final TextInputEditText txtDatumTy;

  @NonNull
  public final TextInputEditText txtDatumTz;

  @NonNull
  public final TextInputEditText txtName;

  @NonNull
  public final TextView txtTitle;

  /**
   * The seven datum inputs are adjacent parameters of the same type. Their order must match the
   * field order exactly, or values will be read from the wrong box with no compile error.
   */
  public NepalmutmCrsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull ImageButton btnSave,
      @NonNull Spinner spinnerProjection,
      @NonNull Spinner spinnerZone,
      @NonNull TextInputEditText txtDatumRx,
      @NonNull TextInputEditText txtDatumRy,
      @NonNull TextInputEditText txtDatumRz,
      @NonNull TextInputEditText txtDatumScale,
      @NonNull TextInputEditText txtDatumTx,
      @NonNull TextInputEditText txtDatumTy,
      @NonNull TextInputEditText txtDatumTz,
      @NonNull TextInputEditText txtName,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSave = btnSave;
    this.spinnerProjection = spinnerProjection;
    this.spinnerZone = spinnerZone;
    this.txtDatumRx = txtDatumRx;
    this.txtDatumRy = txtDatumRy;
    this.txtDatumRz = txtDatumRz;
    this.txtDatumScale = txtDatumScale;
    this.txtDatumTx = txtDatumTx;
    this.txtDatumTy = txtDatumTy;
    this.txtDatumTz = txtDatumTz;
    this.txtName = txtName;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
