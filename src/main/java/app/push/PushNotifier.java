/*
 * Singleton that sends one push request through PushSender. The request carries a fixed app type
 * of 1, the current language index and the content "getui", plus a launch URI for StartActivity.
 * The URI is an intent: string that carries the literal placeholders {DevChNo}, {DevUmid},
 * {AlarmEvent} and {AlarmTime}, which are not filled in here.
 */
package app.push;

import android.content.Context;
import android.util.Log;

import com.getui.demo.d_2;
import com.taltalia.eyehd.activity.StartActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.PushSender;
import com.taltalia.eyehd.utils.LanguageUtil;

/**
 * 推送通知器
 */
public class PushNotifier {

    /**
     * The instance is created on the first call, when the JVM initialises InstanceHolder.
     */
    public static synchronized PushNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void startPush() {
        sendPush(1, "getui");
    }

    private PushNotifier() {
    }

    private synchronized void sendPush(int appType, String content) {
        // The language index is read at each send, so a language change applies to the next push.
        int langID = LanguageUtil.getLanguageIndex(AndroidApplication.getInstance());
        PushSender.send(appType, langID, d_2.a, 1, 0, buildLaunchUri(AndroidApplication.getInstance(), StartActivity.class),
                "", content);
    }


    private String buildLaunchUri(Context ctx, Class cls) {
        String packageName = ctx.getPackageName();
        // launchFlags=0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK. In Intent URI syntax the "i."
        // and "S." prefixes declare int and String extras, and component names the package and the
        // activity's class.
        String paramContent = "intent:#Intent;launchFlags=0x10000000;package=" + packageName + ";component="
                + packageName
                + "/" + cls.getName()
                + ";i.DevChNo={DevChNo};S.DevUmid={DevUmid};i.AlarmEvent={AlarmEvent};S.AlarmTime={AlarmTime};end";
        Log.d("paramContent", paramContent + "");
        return paramContent;
    }

    /**
     * Holder class for lazy, one-time creation of the singleton.
     */
    private static class InstanceHolder {
        private static final PushNotifier INSTANCE = new PushNotifier();
    }
}
