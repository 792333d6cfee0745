package com.valbenex.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.adminWebView);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidApp");
    }

    private boolean lockEnabled() {
        return activity.getSharedPreferences("A7UserPrefs", Context.MODE_PRIVATE).getBoolean("isAppLockEnabled", false);
    }

    @Test
    public void startLoadsPageWithBridgeAndPadsSystemBars() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("https://app-host.example/app_view_pro.php", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);

        View content = activity.findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertEquals(1, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(3, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    public void bridgeSavesAndClearsLoginData() {
        bridge.saveLoginData("42", "9876543210");
        assertEquals("42", bridge.getUserId());
        assertEquals("9876543210", bridge.getUserMobile());
        bridge.clearLoginData();
        assertEquals("", bridge.getUserId());
        assertEquals("", bridge.getUserMobile());
    }

    @Test
    public void bridgeOpensGameScreen() {
        bridge.openGameScreen();
        assertEquals(GameSubmitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatLinksOpenOutsideAndOtherLinksStay() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://wa.me/919876543210"));
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals(Uri.parse("https://wa.me/919876543210"), whatsapp.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tg://resolve?domain=results"));
        assertEquals(Uri.parse("tg://resolve?domain=results"), shadowOf(activity).getNextStartedActivity().getData());
        controller.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-host.example/chart.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue("another site opens outside, away from the bridge", client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:9876543210"));
        assertEquals("संबंधित ऐप (WhatsApp/Telegram/SMS) इंस्टॉल नहीं है!", ShadowToast.getTextOfLatestToast());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://app-host.example/app_view_pro.php");
        assertEquals("इंटरनेट कनेक्शन चेक करें!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsThenOpensInstallerForItsOwnId() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);
        bridge.downloadUpdate("https://app-host.example/update1.apk");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app-host.example/update2.apk"));
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app-host.example/update3.apk", "", "",
                "application/vnd.android.package-archive", 1000);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/app.apk"));
        assertEquals(Uri.parse("https://other.example/app.apk"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app-host.example/chart.pdf", "", "", "application/pdf", 1000);
        assertEquals(Uri.parse("https://app-host.example/chart.pdf"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(3, downloads.getRequestCount());
        for (long id = 0; id < 3; id++) {
            assertEquals("A7_Fast_Result.apk", shadowOf(downloads.getRequest(id)).getTitle().toString());
            assertEquals(Uri.parse("https://app-host.example/update" + (id + 1) + ".apk"), shadowOf(downloads.getRequest(id)).getUri());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        for (long id = 0; id < 3; id++) {
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(dm.getUriForDownloadedFile(2), install.getData());
    }

    private LinearLayout openLockDialog() {
        bridge.openLockSettings();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return (LinearLayout) shadowOf(dialog).getView();
    }

    @Test
    public void lockDialogTogglesAppLock() {
        LinearLayout dialog = openLockDialog();
        assertEquals("वर्तमान स्थिति: बंद (OFF) ❌", ((TextView) dialog.getChildAt(1)).getText().toString());
        dialog.getChildAt(2).performClick();
        assertTrue(lockEnabled());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        dialog = openLockDialog();
        assertEquals("वर्तमान स्थिति: चालू (ON) ✅", ((TextView) dialog.getChildAt(1)).getText().toString());
        assertEquals("ऐप लॉक बंद करें (Turn OFF)", ((Button) dialog.getChildAt(2)).getText().toString());
        dialog.getChildAt(2).performClick();
        assertFalse(lockEnabled());
    }

    private void lockAndComeBack() {
        openLockDialog().getChildAt(2).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("just turned on, the app stays unlocked", ShadowBiometricPrompt.getCurrentPrompt());
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void lockedResumeAsksFingerprint() {
        lockAndComeBack();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("फिंगरप्रिंट मैच नहीं हुआ!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.reset();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("unlocked", ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lockOnAndroid10StillAsks() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        lockAndComeBack();
    }

    @Test
    public void fingerprintErrorFinishes() {
        lockAndComeBack();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeChecksLoginAndBackWalksHistory() {
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("checkLoginStatus()"));

        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
