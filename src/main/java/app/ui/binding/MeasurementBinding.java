/*
 * Holds typed references to the views of one inflated layout, so screen code reaches them as
 * fields rather than by repeated id lookups. The constructor only stores what it is given, in
 * parameter order, and every field is final. A binding therefore always points at the views of the
 * single layout instance it was built for. getRoot hands back the top ConstraintLayout, which is
 * the view a caller attaches or shows.
 */
package app.ui.binding;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding of sheet_map_layout (the stakeout sheet StakeoutSheet), which looks the views up and
 * passes them in this order.
 */
public final class MeasurementBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bearingMarker;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final FloatingActionButton btnVelneTraSettings;

  @NonNull
  public final ImageButton btnZoomIn;

  @NonNull
  public final ImageButton btnZoomOut;

  @NonNull
  public final ImageView imgCompass;

  @NonNull
  public final TextView lblAccH;

  @NonNull
  public final TextView lblAccV;

  @NonNull
  public final TextView lblCh;

  @NonNull
  public final TextView lblDAng;

  @NonNull
  public final TextView lblDr;

  @NonNull
  public final TextView lblDx;

  @NonNull
  public final TextView lblDy;

  @NonNull
  public final TextView lblDz;

  @NonNull
  public final TextView lblElevation;

  @NonNull
  public final TextView lblElvTitle;

  @NonNull
  public final TextView lblFix;

  @NonNull
  public final TextView lblVelneTraSettings;

  @NonNull
  public final TextView lblOffset;

  @NonNull
  public final TextView lblXY;

  @NonNull
  public final TableRow lineLayoutRow;

  /**
   * A ConstraintLayout Group: setting its visibility shows or hides all the views it references at
   * once, so those views are toggled together through this one field.
   */
  @NonNull
  public final Group velneTraOptions;

  /**
   * Consecutive parameters share types, with fifteen TextViews in an unbroken run. Swapping two
   * arguments still compiles and only shows as the wrong text on screen, so the caller's order
   * must match this list exactly.
   */
  public MeasurementBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bearingMarker,
      @NonNull ImageButton btnClose,
      @NonNull FloatingActionButton btnVelneTraSettings,
      @NonNull ImageButton btnZoomIn,
      @NonNull ImageButton btnZoomOut,
      @NonNull ImageView imgCompass,
      @NonNull TextView lblAccH,
      @NonNull TextView lblAccV,
      @NonNull TextView lblCh,
      @NonNull TextView lblDAng,
      @NonNull TextView lblDr,
      @NonNull TextView lblDx,
      @NonNull TextView lblDy,
      @NonNull TextView lblDz,
      @NonNull TextView lblElevation,
      @NonNull TextView lblElvTitle,
      @NonNull TextView lblFix,
      @NonNull TextView lblVelneTraSettings,
      @NonNull TextView lblOffset,
      @NonNull TextView lblXY,
      @NonNull TableRow lineLayoutRow,
      @NonNull Group velneTraOptions) {
    this.rootView = rootView;
    this.bearingMarker = bearingMarker;
    this.btnClose = btnClose;
    this.btnVelneTraSettings = btnVelneTraSettings;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.imgCompass = imgCompass;
    this.lblAccH = lblAccH;
    this.lblAccV = lblAccV;
    this.lblCh = lblCh;
    this.lblDAng = lblDAng;
    this.lblDr = lblDr;
    this.lblDx = lblDx;
    this.lblDy = lblDy;
    this.lblDz = lblDz;
    this.lblElevation = lblElevation;
    this.lblElvTitle = lblElvTitle;
    this.lblFix = lblFix;
    this.lblVelneTraSettings = lblVelneTraSettings;
    this.lblOffset = lblOffset;
    this.lblXY = lblXY;
    this.lineLayoutRow = lineLayoutRow;
    this.velneTraOptions = velneTraOptions;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower ConstraintLayout return type, which Java
   * allows as a covariant override, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
