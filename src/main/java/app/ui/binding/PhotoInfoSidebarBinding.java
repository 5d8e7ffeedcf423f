/*
 * Inflates the photo information sidebar layout and wraps its fourteen child views in final typed
 * fields. inflate is the entry point: it inflates, optionally attaches, checks that every required
 * id is present, then builds the binding by looking each view up again. A missing view stops
 * construction with a NullPointerException naming the resource. As a result, a binding that exists
 * has every field set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import np.com.softwel.swmaps.R;

/**
 * Binding of fragment_photo_info_sidebar (PhotoInfoFragment).
 */
public final class PhotoInfoSidebarBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final ImageButton btnMaximize;

  @NonNull
  public final ImageView img;

  @NonNull
  public final TextView lblAccuracy;

  @NonNull
  public final TextView lblBearing;

  @NonNull
  public final TextView lblElevation;

  @NonNull
  public final TextView lblElevationTitle;

  @NonNull
  public final TextView lblLatitude;

  @NonNull
  public final TextView lblLongitude;

  @NonNull
  public final TextView lblRemarks;

  @NonNull
  public final TextView lblTimestamp;

  @NonNull
  public final TextView txtTitle;

  public PhotoInfoSidebarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDelete,
      @NonNull ImageButton btnEdit,
      @NonNull ImageButton btnMaximize,
      @NonNull ImageView img,
      @NonNull TextView lblAccuracy,
      @NonNull TextView lblBearing,
      @NonNull TextView lblElevation,
      @NonNull TextView lblElevationTitle,
      @NonNull TextView lblLatitude,
      @NonNull TextView lblLongitude,
      @NonNull TextView lblRemarks,
      @NonNull TextView lblTimestamp,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnMaximize = btnMaximize;
    this.img = img;
    this.lblAccuracy = lblAccuracy;
    this.lblBearing = lblBearing;
    this.lblElevation = lblElevation;
    this.lblElevationTitle = lblElevationTitle;
    this.lblLatitude = lblLatitude;
    this.lblLongitude = lblLongitude;
    this.lblRemarks = lblRemarks;
    this.lblTimestamp = lblTimestamp;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoInfoSidebarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the call returns the layout's own root rather than the
    // parent, while parent still supplies layout params. Attaching is then done by hand below.
    View view = inflater.inflate(R.layout.fragment_photo_info_sidebar, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(view);
    }
    // Must list exactly the ids passed to the constructor below. A view passed but not checked
    // here could reach a @NonNull parameter as null.
    int[] ids = {R.id.btnClose, R.id.btnDelete, R.id.btnEdit, R.id.btnMaximize, R.id.img,
        R.id.lblAccuracy, R.id.lblBearing, R.id.lblElevation, R.id.lblElevationTitle,
        R.id.lblLatitude, R.id.lblLongitude, R.id.lblRemarks, R.id.lblTimestamp, R.id.txtTitle};
    // Checks every id before anything is built, so the exception names the first missing id in
    // array order. For example, if both img and lblBearing are absent, only img is reported.
    for (int id : ids) {
      if (ViewBindings.findChildViewById(view, id) == null) {
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
      }
    }
    // Each view is looked up a second time. findChildViewById's generic return type is inferred
    // from each parameter, so a view of the wrong class fails here with ClassCastException rather
    // than in the check above. The root cast assumes the layout's top element is a
    // ConstraintLayout.
    return new PhotoInfoSidebarBinding((ConstraintLayout) view,
        ViewBindings.findChildViewById(view, R.id.btnClose),
        ViewBindings.findChildViewById(view, R.id.btnDelete),
        ViewBindings.findChildViewById(view, R.id.btnEdit),
        ViewBindings.findChildViewById(view, R.id.btnMaximize),
        ViewBindings.findChildViewById(view, R.id.img),
        ViewBindings.findChildViewById(view, R.id.lblAccuracy),
        ViewBindings.findChildViewById(view, R.id.lblBearing),
        ViewBindings.findChildViewById(view, R.id.lblElevation),
        ViewBindings.findChildViewById(view, R.id.lblElevationTitle),
        ViewBindings.findChildViewById(view, R.id.lblLatitude),
        ViewBindings.findChildViewById(view, R.id.lblLongitude),
        ViewBindings.findChildViewById(view, R.id.lblRemarks),
        ViewBindings.findChildViewById(view, R.id.lblTimestamp),
        ViewBindings.findChildViewById(view, R.id.txtTitle));
  }
}
