package com.valbenex.result;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the README's start command, not a test (Surefire runs it only when named):
 * starts a launcher activity under Robolectric as a device's launcher would (-Dlaunch=login or main),
 * prints what its screen shows, then does each step of -Dinput ("id=text" types, "id" taps),
 * showing the toast and the screen after each tap and following the activity that a tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Class<? extends Activity> start = "main".equals(System.getProperty("launch")) ? MainActivity.class : LoginActivity.class;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, start);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        show(activity);
        for (String step : System.getProperty("input", "").split(";")) {
            if (step.isBlank()) {
                continue;
            }
            String[] idAndText = step.split("=", 2);
            View view = activity.findViewById(app.getResources().getIdentifier(idAndText[0].trim(), "id", app.getPackageName()));
            if (idAndText.length == 2) {
                ((TextView) view).setText(idAndText[1]);
                continue;
            }
            int toasts = ShadowToast.shownToastCount();
            System.out.println("> tap " + step.trim());
            view.performClick();
            for (long end = System.currentTimeMillis() + 3000; ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(activity);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
        if (view instanceof WebView) {
            System.out.println(name + "WebView loads " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(name + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
