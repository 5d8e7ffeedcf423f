/*
 * Holds the root, two image buttons and a list view of a list sheet. inflate builds it from
 * sheet_crs_list, optionally adds the root to a parent, and fails at the first required child it
 * cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import np.com.softwel.swmaps.R;

public final class ListLayoutBinding implements ViewBinding {
  // Which of the layouts served by this binding was bound
  public final int layoutVariant;

  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnLeft;

  @NonNull
  public final ImageButton btnRight;

  @NonNull
  public final ListView listView;

  /**
   * The caller supplies layoutVariant, and any int is accepted.
   */
  public ListLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnLeft,
      @NonNull ImageButton btnRight, @NonNull ListView listView, int layoutVariant) {
    this.layoutVariant = layoutVariant;
    this.rootView = rootView;
    this.btnLeft = btnLeft;
    this.btnRight = btnRight;
    this.listView = listView;
  }

  @Override
  @NonNull
  public View getRoot() {
    // All branches return rootView, so layoutVariant never changes the result.
    switch (layoutVariant) {
      case 0:
        return rootView;
      case 1:
        return rootView;
      default:
        return rootView;
    }
  }
  /**
   * Inflates the custom CRS list (variant 0) and names the first view that is missing.
   */
  @NonNull
  public static ListLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false and adding afterwards places the root in parent before
    // the lookups run, so if one fails, the exception is thrown with the view already attached.
    // attachToParent set to true needs a non-null parent, because addView is called on it.
    View rootView = inflater.inflate(R.layout.sheet_crs_list, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // The nested checks keep id at the last lookup attempted, so the message names the first
    // missing view in the order btnAdd, btnClose, lstCrs.
    int id = R.id.btnAdd;
    ImageButton btnAdd = ViewBindings.findChildViewById(rootView, id);
    if (btnAdd != null) {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose != null) {
        id = R.id.lstCrs;
        ListView lstCrs = ViewBindings.findChildViewById(rootView, id);
        if (lstCrs != null) {
          // btnAdd becomes btnLeft, btnClose becomes btnRight and lstCrs becomes listView.
          return new ListLayoutBinding((ConstraintLayout) rootView, btnAdd, btnClose, lstCrs, 0);
        }
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
