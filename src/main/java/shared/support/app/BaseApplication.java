package shared.support.app;

import android.app.Application;

import shared.core.common.data.AppStateChecker;

/**
 * Base of the app's Application: watches the activities so that a process that Android brought
 * back without its state can be told from one that was started.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AppStateChecker());
    }
}
