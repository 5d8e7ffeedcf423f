/*
 * Holds final, non-null references to the root ConstraintLayout and thirty-nine views of the
 * record-feature sidebar, all fixed once the constructor runs. It keeps no logic of its own: the
 * constructor stores each view in the field of the same name, and getRoot returns rootView. Every
 * field is public, so the owning fragment reads, fills and wires the views directly. Nothing here
 * sets text, adapters, listeners or visibility.
 */
package databinding;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding of fragment_record_feature_sidebar (RecordFeatureSidebarFragment). layoutSidebar is the root layout
 * itself; RecordFeatureSidebarFragment looks the views up and passes them in layout order.
 */
public final class RecordFeatureSidebarBinding implements ViewBinding {
  /**
   * The first constructor argument, which getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnCloseRecord;

  @NonNull
  public final ImageButton btnDraw;

  /**
   * A plain Button, unlike the ImageButtons around it, so it can carry a text label.
   */
  @NonNull
  public final Button btnGnssTilt;

  @NonNull
  public final ImageButton btnLockAttributes;

  @NonNull
  public final ImageButton btnMaximize;

  @NonNull
  public final ImageButton btnMaximizeRecord;

  @NonNull
  public final ImageButton btnMinimize;

  @NonNull
  public final ImageButton btnRecord;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ImageButton btnTrack;

  /**
   * The only CheckBox in the binding.
   */
  @NonNull
  public final CheckBox chkAveraging;

  @NonNull
  public final ConstraintLayout layoutRecord;

  @NonNull
  public final TextView lblAccuracy;

  @NonNull
  public final TextView lblElevation;

  @NonNull
  public final TextView lblElevationTitle;

  @NonNull
  public final TextView lblFeatureType;

  @NonNull
  public final TextView lblFix;

  @NonNull
  public final TextView lblGroup;

  @NonNull
  public final TextView lblLatitude;

  @NonNull
  public final TextView lblLayer;

  @NonNull
  public final TextView lblLayerName;

  @NonNull
  public final TextView lblLongitude;

  @NonNull
  public final TextView lblNextPointID;

  @NonNull
  public final TextView lblRecordTitle;

  @NonNull
  public final TextView lblTracking;

  /**
   * rdoExisting and rdoNew are separate fields. Whether they exclude each other depends on a
   * RadioGroup in the layout, which this binding does not hold.
   */
  @NonNull
  public final RadioButton rdoExisting;

  @NonNull
  public final RadioButton rdoNew;

  /**
   * Two separate LinearLayouts, and nothing in the binding ties their visibility together.
   */
  @NonNull
  public final LinearLayout recordLineLayout;

  @NonNull
  public final LinearLayout recordPointLayout;

  @NonNull
  public final ConstraintLayout layoutSidebar;

  @NonNull
  public final ScrollView scrollView3;

  /**
   * The binding sets no adapters on these three Spinners, so they show no items until the fragment
   * supplies adapters.
   */
  @NonNull
  public final Spinner spnFeatures;

  @NonNull
  public final Spinner spnLayerGroup;

  @NonNull
  public final Spinner spnLayers;

  /**
   * txtName is a plain EditText, while the remarks use the Material pair below.
   */
  @NonNull
  public final EditText txtName;

  /**
   * The text is read from txtRemarks. In Material Components the hint and error are set on
   * txtRemarksLayout, the TextInputLayout.
   */
  @NonNull
  public final TextInputEditText txtRemarks;

  @NonNull
  public final TextInputLayout txtRemarksLayout;

  @NonNull
  public final TextView txtTitle;

  /**
   * The forty arguments are positional and many share a type, fourteen TextViews and ten
   * ImageButtons among them. A swapped pair therefore compiles and binds fields to the wrong
   * views, so callers must pass the views in this exact order.
   */
  public RecordFeatureSidebarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull ImageButton btnCloseRecord,
      @NonNull ImageButton btnDraw,
      @NonNull Button btnGnssTilt,
      @NonNull ImageButton btnLockAttributes,
      @NonNull ImageButton btnMaximize,
      @NonNull ImageButton btnMaximizeRecord,
      @NonNull ImageButton btnMinimize,
      @NonNull ImageButton btnRecord,
      @NonNull ImageButton btnRefresh,
      @NonNull ImageButton btnTrack,
      @NonNull CheckBox chkAveraging,
      @NonNull ConstraintLayout layoutRecord,
      @NonNull TextView lblAccuracy,
      @NonNull TextView lblElevation,
      @NonNull TextView lblElevationTitle,
      @NonNull TextView lblFeatureType,
      @NonNull TextView lblFix,
      @NonNull TextView lblGroup,
      @NonNull TextView lblLatitude,
      @NonNull TextView lblLayer,
      @NonNull TextView lblLayerName,
      @NonNull TextView lblLongitude,
      @NonNull TextView lblNextPointID,
      @NonNull TextView lblRecordTitle,
      @NonNull TextView lblTracking,
      @NonNull RadioButton rdoExisting,
      @NonNull RadioButton rdoNew,
      @NonNull LinearLayout recordLineLayout,
      @NonNull LinearLayout recordPointLayout,
      @NonNull ConstraintLayout layoutSidebar,
      @NonNull ScrollView scrollView3,
      @NonNull Spinner spnFeatures,
      @NonNull Spinner spnLayerGroup,
      @NonNull Spinner spnLayers,
      @NonNull EditText txtName,
      @NonNull TextInputEditText txtRemarks,
      @NonNull TextInputLayout txtRemarksLayout,
      @NonNull TextView txtTitle) {
    // Plain assignments only. The @NonNull annotations are not checked at runtime here.
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCloseRecord = btnCloseRecord;
    this.btnDraw = btnDraw;
    this.btnGnssTilt = btnGnssTilt;
    this.btnLockAttributes = btnLockAttributes;
    this.btnMaximize = btnMaximize;
    this.btnMaximizeRecord = btnMaximizeRecord;
    this.btnMinimize = btnMinimize;
    this.btnRecord = btnRecord;
    this.btnRefresh = btnRefresh;
    this.btnTrack = btnTrack;
    this.chkAveraging = chkAveraging;
    this.layoutRecord = layoutRecord;
    this.lblAccuracy = lblAccuracy;
    this.lblElevation = lblElevation;
    this.lblElevationTitle = lblElevationTitle;
    this.lblFeatureType = lblFeatureType;
    this.lblFix = lblFix;
    this.lblGroup = lblGroup;
    this.lblLatitude = lblLatitude;
    this.lblLayer = lblLayer;
    this.lblLayerName = lblLayerName;
    this.lblLongitude = lblLongitude;
    this.lblNextPointID = lblNextPointID;
    this.lblRecordTitle = lblRecordTitle;
    this.lblTracking = lblTracking;
    this.rdoExisting = rdoExisting;
    this.rdoNew = rdoNew;
    this.recordLineLayout = recordLineLayout;
    this.recordPointLayout = recordPointLayout;
    this.layoutSidebar = layoutSidebar;
    this.scrollView3 = scrollView3;
    this.spnFeatures = spnFeatures;
    this.spnLayerGroup = spnLayerGroup;
    this.spnLayers = spnLayers;
    this.txtName = txtName;
    this.txtRemarks = txtRemarks;
    this.txtRemarksLayout = txtRemarksLayout;
    this.txtTitle = txtTitle;
  }

  /**
   * Returns rootView, the object passed first to the constructor.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
