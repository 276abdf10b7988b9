package shared.core.common.data;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tells a started process from one that Android recreated from saved state after killing it. In
 * the latter every activity comes back with a saved state, while the app's static state (login,
 * devices, screen state) is gone; {@link #check} then starts the app again at its first screen.
 */
public class AppStateChecker implements Application.ActivityLifecycleCallbacks {
    /** True once an activity of this process was created without saved state. */
    private static boolean started;

    /**
     * Called from every screen's onCreate: in a recreated process, finishes the activity and
     * starts startActivity in a new task.
     */
    public static void check(Activity activity, Class<?> startActivity) {
        if (started) {
            return;
        }
        Intent intent = new Intent(activity, startActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            started = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
