/*
 * Inflates dialog_add_xyz_tiles without a parent and exposes its checkbox and two text fields.
 * inflate looks the views up one by one and fails fast, naming the first view that is missing.
 */
package np.com.softwel.swmaps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import np.com.softwel.swmaps.R;

/**
 * Binding for dialog_add_xyz_tiles (AddTileLayerDialog).
 */
public final class DialogAddXyzTilesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox chkCacheTiles;

  @NonNull
  public final EditText txtLayerName;

  @NonNull
  public final EditText txtURL;

  private DialogAddXyzTilesBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox chkCacheTiles, @NonNull EditText txtLayerName, @NonNull EditText txtURL) {
    this.rootView = rootView;
    this.chkCacheTiles = chkCacheTiles;
    this.txtLayerName = txtLayerName;
    this.txtURL = txtURL;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddXyzTilesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's own layout_ attributes are not applied and the caller
    // attaches the view.
    View root = inflater.inflate(R.layout.dialog_add_xyz_tiles, null, false);
    // id always holds the last id tried, so when a lookup returns null the message below names
    // that view. The cast assumes the layout root is a ConstraintLayout.
    int id = R.id.chkCacheTiles;
    CheckBox chkCacheTiles = ViewBindings.findChildViewById(root, id);
    if (chkCacheTiles != null) {
      id = R.id.txtLayerName;
      EditText txtLayerName = ViewBindings.findChildViewById(root, id);
      if (txtLayerName != null) {
        id = R.id.txtURL;
        EditText txtURL = ViewBindings.findChildViewById(root, id);
        if (txtURL != null) {
          return new DialogAddXyzTilesBinding((ConstraintLayout) root, chkCacheTiles, txtLayerName,
              txtURL);
        }
      }
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
