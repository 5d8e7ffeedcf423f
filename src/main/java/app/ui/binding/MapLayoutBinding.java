/*
 * Holds typed references to every view of the map screen. inflate inflates content_main,
 * optionally adds it to a parent and hands it to bind. bind looks up each child in a fixed order
 * and passes the results to the constructor in the same order. The first lookup that returns null
 * ends bind with a NullPointerException from missing, so no instance is built from a layout
 * lacking a required view. getRoot returns the root ConstraintLayout the instance was bound from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import np.com.softwel.swmaps.R;
import np.com.softwel.swmaps.drawingview.DrawingView;
import np.com.softwel.swmaps.libs.mapscaleview.MapScaleView;

/**
 * View binding for the map screen (layout content_main). There are no layout variants, so every
 * field always keeps the single widget type declared here and is never null.
 */
public final class MapLayoutBinding implements ViewBinding {
  /**
   * The view bind received, cast to ConstraintLayout; it is the only value getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FragmentContainerView mapFragment;

  @NonNull
  public final DrawingView drawingView;

  @NonNull
  public final FrameLayout sidebar;

  @NonNull
  public final TextView lblExpiry;

  @NonNull
  public final ImageButton btnGnssConnection;

  @NonNull
  public final ImageButton btnNtripConnection;

  /**
   * btnGnssStatus, btnGnssAccuracy and btnGnssTilt are Buttons rather than ImageButtons, so they
   * are TextView subclasses and can show text.
   */
  @NonNull
  public final Button btnGnssStatus;

  @NonNull
  public final Button btnGnssAccuracy;

  @NonNull
  public final LinearLayout statusPanel;

  @NonNull
  public final Button btnGnssTilt;

  @NonNull
  public final ImageButton btnMeasureLength;

  @NonNull
  public final ImageButton btnMeasureArea;

  @NonNull
  public final LinearLayout measurePanel;

  @NonNull
  public final TextView lblMeasurement;

  @NonNull
  public final ImageButton btnUndoMeasure;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final ImageButton btnZoomIn;

  @NonNull
  public final ImageButton btnZoomOut;

  @NonNull
  public final ImageButton btnZoomExtents;

  @NonNull
  public final ImageButton btnRefreshMap;

  @NonNull
  public final ImageButton btnResetRotation;

  @NonNull
  public final ImageButton btnMyLocation;

  @NonNull
  public final ImageButton btnLocationAutoRotate;

  @NonNull
  public final ImageButton btnCamera;

  /**
   * MapScaleView and DrawingView are the app's own classes from its libs and drawingview packages.
   */
  @NonNull
  public final MapScaleView mapScaleView;

  @NonNull
  public final TextView osmAttribution;

  /**
   * FloatingActionMenu and the nine drawMenu buttons below it use the com.github.clans.fab classes
   * imported above, not the Material FloatingActionButton used in the other bindings.
   */
  @NonNull
  public final FloatingActionMenu drawMenu;

  @NonNull
  public final FloatingActionButton drawMenuCancelMove;

  @NonNull
  public final FloatingActionButton drawMenuMove;

  @NonNull
  public final FloatingActionButton drawMenuSnap;

  @NonNull
  public final FloatingActionButton drawMenuAddCoordinate;

  @NonNull
  public final FloatingActionButton drawMenuRecGps;

  @NonNull
  public final FloatingActionButton drawMenuDelete;

  @NonNull
  public final FloatingActionButton drawMenuAdd;

  @NonNull
  public final FloatingActionButton drawMenuItem;

  @NonNull
  public final FloatingActionButton drawMenuLayer;

