/*
 * Binds the colour picker dialog. inflate builds the layout with no parent, and the constructor
 * then looks up every child, so a binding exists only once all fifteen views are found. A missing
 * id throws at once and the exception names that id. The layout's top view must be a LinearLayout
 * for the cast in inflate to succeed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import np.com.softwel.swmaps.R;
import np.com.softwel.swmaps.ui.colorpicker.ColorPicker;

/**
 * Binding for dialog_color_picker (ColorPickerDialog): twelve preset colour buttons, the free
 * picker and the opacity row.
 */
public final class DialogColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The twelve fixed colour buttons carry no colour values or handlers here; what each one applies
   * is decided by the code using the binding.
   */
  @NonNull
  public final ImageButton btnRed;

  @NonNull
  public final ImageButton btnMaroon;

  @NonNull
  public final ImageButton btnYellow;

  @NonNull
  public final ImageButton btnOrange;

  @NonNull
  public final ImageButton btnGreen;

  @NonNull
  public final ImageButton btnAqua;

  @NonNull
  public final ImageButton btnBlue;

  @NonNull
  public final ImageButton btnNavy;

  @NonNull
  public final ImageButton btnFuchsia;

  @NonNull
  public final ImageButton btnWhite;

  @NonNull
  public final ImageButton btnGray;

  @NonNull
  public final ImageButton btnBlack;

  @NonNull
  public final ColorPicker colorPicker;

  @NonNull
  public final TextView lblOpacity;

  @NonNull
  public final SeekBar seekOpacity;

  /**
   * The constructor is private, so inflate is the only way to get a binding. Lookups run in field
   * order, and the first absent view stops construction.
   */
  private DialogColorPickerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // Each result is cast to its field type, so a view of another class under that id throws
    // ClassCastException rather than the missing-view error.
    this.btnRed = (ImageButton) find(rootView, R.id.btnRed);
    this.btnMaroon = (ImageButton) find(rootView, R.id.btnMaroon);
    this.btnYellow = (ImageButton) find(rootView, R.id.btnYellow);
    this.btnOrange = (ImageButton) find(rootView, R.id.btnOrange);
    this.btnGreen = (ImageButton) find(rootView, R.id.btnGreen);
    this.btnAqua = (ImageButton) find(rootView, R.id.btnAqua);
    this.btnBlue = (ImageButton) find(rootView, R.id.btnBlue);
    this.btnNavy = (ImageButton) find(rootView, R.id.btnNavy);
    this.btnFuchsia = (ImageButton) find(rootView, R.id.btnFuchsia);
    this.btnWhite = (ImageButton) find(rootView, R.id.btnWhite);
    this.btnGray = (ImageButton) find(rootView, R.id.btnGray);
    this.btnBlack = (ImageButton) find(rootView, R.id.btnBlack);
    this.colorPicker = (ColorPicker) find(rootView, R.id.colorPicker);
    this.lblOpacity = (TextView) find(rootView, R.id.lblOpacity);
    this.seekOpacity = (SeekBar) find(rootView, R.id.seekOpacity);
  }

  /**
   * Shared lookup for the constructor. It returns the child view, or throws a NullPointerException
   * whose message ends with the id's resource name.
   */
  private static View find(View rootView, int id) {
    View view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException(
          "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  @NonNull
  public static DialogColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller has to place the returned root
    // itself.
    View root = inflater.inflate(R.layout.dialog_color_picker, null, false);
    return new DialogColorPickerBinding((LinearLayout) root);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
