/*
 * Binds fragment_skyplot_sidebar, which holds two image buttons, a Skyplot, an SnrView and a text
 * label. inflate creates the view under an optional parent and delegates to bind, which checks
 * every view in a fixed order. bind can also be called on a view that was inflated elsewhere.
 */
package np.com.softwel.swmaps.databinding;

import android.view.View;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import np.com.softwel.swmaps.ui.gnss.Skyplot;
import np.com.softwel.swmaps.ui.gnss.SnrView;
import androidx.viewbinding.ViewBindings;
import np.com.softwel.swmaps.R;

/** Views of fragment_skyplot_sidebar. */
public final class FragmentSkyplotSidebarBinding implements ViewBinding {
  /**
   * Public here, unlike in the dialog bindings, so callers may read it directly as well as through
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnMaximize;

  @NonNull
  public final Skyplot skyplot;

  @NonNull
  public final SnrView snrView;

  @NonNull
  public final TextView lblLocationInfo;

  /**
   * The constructor is public, so a binding can be assembled without lookups, and the caller then
   * vouches that the views are non-null.
   */
  public FragmentSkyplotSidebarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose, @NonNull ImageButton btnMaximize, @NonNull Skyplot skyplot, @NonNull SnrView snrView, @NonNull TextView lblLocationInfo) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnMaximize = btnMaximize;
    this.skyplot = skyplot;
    this.snrView = snrView;
    this.lblLocationInfo = lblLocationInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSkyplotSidebarBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes resolve against it, and attaching
    // happens separately. parent must be non-null when attachToParent is true, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.fragment_skyplot_sidebar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Every view is required; the id of the first missing one is reported. */
  @NonNull
  public static FragmentSkyplotSidebarBinding bind(@NonNull View rootView) {
    // The labelled block lets every failed lookup jump to one error path. id is overwritten before
    // the first break, so the message never uses 0.
    int id = 0;
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }
      id = R.id.btnMaximize;
      ImageButton btnMaximize = ViewBindings.findChildViewById(rootView, id);
      if (btnMaximize == null) {
        break missingId;
      }
      id = R.id.skyplot;
      // The lookup is generic, so a view with this id that is not a Skyplot throws
      // ClassCastException at this assignment instead of returning null.
      Skyplot skyplot = ViewBindings.findChildViewById(rootView, id);
      if (skyplot == null) {
        break missingId;
      }
      id = R.id.snrView;
      SnrView snrView = ViewBindings.findChildViewById(rootView, id);
      if (snrView == null) {
        break missingId;
      }
      id = R.id.lblLocationInfo;
      TextView lblLocationInfo = ViewBindings.findChildViewById(rootView, id);
      if (lblLocationInfo == null) {
        break missingId;
      }
      return new FragmentSkyplotSidebarBinding((ConstraintLayout) rootView, btnClose, btnMaximize, skyplot, snrView, lblLocationInfo);
    }
    String missingIdName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
  }
}
