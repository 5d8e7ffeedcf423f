package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import np.com.softwel.swmaps.drawingview.DrawingView;
import np.com.softwel.swmaps.libs.fab.FloatingActionButton;
import np.com.softwel.swmaps.libs.fab.FloatingActionMenu;
import np.com.softwel.swmaps.libs.mapscaleview.MapScaleView;

/**
 * View binding for the map screen. There are no layout variants, so every field always keeps the
 * single widget type declared here and is never null.
 */
public final class MapLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageButton btnLocate;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final ImageButton btnZoomIn;

  /**
   * btnZoomOut is a Button while btnZoomIn is an ImageButton. Code that handles both zoom controls
   * together can only rely on what View gives them in common.
   */
  @NonNull
  public final Button btnZoomOut;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnLayers;

  @NonNull
  public final ImageButton btnUndo;

  @NonNull
  public final ImageButton btnRedo;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final ImageButton btnTool1;

  @NonNull
  public final ImageButton btnTool2;

  @NonNull
  public final ImageButton btnTool3;

  @NonNull
  public final ImageButton btnTool4;

  @NonNull
  public final ImageButton btnTool5;

  @NonNull
  public final ImageButton btnTool6;

  @NonNull
  public final ImageButton btnTool7;

  @NonNull
  public final FloatingActionMenu actionMenu;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final FloatingActionButton fabEdit;

  @NonNull
  public final FloatingActionButton fabDelete;

  @NonNull
  public final FloatingActionButton fabSave;

  @NonNull
  public final FloatingActionButton fabShare;

  @NonNull
  public final FloatingActionButton fabExport;

  @NonNull
  public final FloatingActionButton fabImport;

  @NonNull
  public final FloatingActionButton fabSettings;

  @NonNull
  public final FloatingActionButton fabHelp;

  @NonNull
  public final DrawingView drawingView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final MapScaleView scaleView;

  @NonNull
  public final FrameLayout frameContainer;

  /**
   * Arguments are positional and many share a type: eleven ImageButton parameters and ten
   * FloatingActionButton ones. Swapping two of them still compiles and wires the wrong view to a
   * field, so keep each call site in exactly this order.
   */
  public MapLayoutBinding(@NonNull ConstraintLayout rootLayout, @NonNull ImageButton btnLocate,
      @NonNull Button btnCancel, @NonNull ImageButton btnZoomIn, @NonNull Button btnZoomOut,
      @NonNull Button btnConfirm, @NonNull ImageButton btnMenu, @NonNull ImageButton btnLayers,
      @NonNull ImageButton btnUndo, @NonNull ImageButton btnRedo, @NonNull ImageButton btnSearch,
      @NonNull ImageButton btnTool1, @NonNull ImageButton btnTool2, @NonNull ImageButton btnTool3,
      @NonNull ImageButton btnTool4, @NonNull ImageButton btnTool5, @NonNull ImageButton btnTool6,
      @NonNull ImageButton btnTool7, @NonNull FloatingActionMenu actionMenu,
      @NonNull FloatingActionButton fabAdd, @NonNull FloatingActionButton fabEdit,
      @NonNull FloatingActionButton fabDelete, @NonNull FloatingActionButton fabSave,
      @NonNull FloatingActionButton fabShare, @NonNull FloatingActionButton fabExport,
      @NonNull FloatingActionButton fabImport, @NonNull FloatingActionButton fabSettings,
      @NonNull FloatingActionButton fabHelp, @NonNull DrawingView drawingView,
      @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView infoText,
      @NonNull FragmentContainerView fragmentContainer, @NonNull MapScaleView scaleView,
      @NonNull FrameLayout frameContainer) {
    this.rootLayout = rootLayout;
    this.btnLocate = btnLocate;
    this.btnCancel = btnCancel;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.btnConfirm = btnConfirm;
    this.btnMenu = btnMenu;
    this.btnLayers = btnLayers;
    this.btnUndo = btnUndo;
    this.btnRedo = btnRedo;
    this.btnSearch = btnSearch;
    this.btnTool1 = btnTool1;
    this.btnTool2 = btnTool2;
    this.btnTool3 = btnTool3;
    this.btnTool4 = btnTool4;
    this.btnTool5 = btnTool5;
    this.btnTool6 = btnTool6;
    this.btnTool7 = btnTool7;
    this.actionMenu = actionMenu;
    this.fabAdd = fabAdd;
    this.fabEdit = fabEdit;
    this.fabDelete = fabDelete;
    this.fabSave = fabSave;
    this.fabShare = fabShare;
    this.fabExport = fabExport;
    this.fabImport = fabImport;
    this.fabSettings = fabSettings;
    this.fabHelp = fabHelp;
    this.drawingView = drawingView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.infoText = infoText;
    this.fragmentContainer = fragmentContainer;
    this.scaleView = scaleView;
    this.frameContainer = frameContainer;
  }

  /**
   * Returns the ConstraintLayout held in rootLayout. The field is final, so every call returns the
   * same root.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }
}
