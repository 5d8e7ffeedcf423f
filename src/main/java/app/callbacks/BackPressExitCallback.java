/*
 * Makes back exit the screen only on a second press. The first press sets the activity's paused
 * flag, shows a short toast and schedules a TaskRunnable two seconds later on the main looper. A
 * press while paused clears the open project LiveData and finishes the activity.
 */
package app.callbacks;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.helper.widget.TaskRunnable;

import np.com.softwel.swmaps.MainActivity;
import np.com.softwel.swmaps.R;

public final class BackPressExitCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressExitCallback(MainActivity activity) {
        // Passing true enables the callback at once, so it intercepts back presses from creation.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity activity = this.activity;
        if (activity.getPaused()) {
            LoadingDialogs.openProject.setValue(null);
            activity.finish();
        } else {
            activity.setPaused(true);
            Toast.makeText(activity, activity.getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(activity, 10), 2000L);
        }
    }
}
