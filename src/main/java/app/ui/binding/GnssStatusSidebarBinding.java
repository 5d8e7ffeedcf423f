/*
 * Holds the GNSS status sidebar's views: close and maximize buttons plus TextView labels for
 * position, heights, accuracy, dilution of precision, satellite counts, time, bearings and
 * correction details. All references arrive through the constructor and are stored unchanged. The
 * class formats nothing, so every unit and number format is decided by the code that sets the
 * text.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/** Views of fragment_gnss_status_sidebar, bound by GnssStatusSidebarFragment.onCreateView. */
public final class GnssStatusSidebarBinding implements ViewBinding {
  /**
   * Also returned by getRoot, so both give the same view.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnMaximize;

  /**
   * Age and baseline of differential corrections. These are labels only, so the values and their
   * units come from the caller.
   */
  @NonNull
  public final TextView lblAgeOfDifferential;

  @NonNull
  public final TextView lblBaselineLength;

  @NonNull
  public final TextView lblBatteryStatus;

  /**
   * Compass and GPS bearings have separate labels, and neither is derived from the other here.
   */
  @NonNull
  public final TextView lblCompassBearing;

  @NonNull
  public final TextView lblDataRate;

  @NonNull
  public final TextView lblDate;

  /**
   * Ellipsoidal, geoid and MSL heights each have their own label, so any relation between them is
   * computed elsewhere, not in the binding.
   */
  @NonNull
  public final TextView lblEllipsoidalHt;

  @NonNull
  public final TextView lblFixType;

  @NonNull
  public final TextView lblGeoidHt;

  @NonNull
  public final TextView lblGpsBearing;

  @NonNull
  public final TextView lblHAccuracy;

  /**
   * Horizontal, positional and vertical dilution labels are independent fields, each set on its
   * own.
   */
  @NonNull
  public final TextView lblHdop;

  @NonNull
  public final TextView lblInstrumentModel;

  @NonNull
  public final TextView lblLat;

  @NonNull
  public final TextView lblLatError;

  @NonNull
  public final TextView lblLocationSource;

  @NonNull
  public final TextView lblLogStatus;

  @NonNull
  public final TextView lblLon;

  @NonNull
  public final TextView lblLonError;

  @NonNull
  public final TextView lblMslHt;

  @NonNull
  public final TextView lblPdop;

  @NonNull
  public final TextView lblReferenceStationId;

  /**
   * Satellites in use and satellites in view are kept as separate labels.
   */
  @NonNull
  public final TextView lblSatInUse;

  @NonNull
  public final TextView lblSatInView;

  @NonNull
  public final TextView lblSpeed;

  @NonNull
  public final TextView lblTime;

  @NonNull
  public final TextView lblVAccuracy;

  @NonNull
  public final TextView lblVdop;

  /**
   * Projected coordinate labels beside lat and lon; the binding itself does no coordinate
   * conversion.
   */
  @NonNull
  public final TextView lblX;

  @NonNull
  public final TextView lblY;

  /**
   * Takes the root plus thirty-two views in a fixed order. Thirty of them are TextViews, so a
   * swapped argument still compiles but binds a value to the wrong label.
   */
  public GnssStatusSidebarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose, @NonNull ImageButton btnMaximize, @NonNull TextView lblAgeOfDifferential, @NonNull TextView lblBaselineLength, @NonNull TextView lblBatteryStatus, @NonNull TextView lblCompassBearing, @NonNull TextView lblDataRate, @NonNull TextView lblDate, @NonNull TextView lblEllipsoidalHt, @NonNull TextView lblFixType, @NonNull TextView lblGeoidHt, @NonNull TextView lblGpsBearing, @NonNull TextView lblHAccuracy, @NonNull TextView lblHdop, @NonNull TextView lblInstrumentModel, @NonNull TextView lblLat, @NonNull TextView lblLatError, @NonNull TextView lblLocationSource, @NonNull TextView lblLogStatus, @NonNull TextView lblLon, @NonNull TextView lblLonError, @NonNull TextView lblMslHt, @NonNull TextView lblPdop, @NonNull TextView lblReferenceStationId, @NonNull TextView lblSatInUse, @NonNull TextView lblSatInView, @NonNull TextView lblSpeed, @NonNull TextView lblTime, @NonNull TextView lblVAccuracy, @NonNull TextView lblVdop, @NonNull TextView lblX, @NonNull TextView lblY) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnMaximize = btnMaximize;
    this.lblAgeOfDifferential = lblAgeOfDifferential;
    this.lblBaselineLength = lblBaselineLength;
    this.lblBatteryStatus = lblBatteryStatus;
    this.lblCompassBearing = lblCompassBearing;
    this.lblDataRate = lblDataRate;
    this.lblDate = lblDate;
    this.lblEllipsoidalHt = lblEllipsoidalHt;
    this.lblFixType = lblFixType;
    this.lblGeoidHt = lblGeoidHt;
    this.lblGpsBearing = lblGpsBearing;
    this.lblHAccuracy = lblHAccuracy;
    this.lblHdop = lblHdop;
    this.lblInstrumentModel = lblInstrumentModel;
    this.lblLat = lblLat;
    this.lblLatError = lblLatError;
    this.lblLocationSource = lblLocationSource;
    this.lblLogStatus = lblLogStatus;
    this.lblLon = lblLon;
    this.lblLonError = lblLonError;
    this.lblMslHt = lblMslHt;
    this.lblPdop = lblPdop;
    this.lblReferenceStationId = lblReferenceStationId;
    this.lblSatInUse = lblSatInUse;
    this.lblSatInView = lblSatInView;
    this.lblSpeed = lblSpeed;
    this.lblTime = lblTime;
    this.lblVAccuracy = lblVAccuracy;
    this.lblVdop = lblVdop;
    this.lblX = lblX;
    this.lblY = lblY;
  }

  /**
   * Returns the same object as the public rootView field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