  /**
   * Arguments are positional and many share a type (ImageButton, FloatingActionButton). Swapping
   * two of them still compiles and wires the wrong view to a field, so keep each call site in
   * exactly this order.
   */
  public MapLayoutBinding(@NonNull ConstraintLayout rootLayout, @NonNull FragmentContainerView
        mapFragment, @NonNull DrawingView drawingView, @NonNull FrameLayout sidebar, @NonNull
        TextView lblExpiry, @NonNull ImageButton btnGnssConnection, @NonNull ImageButton
        btnNtripConnection, @NonNull Button btnGnssStatus, @NonNull Button btnGnssAccuracy,
        @NonNull LinearLayout statusPanel, @NonNull Button btnGnssTilt, @NonNull ImageButton
        btnMeasureLength, @NonNull ImageButton btnMeasureArea, @NonNull LinearLayout measurePanel,
        @NonNull TextView lblMeasurement, @NonNull ImageButton btnUndoMeasure, @NonNull
        ImageButton btnSearch, @NonNull ImageButton btnZoomIn, @NonNull ImageButton btnZoomOut,
        @NonNull ImageButton btnZoomExtents, @NonNull ImageButton btnRefreshMap, @NonNull
        ImageButton btnResetRotation, @NonNull ImageButton btnMyLocation, @NonNull ImageButton
        btnLocationAutoRotate, @NonNull ImageButton btnCamera, @NonNull MapScaleView mapScaleView,
        @NonNull TextView osmAttribution, @NonNull FloatingActionMenu drawMenu, @NonNull
        FloatingActionButton drawMenuCancelMove, @NonNull FloatingActionButton drawMenuMove,
        @NonNull FloatingActionButton drawMenuSnap, @NonNull FloatingActionButton
        drawMenuAddCoordinate, @NonNull FloatingActionButton drawMenuRecGps, @NonNull
        FloatingActionButton drawMenuDelete, @NonNull FloatingActionButton drawMenuAdd, @NonNull
        FloatingActionButton drawMenuItem, @NonNull FloatingActionButton drawMenuLayer) {
    // Plain assignments with no checks; within this class, null checks happen only in bind before
    // the constructor is reached.
    this.rootLayout = rootLayout;
    this.mapFragment = mapFragment;
    this.drawingView = drawingView;
    this.sidebar = sidebar;
    this.lblExpiry = lblExpiry;
    this.btnGnssConnection = btnGnssConnection;
    this.btnNtripConnection = btnNtripConnection;
    this.btnGnssStatus = btnGnssStatus;
    this.btnGnssAccuracy = btnGnssAccuracy;
    this.statusPanel = statusPanel;
    this.btnGnssTilt = btnGnssTilt;
    this.btnMeasureLength = btnMeasureLength;
    this.btnMeasureArea = btnMeasureArea;
    this.measurePanel = measurePanel;
    this.lblMeasurement = lblMeasurement;
    this.btnUndoMeasure = btnUndoMeasure;
    this.btnSearch = btnSearch;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.btnZoomExtents = btnZoomExtents;
    this.btnRefreshMap = btnRefreshMap;
    this.btnResetRotation = btnResetRotation;
    this.btnMyLocation = btnMyLocation;
    this.btnLocationAutoRotate = btnLocationAutoRotate;
    this.btnCamera = btnCamera;
    this.mapScaleView = mapScaleView;
    this.osmAttribution = osmAttribution;
    this.drawMenu = drawMenu;
    this.drawMenuCancelMove = drawMenuCancelMove;
    this.drawMenuMove = drawMenuMove;
    this.drawMenuSnap = drawMenuSnap;
    this.drawMenuAddCoordinate = drawMenuAddCoordinate;
    this.drawMenuRecGps = drawMenuRecGps;
    this.drawMenuDelete = drawMenuDelete;
    this.drawMenuAdd = drawMenuAdd;
    this.drawMenuItem = drawMenuItem;
    this.drawMenuLayer = drawMenuLayer;
  }

  @Override
  @NonNull
  public View getRoot() {
    // No variant switch, because this binding serves a single layout.
    return rootLayout;
  }

