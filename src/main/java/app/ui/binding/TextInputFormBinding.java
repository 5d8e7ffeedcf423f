/*
 * Holds references to a small form's views in one of several layouts. A general constructor takes
 * the variant number from the caller, while two others set it to 0 and 3. Most fields are typed
 * View because the widget behind each one changes between variants. getRoot casts rootView back to
 * LinearLayout for variant 1 and to ConstraintLayout for every other value.
 */
package app.ui.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class TextInputFormBinding implements ViewBinding {
  // Which of the layouts served by this binding was bound
  public final int layoutVariant;

  @NonNull
  public final ViewGroup rootView;

  @NonNull
  public final View firstLayout;

  @NonNull
  public final TextView firstField;

  @NonNull
  public final View thirdLayout;

  @NonNull
  public final View secondLayout;

  @NonNull
  public final View thirdField;

  @NonNull
  public final TextView secondField;

  @NonNull
  public final View fourthLayout;

  /**
   * The caller chooses layoutVariant, so rootView must be a LinearLayout when it is 1 and a
   * ConstraintLayout for any other value, or getRoot throws ClassCastException. Example: a
   * FrameLayout root with variant 2 fails on the first getRoot call.
   */
  public TextInputFormBinding(@NonNull ViewGroup rootView, @NonNull View firstLayout,
      @NonNull Button firstField, @NonNull View secondLayout, @NonNull TextView secondField,
      @NonNull View thirdLayout, @NonNull View thirdField, @NonNull View fourthLayout,
      int layoutVariant) {
    this.layoutVariant = layoutVariant;
    this.rootView = rootView;
    this.firstLayout = firstLayout;
    this.firstField = firstField;
    this.secondLayout = secondLayout;
    this.secondField = secondField;
    this.thirdLayout = thirdLayout;
    this.thirdField = thirdField;
    this.fourthLayout = fourthLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Variants 0, 2, 3 and any unlisted value share the ConstraintLayout cast; only variant 1
    // expects a LinearLayout.
    switch (layoutVariant) {
      case 0:
        return (ConstraintLayout) rootView;
      case 1:
        return (LinearLayout) rootView;
      case 2:
        return (ConstraintLayout) rootView;
      default:
        return (ConstraintLayout) rootView;
    }
  }

  /**
   * Variant 0: TextInputEditTexts fill firstLayout, firstField, secondLayout and secondField, and
   * TextInputLayouts fill thirdLayout, thirdField and fourthLayout.
   */
  public TextInputFormBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText firstLayout, @NonNull TextInputEditText firstField,
      @NonNull TextInputLayout thirdLayout, @NonNull TextInputEditText secondLayout,
      @NonNull TextInputLayout thirdField, @NonNull TextInputEditText secondField,
      @NonNull TextInputLayout fourthLayout) {
    this.layoutVariant = 0;
    this.rootView = rootView;
    this.firstLayout = firstLayout;
    this.firstField = firstField;
    this.thirdLayout = thirdLayout;
    this.secondLayout = secondLayout;
    this.thirdField = thirdField;
    this.secondField = secondField;
    this.fourthLayout = fourthLayout;
  }

  /**
   * Variant 3: firstField is a Button, secondLayout an ImageButton, thirdLayout a ListView and
   * thirdField a Spinner.
   */
  public TextInputFormBinding(@NonNull ConstraintLayout rootView, @NonNull Button firstField,
      @NonNull ImageButton secondLayout, @NonNull TextView secondField,
      @NonNull ListView thirdLayout, @NonNull Spinner thirdField,
      @NonNull TextInputEditText firstLayout, @NonNull TextView fourthLayout) {
    this.layoutVariant = 3;
    this.rootView = rootView;
    this.firstField = firstField;
    this.secondLayout = secondLayout;
    this.secondField = secondField;
    this.thirdLayout = thirdLayout;
    this.thirdField = thirdField;
    this.firstLayout = firstLayout;
    this.fourthLayout = fourthLayout;
  }
}
