/*
 * Binds fragment_tilt_sensor_sidebar, which holds buttons, a tilt-correction checkbox, an
 * instrument height field, a TiltBubbleView and a set of text labels. inflate creates the root
 * under an optional parent, attaches it if asked, and hands it to bind. bind checks all eighteen
 * child views in declaration order and either builds the binding or throws, naming the first view
 * that is absent. Callers that already hold the inflated view can call bind directly.
 */
package np.com.softwel.swmaps.databinding;

import android.view.View;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import np.com.softwel.swmaps.ui.gnss.TiltBubbleView;
import androidx.viewbinding.ViewBindings;
import np.com.softwel.swmaps.R;

/** Views of fragment_tilt_sensor_sidebar. */
public final class FragmentTiltSensorSidebarBinding implements ViewBinding {
  /**
   * Public, so it can be read directly as well as through getRoot. Its type assumes the layout
   * root is a ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnMaximize;

  /**
   * Every field is final and non-null because bind throws before construction when any view is
   * missing, so a binding never holds a partial set of views.
   */
  @NonNull
  public final CheckBox chkEnableTiltCorrection;

  @NonNull
  public final EditText txtInstrumentHeight;

  @NonNull
  public final ImageButton btnApplyInstrumentHt;

  @NonNull
  public final TiltBubbleView tiltBubble;

  @NonNull
  public final TextView lblTiltCorrectionStatus;

  @NonNull
  public final TextView lblSlantStatus;

  @NonNull
  public final TextView lblCalibrationProgress;

  @NonNull
  public final TextView lblCurrentLeverHeight;

  @NonNull
  public final TextView lblLat;

  @NonNull
  public final TextView lblLon;

  @NonNull
  public final TextView lblEllipsoidalHt;

  @NonNull
  public final TextView lblLatError;

  @NonNull
  public final TextView lblLonError;

  @NonNull
  public final TextView lblHeightError;

  @NonNull
  public final TextView lblSlantAzimuth;

  @NonNull
  public final TextView lblSlantElevation;

