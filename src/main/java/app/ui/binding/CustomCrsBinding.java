/*
 * Binds the custom CRS sheet's layout to typed fields. inflate builds the view tree and hands it
 * to bind, which finds each required child by id and passes them all to the constructor. The
 * fields cover the system name, the projection parameters, the ellipsoid's a and f, and a datum
 * shift of three translations, three rotations and a scale. A missing view fails at bind time with
 * an exception naming the first absent id, so no partly filled binding is ever returned.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputEditText;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import np.com.softwel.swmaps.R;

public final class CustomCrsBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to ConstraintLayout, so the layout's top
   * view must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The binding stores the close and save buttons but attaches no click handlers; those are set by
   * the code that owns the binding.
   */
  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnSave;

  /**
   * Projection inputs start here. The binding parses nothing, so any numeric conversion of this
   * text happens outside this class.
   */
  @NonNull
  public final TextInputEditText txtCentralMeridian;

  /**
   * Rotation inputs of the datum shift; together with Tx to Tz and the scale they make seven
   * values.
   */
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
  public final TextInputEditText txtEllipsoidA;

  @NonNull
  public final TextInputEditText txtEllipsoidF;

  @NonNull
  public final TextInputEditText txtFalseEasting;

  @NonNull
  public final TextInputEditText txtFalseNorthing;

  @NonNull
  public final TextInputEditText txtName;

  @NonNull
  public final TextInputEditText txtScaleFactor;

  @NonNull
  public final TextView txtTitle;

  /**
   * Takes views that have already been found. Every argument is non-null by contract, and bind
   * ensures this by checking each view before the call.
   */
  public CustomCrsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull ImageButton btnSave,
      @NonNull TextInputEditText txtCentralMeridian,
      @NonNull TextInputEditText txtDatumRx,
      @NonNull TextInputEditText txtDatumRy,
      @NonNull TextInputEditText txtDatumRz,
      @NonNull TextInputEditText txtDatumScale,
      @NonNull TextInputEditText txtDatumTx,
      @NonNull TextInputEditText txtDatumTy,
      @NonNull TextInputEditText txtDatumTz,
      @NonNull TextInputEditText txtEllipsoidA,
      @NonNull TextInputEditText txtEllipsoidF,
      @NonNull TextInputEditText txtFalseEasting,
      @NonNull TextInputEditText txtFalseNorthing,
      @NonNull TextInputEditText txtName,
      @NonNull TextInputEditText txtScaleFactor,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSave = btnSave;
    this.txtCentralMeridian = txtCentralMeridian;
    this.txtDatumRx = txtDatumRx;
    this.txtDatumRy = txtDatumRy;
    this.txtDatumRz = txtDatumRz;
    this.txtDatumScale = txtDatumScale;
    this.txtDatumTx = txtDatumTx;
    this.txtDatumTy = txtDatumTy;
    this.txtDatumTz = txtDatumTz;
    this.txtEllipsoidA = txtEllipsoidA;
    this.txtEllipsoidF = txtEllipsoidF;
    this.txtFalseEasting = txtFalseEasting;
    this.txtFalseNorthing = txtFalseNorthing;
    this.txtName = txtName;
    this.txtScaleFactor = txtScaleFactor;
    this.txtTitle = txtTitle;
  }

  /**
   * Satisfies ViewBinding, so a caller can use the sheet's root without knowing its layout type.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomCrsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is never attached during inflation; parent, when given, only supplies the root's
    // layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.sheet_custom_crs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind validates the fresh tree, so a layout that lacks a view fails here rather than on first
    // use.
    return bind(root);
  }

  /**
   * Works on any view, not only one from inflate. The final cast requires rootView itself to be a
   * ConstraintLayout.
   */
  @NonNull
  public static CustomCrsBinding bind(@NonNull View rootView) {
    // Looks each view up by id and names the first one that is missing
    int id = 0;
    // The labelled block lets each failed lookup break out to the error path below it; only a
    // complete set of lookups returns from inside the block.
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed. For
      // example, if txtDatumRx is absent, the lookups stop there and the message names txtDatumRx,
      // not any later view.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }
      id = R.id.btnSave;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }
      id = R.id.txtCentralMeridian;
      TextInputEditText txtCentralMeridian = ViewBindings.findChildViewById(rootView, id);
      if (txtCentralMeridian == null) {
        break missingId;
      }
      id = R.id.txtDatumRx;
      TextInputEditText txtDatumRx = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumRx == null) {
        break missingId;
      }
      id = R.id.txtDatumRy;
      TextInputEditText txtDatumRy = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumRy == null) {
        break missingId;
      }
      id = R.id.txtDatumRz;
      TextInputEditText txtDatumRz = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumRz == null) {
        break missingId;
      }
      id = R.id.txtDatumScale;
      TextInputEditText txtDatumScale = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumScale == null) {
        break missingId;
      }
      id = R.id.txtDatumTx;
      TextInputEditText txtDatumTx = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumTx == null) {
        break missingId;
      }
      id = R.id.txtDatumTy;
      TextInputEditText txtDatumTy = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumTy == null) {
        break missingId;
      }
      id = R.id.txtDatumTz;
      TextInputEditText txtDatumTz = ViewBindings.findChildViewById(rootView, id);
      if (txtDatumTz == null) {
        break missingId;
      }
      id = R.id.txtEllipsoidA;
      TextInputEditText txtEllipsoidA = ViewBindings.findChildViewById(rootView, id);
      if (txtEllipsoidA == null) {
        break missingId;
      }
      id = R.id.txtEllipsoidF;
      TextInputEditText txtEllipsoidF = ViewBindings.findChildViewById(rootView, id);
      if (txtEllipsoidF == null) {
        break missingId;
      }
      id = R.id.txtFalseEasting;
      TextInputEditText txtFalseEasting = ViewBindings.findChildViewById(rootView, id);
      if (txtFalseEasting == null) {
        break missingId;
      }
      id = R.id.txtFalseNorthing;
      TextInputEditText txtFalseNorthing = ViewBindings.findChildViewById(rootView, id);
      if (txtFalseNorthing == null) {
        break missingId;
      }
      id = R.id.txtName;
      TextInputEditText txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }
      id = R.id.txtScaleFactor;
      TextInputEditText txtScaleFactor = ViewBindings.findChildViewById(rootView, id);
      if (txtScaleFactor == null) {
        break missingId;
      }
      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }
      // Every lookup succeeded, so all seventeen child views passed here are non-null.
      return new CustomCrsBinding((ConstraintLayout) rootView, btnClose, btnSave, txtCentralMeridian, txtDatumRx, txtDatumRy, txtDatumRz, txtDatumScale, txtDatumTx, txtDatumTy, txtDatumTz, txtEllipsoidA, txtEllipsoidF, txtFalseEasting, txtFalseNorthing, txtName, txtScaleFactor, txtTitle);
    }
    // Converts the numeric id into its resource name for the message; this code is reached only
    // after a break.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, the same kind of failure a null required view would cause,
    // with the resource name appended to the fixed text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
