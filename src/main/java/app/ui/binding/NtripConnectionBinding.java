/*
 * Serves as one typed holder for whichever of three unrelated layouts was inflated: a connection
 * form, a layer list row or a layer style sheet. Java picks the overload from the static type of
 * the root argument (ScrollView, CardView or ConstraintLayout), and each overload also needs its
 * own set of views. layoutVariant comes from the caller and is not derived from the root. Code
 * using the binding should branch on it before touching any group-specific field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binding shared by three layouts: dialog_ntrip_connection (variant 0), row_item_layer (variant 1)
 * and sheet_external_layer_style (variant 2). Each constructor fills only its own layout's views;
 * the fields of the other layouts stay null.
 */
public final class NtripConnectionBinding implements ViewBinding {
  // Which of the layouts served by this binding was bound
  public final int layoutVariant;

  /**
   * Typed as plain View because the three roots share no narrower type. A caller needing the
   * ScrollView, CardView or ConstraintLayout API must cast, choosing the type by layoutVariant.
   */
  @NonNull
  private final View rootView;

  // dialog_ntrip_connection
  public final ImageButton btnScanMountpoint;
  public final ImageButton btnShowPwd;
  public final CheckBox chkSendGGA;
  public final RadioButton rdoNtripV1;
  public final RadioButton rdoNtripV2;
  public final TextInputEditText txtAddress;
  public final TextInputEditText txtMountpoint;
  public final TextInputEditText txtName;
  public final TextInputEditText txtPassword;
  public final TextInputEditText txtPort;
  public final TextInputEditText txtUserName;

  // row_item_layer
  public final ImageButton btnDeleteLayer;
  public final ImageButton btnLayerDown;
  public final ImageButton btnLayerErrors;
  public final ImageButton btnLayerStyle;
  public final ImageButton btnLayerUp;
  public final ImageButton btnSettings;
  public final ImageButton btnZoomExtents;
  public final MaterialCheckBox chkIsActive;
  public final LinearLayout layerOptions;
  public final TextView lblSubtitle;
  public final TextView lblTitle;

  // sheet_external_layer_style
  public final ImageButton btnAddCategory;
  public final ImageButton btnCategorize;
  public final ImageButton btnClearCategories;
  public final ImageButton btnClose;
  public final ImageButton btnSave;
  public final ImageButton btnSingleValueStyle;
  /**
   * A ConstraintLayout Group, so changing its visibility shows or hides every view it references
   * together.
   */
  public final Group categorizedStyleItems;
  public final ListView lstCategorizedStyle;
  public final Spinner spnField;
  public final Spinner spnLabelField;
  public final Spinner spnStyleMode;

