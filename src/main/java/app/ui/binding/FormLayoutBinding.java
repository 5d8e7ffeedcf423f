/*
 * Holds typed references to a form's views. bind builds variant 0 by reading the children of a
 * ScrollView-rooted layout, and two ConstraintLayout-rooted constructors set variants 1 and 2.
 * Fields whose widget type differs between variants are declared as View, and getRoot casts
 * rootView back to the root type that each variant was built with.
 */
package app.ui.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import np.com.softwel.swmaps.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FormLayoutBinding implements ViewBinding {
  // Which of the layouts served by this binding was bound
  public final int layoutVariant;

  @NonNull
  public final ViewGroup rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  /**
   * A Spinner in variant 0 and an ImageButton in variants 1 and 2.
   */
  @NonNull
  public final View spinnerFirst;

  /**
   * A Spinner in variant 0, an ImageButton in variant 1 and a Button in variant 2.
   */
  @NonNull
  public final View spinnerSecond;

  /**
   * A TextInputEditText in variants 0 and 2 but an ImageButton in variant 1.
   */
  @NonNull
  public final View inputName;

  @NonNull
  public final View inputLayoutName;

  /**
   * A TextInputEditText in variant 0, an ImageButton in variant 1 and an ImageView in variant 2.
   */
  @NonNull
  public final View inputValue;

  @NonNull
  public final View inputLayoutValue;

  @NonNull
  public final View inputExtra;

  /**
   * A TextInputLayout only in variant 0; an EditText in variant 1 and a TextView in variant 2.
   */
  @NonNull
  public final View inputLayoutExtra;

  /**
   * Variant 0, the constructor bind calls and the only one with a ScrollView root.
   */
  public FormLayoutBinding(@NonNull ScrollView rootView, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull Spinner spinnerFirst,
      @NonNull Spinner spinnerSecond, @NonNull TextInputEditText inputName,
      @NonNull TextInputLayout inputLayoutName, @NonNull TextInputEditText inputValue,
      @NonNull TextInputLayout inputLayoutValue, @NonNull TextInputEditText inputExtra,
      @NonNull TextInputLayout inputLayoutExtra) {
    this.layoutVariant = 0;
    this.rootView = rootView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.spinnerFirst = spinnerFirst;
    this.spinnerSecond = spinnerSecond;
    this.inputName = inputName;
    this.inputLayoutName = inputLayoutName;
    this.inputValue = inputValue;
    this.inputLayoutValue = inputLayoutValue;
    this.inputExtra = inputExtra;
    this.inputLayoutExtra = inputLayoutExtra;
  }

  @Override
  @NonNull
  public View getRoot() {
    // The casts hold for every object built here, since each constructor fixes both the variant
    // and the root type; variant 2 and any other value take the ConstraintLayout branch through
    // default.
    switch (layoutVariant) {
      case 0:
        return (ScrollView) rootView;
      case 1:
        return (ConstraintLayout) rootView;
      default:
        return (ConstraintLayout) rootView;
    }
  }

  /**
   * Variant 1: seven ImageButtons fill the spinner, input and two input-layout fields, and
   * inputLayoutExtra receives an EditText.
   */
  public FormLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton spinnerFirst,
      @NonNull ImageButton spinnerSecond, @NonNull ImageButton inputName,
      @NonNull ImageButton inputValue, @NonNull ImageButton inputExtra,
      @NonNull ImageButton inputLayoutName, @NonNull ImageButton inputLayoutValue,
      @NonNull TextView titleText, @NonNull TextView subtitleText,
      @NonNull EditText inputLayoutExtra) {
    this.layoutVariant = 1;
    this.rootView = rootView;
    this.spinnerFirst = spinnerFirst;
    this.spinnerSecond = spinnerSecond;
    this.inputName = inputName;
    this.inputValue = inputValue;
    this.inputExtra = inputExtra;
    this.inputLayoutName = inputLayoutName;
    this.inputLayoutValue = inputLayoutValue;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.inputLayoutExtra = inputLayoutExtra;
  }

  /**
   * Variant 2: the parameter order differs from the field declaration order, so match arguments by
   * name.
   */
  public FormLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton spinnerFirst,
      @NonNull Button spinnerSecond, @NonNull ImageView inputValue, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull TextView inputExtra,
      @NonNull TextView inputLayoutName, @NonNull TextView inputLayoutValue,
      @NonNull TextView inputLayoutExtra, @NonNull TextInputEditText inputName) {
    this.layoutVariant = 2;
    this.rootView = rootView;
    this.spinnerFirst = spinnerFirst;
    this.spinnerSecond = spinnerSecond;
    this.inputValue = inputValue;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.inputExtra = inputExtra;
    this.inputLayoutName = inputLayoutName;
    this.inputLayoutValue = inputLayoutValue;
    this.inputLayoutExtra = inputLayoutExtra;
    this.inputName = inputName;
  }
  /**
   * Binds variant 0 (dialog_add_coordinate) and names the first view that is missing.
   */
  @NonNull
  public static FormLayoutBinding bind(@NonNull View rootView) {
    // The 0 is overwritten before the first lookup, so the thrown message always names an id that
    // was actually looked up.
    int id = 0;
    // Each failed lookup breaks to the throw with id still set to that view. Example: if
    // crsSpinner is found but elevationSpinner is not, the message names elevationSpinner, and the
    // lookups after it never run.
    missingId: {
      id = R.id.lblUtmZone;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) break missingId;
      id = R.id.lblElevationUnit;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) break missingId;
      id = R.id.crsSpinner;
      Spinner spinnerFirst = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFirst == null) break missingId;
      id = R.id.elevationSpinner;
      Spinner spinnerSecond = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSecond == null) break missingId;
      // The Y pair fills the name fields, the X pair the value fields and the Z pair the extra
      // fields.
      id = R.id.txtCoordY;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) break missingId;
      id = R.id.yInputLayout;
      TextInputLayout inputLayoutName = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutName == null) break missingId;
      id = R.id.txtCoordX;
      TextInputEditText inputValue = ViewBindings.findChildViewById(rootView, id);
      if (inputValue == null) break missingId;
      id = R.id.xInputLayout;
      TextInputLayout inputLayoutValue = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutValue == null) break missingId;
      id = R.id.txtCoordZ;
      TextInputEditText inputExtra = ViewBindings.findChildViewById(rootView, id);
      if (inputExtra == null) break missingId;
      id = R.id.zInputLayout;
      TextInputLayout inputLayoutExtra = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutExtra == null) break missingId;
      // Casting to ScrollView throws ClassCastException if the root has another type; this happens
      // only after all ten lookups have succeeded.
      return new FormLayoutBinding((ScrollView) rootView, titleText, subtitleText, spinnerFirst,
          spinnerSecond, inputName, inputLayoutName, inputValue, inputLayoutValue, inputExtra,
          inputLayoutExtra);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
