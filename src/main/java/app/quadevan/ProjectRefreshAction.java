/*
 * Closing action for a PointInfoFragment. Type 0 saves attributes and remarks, then stops location
 * updates and closes the sidebar. Any other type only stops location updates and closes the
 * sidebar, without saving.
 */
package app.quadevan;

import app.callbacks.ActivityHolder;
import app.gnss.LocationManager2;

import kotlin.jvm.functions.Function0;

import np.com.softwel.swmaps.MainActivity;

public final class ProjectRefreshAction
implements Function0 {
    public final int $type;
    public final PointInfoFragment this$0;

    public ProjectRefreshAction(PointInfoFragment pointInfoFragment, int n) {
        this.$type = n;
        this.this$0 = pointInfoFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.$type) {
            case 0: {
                PointInfoFragment fragment = this.this$0;
                // Saving happens before the listener is removed and the close request is made.
                fragment.saveAttributes();
                fragment.saveRemarks();
                LocationManager2.INSTANCE.removeLocationListener(fragment);
                ActivityHolder listener = fragment.getListener();
                // A null listener skips closing but the method still returns TRUE; a non-null
                // listener must be a MainActivity, or the cast throws ClassCastException.
                if (listener != null) {
                    ((MainActivity) listener).closeSidebarFragment(true);
                }
                // Both branches return Boolean.TRUE, whether or not the sidebar was closed.
                return Boolean.TRUE;
            }
            default: {
                PointInfoFragment fragment = this.this$0;
                LocationManager2.INSTANCE.removeLocationListener(fragment);
                ActivityHolder listener = fragment.getListener();
                if (listener != null) {
                    ((MainActivity) listener).closeSidebarFragment(true);
                }
                return Boolean.TRUE;
            }
        }
    }
}