  @NonNull
  public static MapLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach set to false and added afterwards, so attachToParent set to true needs
    // a non-null parent. The view is added before bind runs, so a missing child throws with the
    // root already inside parent.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups are delegated to bind, so both entry points report a missing view in the same way.
    return bind(root);
  }

  /** Binds the views of content_main; a missing view throws NullPointerException naming its id. */
  @NonNull
  public static MapLayoutBinding bind(@NonNull View rootView) {
    // Lookups run in this order and stop at the first null, so only the first of several missing
    // views is named. Adding a view means adding its lookup, a constructor parameter and a field
    // in matching positions.
    FragmentContainerView mapFragment = ViewBindings.findChildViewById(rootView, R.id.mapFragment);
    if (mapFragment == null) throw missing(rootView, R.id.mapFragment);
    DrawingView drawingView = ViewBindings.findChildViewById(rootView, R.id.drawingView);
    if (drawingView == null) throw missing(rootView, R.id.drawingView);
    FrameLayout sidebar = ViewBindings.findChildViewById(rootView, R.id.sidebar);
    if (sidebar == null) throw missing(rootView, R.id.sidebar);
    TextView lblExpiry = ViewBindings.findChildViewById(rootView, R.id.lblExpiry);
    if (lblExpiry == null) throw missing(rootView, R.id.lblExpiry);
    ImageButton btnGnssConnection = ViewBindings.findChildViewById(rootView, R.id.btnGnssConnection);
    if (btnGnssConnection == null) throw missing(rootView, R.id.btnGnssConnection);
    ImageButton btnNtripConnection = ViewBindings.findChildViewById(rootView, R.id.btnNtripConnection);
    if (btnNtripConnection == null) throw missing(rootView, R.id.btnNtripConnection);
    Button btnGnssStatus = ViewBindings.findChildViewById(rootView, R.id.btnGnssStatus);
    if (btnGnssStatus == null) throw missing(rootView, R.id.btnGnssStatus);
    Button btnGnssAccuracy = ViewBindings.findChildViewById(rootView, R.id.btnGnssAccuracy);
    if (btnGnssAccuracy == null) throw missing(rootView, R.id.btnGnssAccuracy);
    LinearLayout statusPanel = ViewBindings.findChildViewById(rootView, R.id.statusPanel);
    if (statusPanel == null) throw missing(rootView, R.id.statusPanel);
    Button btnGnssTilt = ViewBindings.findChildViewById(rootView, R.id.btnGnssTilt);
    if (btnGnssTilt == null) throw missing(rootView, R.id.btnGnssTilt);
    ImageButton btnMeasureLength = ViewBindings.findChildViewById(rootView, R.id.btnMeasureLength);
    if (btnMeasureLength == null) throw missing(rootView, R.id.btnMeasureLength);
    ImageButton btnMeasureArea = ViewBindings.findChildViewById(rootView, R.id.btnMeasureArea);
    if (btnMeasureArea == null) throw missing(rootView, R.id.btnMeasureArea);
    LinearLayout measurePanel = ViewBindings.findChildViewById(rootView, R.id.measurePanel);
    if (measurePanel == null) throw missing(rootView, R.id.measurePanel);
    TextView lblMeasurement = ViewBindings.findChildViewById(rootView, R.id.lblMeasurement);
    if (lblMeasurement == null) throw missing(rootView, R.id.lblMeasurement);
    ImageButton btnUndoMeasure = ViewBindings.findChildViewById(rootView, R.id.btnUndoMeasure);
    if (btnUndoMeasure == null) throw missing(rootView, R.id.btnUndoMeasure);
    ImageButton btnSearch = ViewBindings.findChildViewById(rootView, R.id.btnSearch);
    if (btnSearch == null) throw missing(rootView, R.id.btnSearch);
    ImageButton btnZoomIn = ViewBindings.findChildViewById(rootView, R.id.btnZoomIn);
    if (btnZoomIn == null) throw missing(rootView, R.id.btnZoomIn);
    ImageButton btnZoomOut = ViewBindings.findChildViewById(rootView, R.id.btnZoomOut);
    if (btnZoomOut == null) throw missing(rootView, R.id.btnZoomOut);
    ImageButton btnZoomExtents = ViewBindings.findChildViewById(rootView, R.id.btnZoomExtents);
    if (btnZoomExtents == null) throw missing(rootView, R.id.btnZoomExtents);
    ImageButton btnRefreshMap = ViewBindings.findChildViewById(rootView, R.id.btnRefreshMap);
    if (btnRefreshMap == null) throw missing(rootView, R.id.btnRefreshMap);
    ImageButton btnResetRotation = ViewBindings.findChildViewById(rootView, R.id.btnResetRotation);
    if (btnResetRotation == null) throw missing(rootView, R.id.btnResetRotation);
    ImageButton btnMyLocation = ViewBindings.findChildViewById(rootView, R.id.btnMyLocation);
    if (btnMyLocation == null) throw missing(rootView, R.id.btnMyLocation);
    ImageButton btnLocationAutoRotate = ViewBindings.findChildViewById(rootView, R.id.btnLocationAutoRotate);
    if (btnLocationAutoRotate == null) throw missing(rootView, R.id.btnLocationAutoRotate);
    ImageButton btnCamera = ViewBindings.findChildViewById(rootView, R.id.btnCamera);
    if (btnCamera == null) throw missing(rootView, R.id.btnCamera);
    MapScaleView mapScaleView = ViewBindings.findChildViewById(rootView, R.id.mapScaleView);
    if (mapScaleView == null) throw missing(rootView, R.id.mapScaleView);
    TextView osmAttribution = ViewBindings.findChildViewById(rootView, R.id.osmAttribution);
    if (osmAttribution == null) throw missing(rootView, R.id.osmAttribution);
    // findChildViewById is generic, so a child whose class differs from the declared type throws
    // ClassCastException at this assignment rather than the missing-view error.
    FloatingActionMenu drawMenu = ViewBindings.findChildViewById(rootView, R.id.drawMenu);
    if (drawMenu == null) throw missing(rootView, R.id.drawMenu);
    FloatingActionButton drawMenuCancelMove = ViewBindings.findChildViewById(rootView, R.id.drawMenuCancelMove);
    if (drawMenuCancelMove == null) throw missing(rootView, R.id.drawMenuCancelMove);
    FloatingActionButton drawMenuMove = ViewBindings.findChildViewById(rootView, R.id.drawMenuMove);
    if (drawMenuMove == null) throw missing(rootView, R.id.drawMenuMove);
    FloatingActionButton drawMenuSnap = ViewBindings.findChildViewById(rootView, R.id.drawMenuSnap);
    if (drawMenuSnap == null) throw missing(rootView, R.id.drawMenuSnap);
    FloatingActionButton drawMenuAddCoordinate = ViewBindings.findChildViewById(rootView, R.id.drawMenuAddCoordinate);
    if (drawMenuAddCoordinate == null) throw missing(rootView, R.id.drawMenuAddCoordinate);
    FloatingActionButton drawMenuRecGps = ViewBindings.findChildViewById(rootView, R.id.drawMenuRecGps);
    if (drawMenuRecGps == null) throw missing(rootView, R.id.drawMenuRecGps);
    FloatingActionButton drawMenuDelete = ViewBindings.findChildViewById(rootView, R.id.drawMenuDelete);
    if (drawMenuDelete == null) throw missing(rootView, R.id.drawMenuDelete);
    FloatingActionButton drawMenuAdd = ViewBindings.findChildViewById(rootView, R.id.drawMenuAdd);
    if (drawMenuAdd == null) throw missing(rootView, R.id.drawMenuAdd);
    FloatingActionButton drawMenuItem = ViewBindings.findChildViewById(rootView, R.id.drawMenuItem);
    if (drawMenuItem == null) throw missing(rootView, R.id.drawMenuItem);
    FloatingActionButton drawMenuLayer = ViewBindings.findChildViewById(rootView, R.id.drawMenuLayer);
    if (drawMenuLayer == null) throw missing(rootView, R.id.drawMenuLayer);
    // rootView is cast only after every lookup has passed; a root that is not a ConstraintLayout
    // throws ClassCastException. The 37 arguments follow the constructor's parameter order.
    return new MapLayoutBinding((ConstraintLayout) rootView, mapFragment, drawingView, sidebar,
            lblExpiry, btnGnssConnection, btnNtripConnection, btnGnssStatus, btnGnssAccuracy,
            statusPanel, btnGnssTilt, btnMeasureLength, btnMeasureArea, measurePanel,
            lblMeasurement, btnUndoMeasure, btnSearch, btnZoomIn, btnZoomOut, btnZoomExtents,
            btnRefreshMap, btnResetRotation, btnMyLocation, btnLocationAutoRotate, btnCamera,
            mapScaleView, osmAttribution, drawMenu, drawMenuCancelMove, drawMenuMove, drawMenuSnap,
            drawMenuAddCoordinate, drawMenuRecGps, drawMenuDelete, drawMenuAdd, drawMenuItem,
            drawMenuLayer);
  }

  /**
   * Returns the exception instead of throwing it, so each call site writes throw missing(...) and
   * the compiler sees that the branch ends there. getResourceName supplies the full
   * package:type/entry name for the message.
   */
  private static NullPointerException missing(View rootView, int id) {
    return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
  }
}