  /**
   * Selected when the root is a ScrollView. The eleven form views follow field order, including
   * six TextInputEditTexts in a row whose order the compiler cannot check.
   */
  public NtripConnectionBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnScanMountpoint, @NonNull ImageButton btnShowPwd,
      @NonNull CheckBox chkSendGGA, @NonNull RadioButton rdoNtripV1,
      @NonNull RadioButton rdoNtripV2, @NonNull TextInputEditText txtAddress,
      @NonNull TextInputEditText txtMountpoint, @NonNull TextInputEditText txtName,
      @NonNull TextInputEditText txtPassword, @NonNull TextInputEditText txtPort,
      @NonNull TextInputEditText txtUserName, int layoutVariant) {
    // Stored as passed. Nothing here ties it to the overload chosen, so a wrong value would lead
    // callers to a group of null fields.
    this.layoutVariant = layoutVariant;
    this.rootView = rootView;
    this.btnScanMountpoint = btnScanMountpoint;
    this.btnShowPwd = btnShowPwd;
    this.chkSendGGA = chkSendGGA;
    this.rdoNtripV1 = rdoNtripV1;
    this.rdoNtripV2 = rdoNtripV2;
    this.txtAddress = txtAddress;
    this.txtMountpoint = txtMountpoint;
    this.txtName = txtName;
    this.txtPassword = txtPassword;
    this.txtPort = txtPort;
    this.txtUserName = txtUserName;
    // Every final field must be definitely assigned in each constructor, so the fields of the
    // other two layouts are set to null explicitly. A field added to any group must also be nulled
    // in the other two constructors, or compilation fails.
    btnDeleteLayer = btnLayerDown = btnLayerErrors = btnLayerStyle = btnLayerUp = null;
    btnSettings = btnZoomExtents = null;
    chkIsActive = null;
    layerOptions = null;
    lblSubtitle = lblTitle = null;
    btnAddCategory = btnCategorize = btnClearCategories = btnClose = btnSave = null;
    btnSingleValueStyle = null;
    categorizedStyleItems = null;
    lstCategorizedStyle = null;
    spnField = spnLabelField = spnStyleMode = null;
  }

  /**
   * Selected when the root is a CardView. Seven ImageButtons come first as adjacent same-typed
   * parameters, so their order must follow the field list.
   */
  public NtripConnectionBinding(@NonNull CardView rootView, @NonNull ImageButton btnDeleteLayer,
      @NonNull ImageButton btnLayerDown, @NonNull ImageButton btnLayerErrors,
      @NonNull ImageButton btnLayerStyle, @NonNull ImageButton btnLayerUp,
      @NonNull ImageButton btnSettings, @NonNull ImageButton btnZoomExtents,
      @NonNull MaterialCheckBox chkIsActive, @NonNull LinearLayout layerOptions,
      @NonNull TextView lblSubtitle, @NonNull TextView lblTitle, int layoutVariant) {
    // Same contract as the other overloads: the value is kept without any check against the
    // CardView root.
    this.layoutVariant = layoutVariant;
    this.rootView = rootView;
    this.btnDeleteLayer = btnDeleteLayer;
    this.btnLayerDown = btnLayerDown;
    this.btnLayerErrors = btnLayerErrors;
    this.btnLayerStyle = btnLayerStyle;
    this.btnLayerUp = btnLayerUp;
    this.btnSettings = btnSettings;
    this.btnZoomExtents = btnZoomExtents;
    this.chkIsActive = chkIsActive;
    this.layerOptions = layerOptions;
    this.lblSubtitle = lblSubtitle;
    this.lblTitle = lblTitle;
    btnScanMountpoint = btnShowPwd = null;
    chkSendGGA = null;
    rdoNtripV1 = rdoNtripV2 = null;
    txtAddress = txtMountpoint = txtName = txtPassword = txtPort = txtUserName = null;
    btnAddCategory = btnCategorize = btnClearCategories = btnClose = btnSave = null;
    btnSingleValueStyle = null;
    categorizedStyleItems = null;
    lstCategorizedStyle = null;
    spnField = spnLabelField = spnStyleMode = null;
  }

  /**
   * Selected when the root is a ConstraintLayout. Six ImageButtons and then three Spinners are
   * adjacent same-typed runs, so the call site must keep the field order.
   */
  public NtripConnectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAddCategory, @NonNull ImageButton btnCategorize,
      @NonNull ImageButton btnClearCategories, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnSave, @NonNull ImageButton btnSingleValueStyle,
      @NonNull Group categorizedStyleItems, @NonNull ListView lstCategorizedStyle,
      @NonNull Spinner spnField, @NonNull Spinner spnLabelField, @NonNull Spinner spnStyleMode,
      int layoutVariant) {
    this.layoutVariant = layoutVariant;
    this.rootView = rootView;
    this.btnAddCategory = btnAddCategory;
    this.btnCategorize = btnCategorize;
    this.btnClearCategories = btnClearCategories;
    this.btnClose = btnClose;
    this.btnSave = btnSave;
    this.btnSingleValueStyle = btnSingleValueStyle;
    this.categorizedStyleItems = categorizedStyleItems;
    this.lstCategorizedStyle = lstCategorizedStyle;
    this.spnField = spnField;
    this.spnLabelField = spnLabelField;
    this.spnStyleMode = spnStyleMode;
    btnScanMountpoint = btnShowPwd = null;
    chkSendGGA = null;
    rdoNtripV1 = rdoNtripV2 = null;
    txtAddress = txtMountpoint = txtName = txtPassword = txtPort = txtUserName = null;
    btnDeleteLayer = btnLayerDown = btnLayerErrors = btnLayerStyle = btnLayerUp = null;
    btnSettings = btnZoomExtents = null;
    chkIsActive = null;
    layerOptions = null;
    lblSubtitle = lblTitle = null;
  }

  /**
   * Returns View, so the root's static type is lost. layoutVariant tells which cast applies.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
