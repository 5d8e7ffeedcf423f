/*
 * Click handler for a ProjectSidebarFragment with two behaviours picked by $type: type 0 closes
 * the sidebar through MainActivity, and any other type opens the new-project sheet.
 */
package app.sidebar;

import android.view.View;
import android.widget.Toast;

import app.callbacks.ActivityHolder;
import app.projects.ui.NewProjectSheet;

import tracking.FeatureTracking;
import tracking.TrackRecorder;

import np.com.softwel.swmaps.MainActivity;
import np.com.softwel.swmaps.R;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int $type;
    public final ProjectSidebarFragment this$0;

    public MainActivityClickListener(ProjectSidebarFragment projectSidebarFragment, int n) {
        this.$type = n;
        this.this$0 = projectSidebarFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$type) {
            case 0: {
                ActivityHolder activityHolder = this.this$0.getListener();
                // Nothing happens when the fragment has no listener; otherwise the holder must be
                // a MainActivity, or the cast throws ClassCastException.
                if (activityHolder != null) {
                    ((MainActivity) activityHolder).closeSidebarFragment(true);
                }
                return;
            }
            default: {
                ProjectSidebarFragment fragment = this.this$0;
                // Switching project is refused while a track is recording or FeatureTracking.enabled is
                // set, and a short toast is shown instead.
                if (!TrackRecorder.INSTANCE.getRecording() && !FeatureTracking.enabled) {
                    // The sheet opens only when both checks are false; for example, a track that
                    // is not recording while enabled is true still leads to the toast.
                    new NewProjectSheet().show(fragment.getParentFragmentManager(), null);
                } else {
                    // requireContext throws IllegalStateException if the fragment has no attached
                    // context at click time.
                    Toast.makeText(fragment.requireContext(), R.string.cannot_change_project_while_track_is_recording, 0).show();
                }
                return;
            }
        }
    }
}
