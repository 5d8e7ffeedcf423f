/*
 * Holds final, non-null references to the root ConstraintLayout and fifteen views of the point
 * info sidebar, fixed once the constructor runs. getRoot hands back the root, and every other
 * field is public for direct use. The class has no logic beyond storing what it is given.
 */
package databinding;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding of fragment_point_info_sidebar (PointInfoFragment), which looks the views up and passes
 * them in this order.
 */
public final class FragmentPointInfoSidebarBinding implements ViewBinding {
  /**
   * The layout's root, which getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final MaterialButton btnDeletePoint;

  @NonNull
  public final MaterialButton btnDirections;

  /**
   * The only FloatingActionButton. The other buttons are ImageButtons or MaterialButtons.
   */
  @NonNull
  public final FloatingActionButton btnLocatePoint;

  @NonNull
  public final ImageButton btnMaximize;

  @NonNull
  public final ImageButton btnSaveAttributes;

  @NonNull
  public final ImageButton btnSaveRemarks;

  @NonNull
  public final TextView lblAdditionalData;

  @NonNull
  public final TextView lblAdditionalDataTitle;

  @NonNull
  public final TextView lblFeatureProperties;

  @NonNull
  public final TextView lblPointProperties;

  @NonNull
  public final TextView lblRelPosition;

  /**
   * The only EditText here. All the labels are TextViews.
   */
  @NonNull
  public final EditText txtRemarks;

  @NonNull
  public final TextView txtTitle;

  /**
   * Arguments are positional and several share a type, for example five ImageButtons and six
   * TextViews. Two swapped arguments therefore compile and leave fields pointing at the wrong
   * views.
   */
  public FragmentPointInfoSidebarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDelete,
      @NonNull MaterialButton btnDeletePoint,
      @NonNull MaterialButton btnDirections,
      @NonNull FloatingActionButton btnLocatePoint,
      @NonNull ImageButton btnMaximize,
      @NonNull ImageButton btnSaveAttributes,
      @NonNull ImageButton btnSaveRemarks,
      @NonNull TextView lblAdditionalData,
      @NonNull TextView lblAdditionalDataTitle,
      @NonNull TextView lblFeatureProperties,
      @NonNull TextView lblPointProperties,
      @NonNull TextView lblRelPosition,
      @NonNull EditText txtRemarks,
      @NonNull TextView txtTitle) {
    // Stores each argument as given. The @NonNull annotations are not checked at runtime here.
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.btnDeletePoint = btnDeletePoint;
    this.btnDirections = btnDirections;
    this.btnLocatePoint = btnLocatePoint;
    this.btnMaximize = btnMaximize;
    this.btnSaveAttributes = btnSaveAttributes;
    this.btnSaveRemarks = btnSaveRemarks;
    this.lblAdditionalData = lblAdditionalData;
    this.lblAdditionalDataTitle = lblAdditionalDataTitle;
    this.lblFeatureProperties = lblFeatureProperties;
    this.lblPointProperties = lblPointProperties;
    this.lblRelPosition = lblRelPosition;
    this.txtRemarks = txtRemarks;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