  /**
   * Public, so a binding can be built from views already in hand. The argument order matches both
   * the field order and the order in which bind looks the views up.
   */
  public FragmentTiltSensorSidebarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose, @NonNull ImageButton btnMaximize, @NonNull CheckBox chkEnableTiltCorrection, @NonNull EditText txtInstrumentHeight, @NonNull ImageButton btnApplyInstrumentHt, @NonNull TiltBubbleView tiltBubble, @NonNull TextView lblTiltCorrectionStatus, @NonNull TextView lblSlantStatus, @NonNull TextView lblCalibrationProgress, @NonNull TextView lblCurrentLeverHeight, @NonNull TextView lblLat, @NonNull TextView lblLon, @NonNull TextView lblEllipsoidalHt, @NonNull TextView lblLatError, @NonNull TextView lblLonError, @NonNull TextView lblHeightError, @NonNull TextView lblSlantAzimuth, @NonNull TextView lblSlantElevation) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnMaximize = btnMaximize;
    this.chkEnableTiltCorrection = chkEnableTiltCorrection;
    this.txtInstrumentHeight = txtInstrumentHeight;
    this.btnApplyInstrumentHt = btnApplyInstrumentHt;
    this.tiltBubble = tiltBubble;
    this.lblTiltCorrectionStatus = lblTiltCorrectionStatus;
    this.lblSlantStatus = lblSlantStatus;
    this.lblCalibrationProgress = lblCalibrationProgress;
    this.lblCurrentLeverHeight = lblCurrentLeverHeight;
    this.lblLat = lblLat;
    this.lblLon = lblLon;
    this.lblEllipsoidalHt = lblEllipsoidalHt;
    this.lblLatError = lblLatError;
    this.lblLonError = lblLonError;
    this.lblHeightError = lblHeightError;
    this.lblSlantAzimuth = lblSlantAzimuth;
    this.lblSlantElevation = lblSlantElevation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTiltSensorSidebarBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the view, while parent still supplies layout params
    // for the root's layout_ attributes. When attachToParent is true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_tilt_sensor_sidebar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both entry points share bind, so the same checks apply whether the view came from inflate or
    // from elsewhere.
    return bind(root);
  }

  /** Every view is required; the id of the first missing one is reported. */
  @NonNull
  public static FragmentTiltSensorSidebarBinding bind(@NonNull View rootView) {
    // id starts at 0, but each step sets it before its lookup, so at any break it names the view
    // that was just missed.
    int id = 0;
    missingId: {
      id = R.id.btnClose;
      // findChildViewById searches the children of rootView and their subtrees, but not rootView
      // itself, and returns null when nothing matches.
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }
      id = R.id.btnMaximize;
      ImageButton btnMaximize = ViewBindings.findChildViewById(rootView, id);
      if (btnMaximize == null) {
        break missingId;
      }
      id = R.id.chkEnableTiltCorrection;
      CheckBox chkEnableTiltCorrection = ViewBindings.findChildViewById(rootView, id);
      if (chkEnableTiltCorrection == null) {
        break missingId;
      }
      id = R.id.txtInstrumentHeight;
      EditText txtInstrumentHeight = ViewBindings.findChildViewById(rootView, id);
      if (txtInstrumentHeight == null) {
        break missingId;
      }
      id = R.id.btnApplyInstrumentHt;
      ImageButton btnApplyInstrumentHt = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyInstrumentHt == null) {
        break missingId;
      }
      id = R.id.tiltBubble;
      // The generic return type makes this an implicit cast. A view with this id that is of
      // another class throws ClassCastException here instead of reaching the null check.
      TiltBubbleView tiltBubble = ViewBindings.findChildViewById(rootView, id);
      if (tiltBubble == null) {
        break missingId;
      }
      id = R.id.lblTiltCorrectionStatus;
      TextView lblTiltCorrectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblTiltCorrectionStatus == null) {
        break missingId;
      }
      id = R.id.lblSlantStatus;
      TextView lblSlantStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblSlantStatus == null) {
        break missingId;
      }
      id = R.id.lblCalibrationProgress;
      TextView lblCalibrationProgress = ViewBindings.findChildViewById(rootView, id);
      if (lblCalibrationProgress == null) {
        break missingId;
      }
      id = R.id.lblCurrentLeverHeight;
      TextView lblCurrentLeverHeight = ViewBindings.findChildViewById(rootView, id);
      if (lblCurrentLeverHeight == null) {
        break missingId;
      }
      id = R.id.lblLat;
      // Example: if lblLat is missing, id is R.id.lblLat at this break. The lookups after it are
      // skipped, so the exception names lblLat even when later views are also absent.
      TextView lblLat = ViewBindings.findChildViewById(rootView, id);
      if (lblLat == null) {
        break missingId;
      }
      id = R.id.lblLon;
      TextView lblLon = ViewBindings.findChildViewById(rootView, id);
      if (lblLon == null) {
        break missingId;
      }
      id = R.id.lblEllipsoidalHt;
      TextView lblEllipsoidalHt = ViewBindings.findChildViewById(rootView, id);
      if (lblEllipsoidalHt == null) {
        break missingId;
      }
      id = R.id.lblLatError;
      TextView lblLatError = ViewBindings.findChildViewById(rootView, id);
      if (lblLatError == null) {
        break missingId;
      }
      id = R.id.lblLonError;
      TextView lblLonError = ViewBindings.findChildViewById(rootView, id);
      if (lblLonError == null) {
        break missingId;
      }
      id = R.id.lblHeightError;
      TextView lblHeightError = ViewBindings.findChildViewById(rootView, id);
      if (lblHeightError == null) {
        break missingId;
      }
      id = R.id.lblSlantAzimuth;
      TextView lblSlantAzimuth = ViewBindings.findChildViewById(rootView, id);
      if (lblSlantAzimuth == null) {
        break missingId;
      }
      id = R.id.lblSlantElevation;
      TextView lblSlantElevation = ViewBindings.findChildViewById(rootView, id);
      if (lblSlantElevation == null) {
        break missingId;
      }
      // Reached only after all eighteen checks have passed. The cast of rootView throws
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentTiltSensorSidebarBinding((ConstraintLayout) rootView, btnClose, btnMaximize, chkEnableTiltCorrection, txtInstrumentHeight, btnApplyInstrumentHt, tiltBubble, lblTiltCorrectionStatus, lblSlantStatus, lblCalibrationProgress, lblCurrentLeverHeight, lblLat, lblLon, lblEllipsoidalHt, lblLatError, lblLonError, lblHeightError, lblSlantAzimuth, lblSlantElevation);
    }
    // getResourceName returns the full package:type/entry form of the missed id, which the message
    // then appends.
    String missingIdName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
  }
}
