package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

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
   * layoutVariant is stored as given with no range check. getRoot returns the same
   * ConstraintLayout for every value, so any int is accepted.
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
    switch (layoutVariant) {
      case 0:
        return rootView;
      case 1:
        return rootView;
      default:
        return rootView;
    }
  }
}
