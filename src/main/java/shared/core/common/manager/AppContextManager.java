package shared.core.common.manager;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own (singletons, tasks).
 */
public class AppContextManager {
    private static final AppContextManager INSTANCE = new AppContextManager();
    private Context context;

    public static AppContextManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Null until {@link #init} ran. */
    public Context getContext() {
        return context;
    }
}
