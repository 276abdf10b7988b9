package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the permission library's entry: checks runtime permissions and asks the user for
 * the missing ones through a headless support fragment.
 */
public final class b_2 {

    private b_2() {
    }

    /** Whether all the permissions are granted. */
    public static boolean a(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Request a(Activity activity) {
        return new Request(activity);
    }

    /** Opens the app's settings page and runs the action when the user comes back. */
    public static void openSettings(Activity activity, h.a_2 comeback) {
        Asker asker = new Asker();
        asker.comeback = comeback;
        asker.settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        attach(activity, asker);
    }

    /** Adds the asker, which asks once it is created (so this works inside a fragment transaction too). */
    private static boolean attach(Activity activity, Asker asker) {
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(asker, "permission").commitAllowingStateLoss();
        return true;
    }

    /** A request for permissions with the actions for granted and denied. */
    public static final class Request {
        private final Activity activity;
        private String[] permissions = {};
        private a_2<List<String>> granted, denied;

        Request(Activity activity) {
            this.activity = activity;
        }

        /** Runtime permissions (the only kind there is). */
        public Request a() {
            return this;
        }

        public Request a(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Request a(a_2<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        public Request b(a_2<List<String>> denied) {
            this.denied = denied;
            return this;
        }

        /** Asks for the missing permissions, if any, then calls the granted or the denied action. */
        public void start() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!b_2.a(activity, permission)) {
                    missing.add(permission);
                }
            }
            Asker asker = new Asker();
            asker.request = this;
            asker.missing = missing.toArray(new String[0]);
            if (missing.isEmpty() || !attach(activity, asker)) {
                answer(missing);
            }
        }

        void answer(List<String> refused) {
            if (refused.isEmpty() && granted != null) {
                granted.a(Arrays.asList(permissions));
            } else if (!refused.isEmpty() && denied != null) {
                denied.a(refused);
            }
        }
    }

    /** Headless fragment that asks the user and hands the answer back. */
    public static class Asker extends Fragment {
        Request request;
        h.a_2 comeback;
        String[] missing;
        Intent settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (settings != null) {
                startActivityForResult(settings, 2);
            } else if (missing != null) {
                requestPermissions(missing, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> refused = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permissions[i]);
                }
            }
            detach();
            if (request != null) {
                request.answer(refused);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            detach();
            if (comeback != null) {
                comeback.a();
            }
        }

        private void detach() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
