/*
 * Builds the view holder for one attribute row. inflate looks up six child views and throws naming
 * the first missing one; otherwise it wraps them with the LinearLayout root. The fields keep the
 * widgets for the list to fill in.
 */
package app.db;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import np.com.softwel.swmaps.R;
import np.com.softwel.swmaps.libs.ui.NonScrollListView;

/**
 * Binding of row_item_attribute as one attribute row of AttributeListFragment: the field name
 * (attributeFieldLabel), a text box, an options spinner, a media button, a checklist and a
 * secondary label (attributeLabel) under the value.
 */
public final class AttributeItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Bound from lblValidation, not from a view named like this field.
   */
  @NonNull
  public final TextView attributeLabel;

  /**
   * Bound from spnAttrValue.
   */
  @NonNull
  public final Spinner attributeValues;

  @NonNull
  public final EditText attributeFieldValue;

  /**
   * Bound from btnMediaAttr.
   */
  @NonNull
  public final AppCompatImageButton attributeFieldIcon;

  /**
   * Bound from lblAttributeName.
   */
  @NonNull
  public final TextView attributeFieldLabel;

  @NonNull
  public final NonScrollListView checklist;

  public AttributeItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView attributeLabel,
      @NonNull Spinner attributeValues,
      @NonNull EditText attributeFieldValue,
      @NonNull AppCompatImageButton attributeFieldIcon,
      @NonNull TextView attributeFieldLabel,
      @NonNull NonScrollListView checklist) {
    this.rootView = rootView;
    this.attributeLabel = attributeLabel;
    this.attributeValues = attributeValues;
    this.attributeFieldValue = attributeFieldValue;
    this.attributeFieldIcon = attributeFieldIcon;
    this.attributeFieldLabel = attributeFieldLabel;
    this.checklist = checklist;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /** Inflates row_item_attribute without a parent; the caller adds the root to its list. */
  @NonNull
  public static AttributeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes from the XML are dropped, and the parent
    // gives it default parameters when the root is added.
    View view = inflater.inflate(R.layout.row_item_attribute, null, false);
    // id always holds the last id looked up, so when a lookup fails the nested ifs fall through
    // with that view's id.
    int id = R.id.lblValidation;
    TextView attributeLabel = ViewBindings.findChildViewById(view, id);
    if (attributeLabel != null) {
      id = R.id.spnAttrValue;
      Spinner attributeValues = ViewBindings.findChildViewById(view, id);
      if (attributeValues != null) {
        id = R.id.txtAttributeValue;
        EditText attributeFieldValue = ViewBindings.findChildViewById(view, id);
        if (attributeFieldValue != null) {
          id = R.id.btnMediaAttr;
          AppCompatImageButton attributeFieldIcon = ViewBindings.findChildViewById(view, id);
          if (attributeFieldIcon != null) {
            id = R.id.lblAttributeName;
            TextView attributeFieldLabel = ViewBindings.findChildViewById(view, id);
            if (attributeFieldLabel != null) {
              id = R.id.checklist;
              NonScrollListView checklist = ViewBindings.findChildViewById(view, id);
              if (checklist != null) {
                // The cast assumes the layout's root is a LinearLayout; another root type throws
                // ClassCastException.
                return new AttributeItemBinding((LinearLayout) view, attributeLabel, attributeValues,
                    attributeFieldValue, attributeFieldIcon, attributeFieldLabel, checklist);
              }
            }
          }
        }
      }
    }
    // Reached only when some lookup returned null; getResourceName turns the id into its
    // package:type/name form for the message.
    throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
  }
}
