/*
 * Creates the binding for the project settings sidebar only through inflate, which looks its six
 * child views up in a fixed chain and stops at the first one absent. Each lookup is nested inside
 * the success of the previous one, and a shared id variable records how far the chain got, so the
 * thrown message names the missing view. The root field is private and exposed through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import np.com.softwel.swmaps.R;

/**
 * Binding of fragment_project_settings_sidebar (ProjectSettingsFragment): the project CRS with its
 * edit button, the table counts and the geoid model with its update button.
 */
public final class ProjectSettingsSidebarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final TextView txtCrsName;

  @NonNull
  public final ImageButton btnEditCrs;

  @NonNull
  public final TextView lblProjectInfo;

  @NonNull
  public final TextView lblCurrentGeoid;

  @NonNull
  public final Button btnUpdateGeoidHeights;

  /**
   * Private so that every instance comes from inflate and therefore has all six views checked
   * non-null.
   */
  private ProjectSettingsSidebarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull TextView txtCrsName, @NonNull ImageButton btnEditCrs,
      @NonNull TextView lblProjectInfo, @NonNull TextView lblCurrentGeoid,
      @NonNull Button btnUpdateGeoidHeights) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.txtCrsName = txtCrsName;
    this.btnEditCrs = btnEditCrs;
    this.lblProjectInfo = lblProjectInfo;
    this.lblCurrentGeoid = lblCurrentGeoid;
    this.btnUpdateGeoidHeights = btnUpdateGeoidHeights;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectSettingsSidebarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the call returns the layout root itself. It is
    // added to parent by hand only when asked, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_project_settings_sidebar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // id always holds the id currently being looked up, so when the chain falls through it still
    // names the missing view. If btnEditCrs is absent, id equals R.id.btnEditCrs when control
    // reaches the throw.
    int id = R.id.btnClose;
    ImageButton btnClose = ViewBindings.findChildViewById(root, id);
    if (btnClose != null) {
      id = R.id.txtCrsName;
      TextView txtCrsName = ViewBindings.findChildViewById(root, id);
      if (txtCrsName != null) {
        id = R.id.btnEditCrs;
        ImageButton btnEditCrs = ViewBindings.findChildViewById(root, id);
        if (btnEditCrs != null) {
          id = R.id.lblProjectInfo;
          TextView lblProjectInfo = ViewBindings.findChildViewById(root, id);
          if (lblProjectInfo != null) {
            id = R.id.lblCurrentGeoid;
            TextView lblCurrentGeoid = ViewBindings.findChildViewById(root, id);
            if (lblCurrentGeoid != null) {
              id = R.id.btnUpdateGeoidHeights;
              Button btnUpdateGeoidHeights = ViewBindings.findChildViewById(root, id);
              if (btnUpdateGeoidHeights != null) {
                // Reached only when all six lookups succeeded. The cast assumes the layout's top
                // element is a ConstraintLayout.
                return new ProjectSettingsSidebarBinding((ConstraintLayout) root, btnClose,
                    txtCrsName, btnEditCrs, lblProjectInfo, lblCurrentGeoid, btnUpdateGeoidHeights);
              }
            }
          }
        }
      }
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
