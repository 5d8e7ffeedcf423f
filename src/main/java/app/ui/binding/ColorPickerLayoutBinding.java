/*
 * Holds typed references to the views of a color picker screen in one of three layouts, chosen by
 * the constructor called. The LinearLayout-rooted constructor sets layoutVariant 0, and the two
 * ConstraintLayout-rooted ones set 2 and 1. Fields whose widget type changes between layouts are
 * declared as View, and getRoot casts rootView back to the root type its variant was built with.
 */
package app.ui.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import np.com.softwel.swmaps.ui.colorpicker.ColorPicker;

public final class ColorPickerLayoutBinding implements ViewBinding {
  // Which of the layouts served by this binding was bound
  public final int layoutVariant;

  /**
   * ViewGroup so that it can hold either root type; the constructor for each variant fixes which
   * one it is.
   */
  @NonNull
  public final ViewGroup rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPrev;

  @NonNull
  public final ImageButton btnApply;

  /**
   * An ImageButton in variant 0, a Button in variant 2 and a MaterialButton in variant 1.
   */
  @NonNull
  public final View primaryButton;

  @NonNull
  public final View secondaryButton;

  /**
   * ImageButton in variant 0, Button in variant 2, FloatingActionButton in variant 1.
   */
  @NonNull
  public final View tertiaryButton;

  /**
   * A CheckBox only in variant 2; variant 0 passes an ImageButton and variant 1 a TextView.
   */
  @NonNull
  public final View checkBox;

  /**
   * A ConstraintLayout Group only in variant 2; otherwise an ImageButton in variant 0 or a
   * TextView in variant 1.
   */
  @NonNull
  public final View group;

  @NonNull
  public final View valueText;

  @NonNull
  public final View unitText;

  /**
   * Holds the ColorPicker widget only in variant 0; variant 1 passes an EditText and variant 2 a
   * TextInputEditText.
   */
  @NonNull
  public final View colorPicker;

  @NonNull
  public final TextView titleText;

  /**
   * A SeekBar only in variant 0; variant 2 passes a TextInputEditText and variant 1 a TextView.
   */
  @NonNull
  public final View seekBar;

  /**
   * Variant 0: twelve ImageButton parameters follow the root, so swapping two of them still
   * compiles and binds the wrong view to a field.
   */
  public ColorPickerLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnForward, @NonNull ImageButton btnNext, @NonNull ImageButton btnPrev,
      @NonNull ImageButton btnApply, @NonNull ImageButton primaryButton,
      @NonNull ImageButton secondaryButton, @NonNull ImageButton tertiaryButton,
      @NonNull ImageButton checkBox, @NonNull ImageButton group, @NonNull ImageButton valueText,
      @NonNull ImageButton unitText, @NonNull ColorPicker colorPicker, @NonNull TextView titleText,
      @NonNull SeekBar seekBar) {
    this.layoutVariant = 0;
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnApply = btnApply;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.checkBox = checkBox;
    this.group = group;
    this.valueText = valueText;
    this.unitText = unitText;
    this.colorPicker = colorPicker;
    this.titleText = titleText;
    this.seekBar = seekBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Each cast matches the root type of the constructor that set the variant, because
    // layoutVariant is final and set only by these constructors. default takes the same
    // ConstraintLayout cast as variant 1, which is how variant 2 is handled.
    switch (layoutVariant) {
      case 0:
        return (LinearLayout) rootView;
      case 1:
        return (ConstraintLayout) rootView;
      default:
        return (ConstraintLayout) rootView;
    }
  }

  /**
   * Variant 2: primaryButton, secondaryButton and tertiaryButton are plain Buttons, and group is a
   * real Group.
   */
  public ColorPickerLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnForward, @NonNull ImageButton btnNext, @NonNull Button primaryButton,
      @NonNull Button secondaryButton, @NonNull ImageButton btnPrev, @NonNull ImageButton btnApply,
      @NonNull Button tertiaryButton, @NonNull CheckBox checkBox, @NonNull Group group,
      @NonNull TextView titleText, @NonNull TextView valueText, @NonNull TextView unitText,
      @NonNull TextInputEditText colorPicker, @NonNull TextInputEditText seekBar) {
    this.layoutVariant = 2;
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.btnNext = btnNext;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.btnPrev = btnPrev;
    this.btnApply = btnApply;
    this.tertiaryButton = tertiaryButton;
    this.checkBox = checkBox;
    this.group = group;
    this.titleText = titleText;
    this.valueText = valueText;
    this.unitText = unitText;
    this.colorPicker = colorPicker;
    this.seekBar = seekBar;
  }

  /**
   * Variant 1: the three action buttons are Material types, with a FloatingActionButton in
   * tertiaryButton, and colorPicker receives an EditText.
   */
  public ColorPickerLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnForward, @NonNull MaterialButton primaryButton,
      @NonNull MaterialButton secondaryButton, @NonNull FloatingActionButton tertiaryButton,
      @NonNull ImageButton btnNext, @NonNull ImageButton btnPrev, @NonNull ImageButton btnApply,
      @NonNull TextView titleText, @NonNull TextView checkBox, @NonNull TextView group,
      @NonNull TextView valueText, @NonNull TextView unitText, @NonNull EditText colorPicker,
      @NonNull TextView seekBar) {
    this.layoutVariant = 1;
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnApply = btnApply;
    this.titleText = titleText;
    this.checkBox = checkBox;
    this.group = group;
    this.valueText = valueText;
    this.unitText = unitText;
    this.colorPicker = colorPicker;
    this.seekBar = seekBar;
  }
}
