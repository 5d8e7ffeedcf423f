/*
 * Holds typed references to the views of an attribute editor sheet. The references are filled
 * either by inflate, which looks up each required child of sheet_attribute_editor and stops at the
 * first one missing, or directly by one of six constructors. Each constructor sets layoutVariant
 * to its own value from 0 to 5, and overload resolution on the widget types passed in picks which
 * one runs. Fields whose widget differs between variants are therefore declared as View or
 * ViewGroup, and callers must cast them according to layoutVariant. getRoot returns the same root
 * whatever the variant.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import np.com.softwel.swmaps.R;

public final class AttributeEditorSheetBinding implements ViewBinding {
  // Which of the layouts served by this binding was bound
  public final int layoutVariant;

  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAddOption;

  @NonNull
  public final ImageButton btnClose;

  /**
   * Declared as View because the widget varies: an ImageButton in variants 0, 1, 2 and 4, a Button
   * in variant 3 and a ListView in variant 5.
   */
  @NonNull
  public final View btnDelete;

  /**
   * A TextView in variants 0, 1, 3 and 5, an ImageButton in variant 4 and a MaterialCheckBox in
   * variant 2.
   */
  @NonNull
  public final View btnSave;

  /**
   * A ListView only in variant 4; otherwise a TextView in variants 0, 1 and 3, a MaterialCheckBox
   * in variant 2 and a Spinner in variant 5.
   */
  @NonNull
  public final View lstOptions;

  /**
   * A ConstraintLayout in variant 4, a ListView in variant 2, a Spinner in variant 5 and a
   * TextView in variants 0, 1 and 3.
   */
  @NonNull
  public final View optionsView;

  /**
   * ViewGroup is the narrowest type every variant shares here: a Spinner in variants 0, 2, 4 and
   * 5, a ListView in variant 3 and a LinearLayout in variant 1.
   */
  @NonNull
  public final ViewGroup spnAttrType;

  /**
   * SeekBar in variant 0, FloatingActionButton in variant 1, Spinner in variants 2 and 5, CheckBox
   * in variant 3 and EditText in variant 4.
   */
  @NonNull
  public final View txtAttrName;

  /**
   * Typed as TextView because every constructor passes a TextView or a subclass of it; variant 2
   * passes a MaterialCheckBox.
   */
  @NonNull
  public final TextView txtTitle;

  /**
   * Variant 0; the parameter order differs from the field order and from the other constructors,
   * so match arguments by name, not by position.
   */
  public AttributeEditorSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddOption, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDelete, @NonNull TextView txtTitle, @NonNull TextView btnSave,
      @NonNull TextView lstOptions, @NonNull TextView optionsView, @NonNull SeekBar txtAttrName,
      @NonNull Spinner spnAttrType) {
    this.layoutVariant = 0;
    this.rootView = rootView;
    this.btnAddOption = btnAddOption;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.txtTitle = txtTitle;
    this.btnSave = btnSave;
    this.lstOptions = lstOptions;
    this.optionsView = optionsView;
    this.txtAttrName = txtAttrName;
    this.spnAttrType = spnAttrType;
  }

  @NonNull
  public static AttributeEditorSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // Inflated against parent so the layout params come from it, but with attach set to false; the
    // view is never added to parent here, so the caller must attach getRoot itself.
    View rootView = inflater.inflate(R.layout.sheet_attribute_editor, parent, false);
    int id;
    // id always holds the id of the lookup in progress, and each break skips the return and lands
    // on the throw that names that id. Example: if btnSave is found but lstOptions is not, the
    // message names lstOptions and no later lookups run.
    missingId: {
      id = R.id.btnAddOption;
      ImageButton btnAddOption = ViewBindings.findChildViewById(rootView, id);
      if (btnAddOption == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnSave;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // The cast runs only once the four buttons are found; a root that is not a ConstraintLayout
      // throws ClassCastException instead of the missing-view error.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.lstOptions;
      ListView lstOptions = ViewBindings.findChildViewById(rootView, id);
      if (lstOptions == null) {
        break missingId;
      }

      id = R.id.optionsView;
      ConstraintLayout optionsView = ViewBindings.findChildViewById(rootView, id);
      if (optionsView == null) {
        break missingId;
      }

      id = R.id.spnAttrType;
      Spinner spnAttrType = ViewBindings.findChildViewById(rootView, id);
      if (spnAttrType == null) {
        break missingId;
      }

      // The labels below must exist but are not kept in the binding
      id = R.id.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.textView40;
      TextView textView40 = ViewBindings.findChildViewById(rootView, id);
      if (textView40 == null) {
        break missingId;
      }

      id = R.id.textView48;
      TextView textView48 = ViewBindings.findChildViewById(rootView, id);
      if (textView48 == null) {
        break missingId;
      }

      id = R.id.txtAttrName;
      EditText txtAttrName = ViewBindings.findChildViewById(rootView, id);
      if (txtAttrName == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The argument types (ImageButton save button, ListView, ConstraintLayout, Spinner,
      // EditText, TextView) select the variant 4 constructor, so every inflated sheet reports
      // layoutVariant 4.
      return new AttributeEditorSheetBinding(rootLayout, btnAddOption, btnClose, btnDelete,
          btnSave, lstOptions, optionsView, spnAttrType, txtAttrName, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  @NonNull
  public View getRoot() {
    // Every branch returns the same field, so the result never depends on layoutVariant, and
    // values outside 0 to 4, such as variant 5, reach rootView through default.
    switch (layoutVariant) {
      case 0:
        return rootView;
      case 1:
        return rootView;
      case 2:
        return rootView;
      case 3:
        return rootView;
      case 4:
        return rootView;
      default:
        return rootView;
    }
  }

  /**
   * Variant 3: the only constructor that takes btnDelete as a Button and spnAttrType as a
   * ListView.
   */
  public AttributeEditorSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddOption, @NonNull ImageButton btnClose, @NonNull Button btnDelete,
      @NonNull CheckBox txtAttrName, @NonNull TextView txtTitle, @NonNull TextView btnSave,
      @NonNull TextView lstOptions, @NonNull TextView optionsView, @NonNull ListView spnAttrType) {
    this.layoutVariant = 3;
    this.rootView = rootView;
    this.btnAddOption = btnAddOption;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.txtAttrName = txtAttrName;
    this.txtTitle = txtTitle;
    this.btnSave = btnSave;
    this.lstOptions = lstOptions;
    this.optionsView = optionsView;
    this.spnAttrType = spnAttrType;
  }

  /**
   * Variant 4, the one inflate uses; each field receives the widget type looked up in
   * sheet_attribute_editor.
   */
  public AttributeEditorSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddOption, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnSave, @NonNull ListView lstOptions,
      @NonNull ConstraintLayout optionsView, @NonNull Spinner spnAttrType,
      @NonNull EditText txtAttrName, @NonNull TextView txtTitle) {
    this.layoutVariant = 4;
    this.rootView = rootView;
    this.btnAddOption = btnAddOption;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.btnSave = btnSave;
    this.lstOptions = lstOptions;
    this.optionsView = optionsView;
    this.spnAttrType = spnAttrType;
    this.txtAttrName = txtAttrName;
    this.txtTitle = txtTitle;
  }

  /**
   * Variant 2: three MaterialCheckBox arguments fill txtTitle, btnSave and lstOptions.
   */
  public AttributeEditorSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddOption, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDelete, @NonNull MaterialCheckBox txtTitle,
      @NonNull MaterialCheckBox btnSave, @NonNull MaterialCheckBox lstOptions,
      @NonNull ListView optionsView, @NonNull Spinner spnAttrType, @NonNull Spinner txtAttrName) {
    this.layoutVariant = 2;
    this.rootView = rootView;
    this.btnAddOption = btnAddOption;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.txtTitle = txtTitle;
    this.btnSave = btnSave;
    this.lstOptions = lstOptions;
    this.optionsView = optionsView;
    this.spnAttrType = spnAttrType;
    this.txtAttrName = txtAttrName;
  }

  /**
   * Variant 5: btnDelete receives a ListView, and four Spinners fill spnAttrType, lstOptions,
   * optionsView and txtAttrName.
   */
  public AttributeEditorSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddOption, @NonNull ImageButton btnClose, @NonNull TextView txtTitle,
      @NonNull TextView btnSave, @NonNull ListView btnDelete, @NonNull Spinner spnAttrType,
      @NonNull Spinner lstOptions, @NonNull Spinner optionsView, @NonNull Spinner txtAttrName) {
    this.layoutVariant = 5;
    this.rootView = rootView;
    this.btnAddOption = btnAddOption;
    this.btnClose = btnClose;
    this.txtTitle = txtTitle;
    this.btnSave = btnSave;
    this.btnDelete = btnDelete;
    this.spnAttrType = spnAttrType;
    this.lstOptions = lstOptions;
    this.optionsView = optionsView;
    this.txtAttrName = txtAttrName;
  }

  /**
   * Variant 1: txtAttrName receives a FloatingActionButton and spnAttrType a LinearLayout.
   */
  public AttributeEditorSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddOption, @NonNull ImageButton btnClose,
      @NonNull FloatingActionButton txtAttrName, @NonNull ImageButton btnDelete,
      @NonNull TextView txtTitle, @NonNull TextView btnSave, @NonNull TextView lstOptions,
      @NonNull LinearLayout spnAttrType, @NonNull TextView optionsView) {
    this.layoutVariant = 1;
    this.rootView = rootView;
    this.btnAddOption = btnAddOption;
    this.btnClose = btnClose;
    this.txtAttrName = txtAttrName;
    this.btnDelete = btnDelete;
    this.txtTitle = txtTitle;
    this.btnSave = btnSave;
    this.lstOptions = lstOptions;
    this.spnAttrType = spnAttrType;
    this.optionsView = optionsView;
  }
}
