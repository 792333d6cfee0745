/*
 * Hosts one WebView page from APP_HOST and connects it to native features. Links to other apps or
 * hosts leave the WebView through intents. APK links are enqueued with DownloadManager, and when
 * that download finishes, matched by downloadId in the broadcast receiver, the file is opened with
 * the package installer. Page script calls back through WebAppInterface, registered as
 * "AndroidApp", to open the game screen, show the app-lock dialog, start downloads and read or
 * write login fields in the A7UserPrefs preferences. The same preferences hold the
 * isAppLockEnabled flag that onResume checks. isUnlocked, set by the biometric callback or the
 * dialog and cleared in onStop, keeps the prompt from repeating until the activity stops again.
 */
package com.valbenex.result;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.Executor;

public class MainActivity extends AppCompatActivity {

    private static final String APP_HOST = "app-host.example";

    private WebView adminWebView;
    /**
     * True once the lock was passed in the current visible session. It is also set when the prompt
     * cannot be shown or when the lock is switched on.
     */
    private boolean isUnlocked = false; 
    
    /**
     * Id of the last enqueued update download, or -1 until one is enqueued. Only one id is kept,
     * so a second enqueue makes the receiver ignore the first download's completion.
     */
    private long downloadId = -1;
    /**
     * Set when a Telegram link is handed off, then consumed and cleared by the next onResume.
     */
    private boolean isTelegramOpened = false;

    // 🟢 1. ऑटो-इंस्टॉलर
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the extra yield -1 and are dropped. Comparing against downloadId
            // skips downloads that other apps enqueued.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != -1 && id == downloadId) {
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Null when the download failed or its file is no longer available; nothing is
                // launched then.
                Uri uri = dm.getUriForDownloadedFile(id);
                if (uri != null) {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK is used because the receiver's context need not be an activity. The
                    // read grant lets the installer open the content URI that DownloadManager
                    // returns.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(installIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "ऑटो-इंस्टॉल फेल हुआ। कृपया फाइल मैनेजर से इंस्टॉल करें।", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // From Android 13 a runtime receiver must state whether it is exported. The
        // download-complete broadcast comes from the system download service in another process,
        // so this receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // 🟢 2. नॉच और स्टेटस बार सेटअप
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // Pads the content root by the system bar insets so the WebView is not drawn under the
            // status bar, notch or navigation bar.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        // 🟢 3. वेब व्यू सेटअप
        adminWebView = findViewById(R.id.adminWebView);
        WebSettings webSettings = adminWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        
        adminWebView.setWebChromeClient(new WebChromeClient()); 
                
        adminWebView.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");
        adminWebView.loadUrl("https://app-host.example/app_view_pro.php");

        adminWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebView versions call the request overload and older ones call the String
                // overload; both reach the same decision.
                String url = request.getUrl().toString();
                return handleUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(url);
            }

            private boolean handleUrlLoading(String url) {
                if (url.startsWith("whatsapp://") || url.contains("api.whatsapp.com") || url.contains("wa.me") || url.startsWith("intent://") || url.startsWith("sms:") || url.contains("t.me") || url.startsWith("tg:")
                        || (url.startsWith("http") && !APP_HOST.equals(Uri.parse(url).getHost()))) {
                    if (url.contains("t.me") || url.startsWith("tg:")) {
                        isTelegramOpened = true; 
                    }
                    try {
                        Intent intent = url.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // Both a parse failure and a missing handler app end here. The URL is
                        // still consumed, so the WebView never tries to load a scheme it cannot
                        // display.
                        Toast.makeText(MainActivity.this, "संबंधित ऐप (WhatsApp/Telegram/SMS) इंस्टॉल नहीं है!", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (url.endsWith(".apk")) {
                    new WebAppInterface(MainActivity.this).downloadUpdate(url);
                    return true;
                }
                // false lets the WebView load the page itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only shows a connection toast; the WebView's own error page stays in place.
                Toast.makeText(MainActivity.this, "इंटरनेट कनेक्शन चेक करें!", Toast.LENGTH_SHORT).show();
            }
        });

        adminWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only files from APP_HOST that look like an APK, by extension or MIME type, take
                // the DownloadManager path that ends in auto-install. All other downloads are
                // handed to whichever app views the URL.
                if ((url.endsWith(".apk") || "application/vnd.android.package-archive".equals(mimetype)) && APP_HOST.equals(Uri.parse(url).getHost())) {
                    new WebAppInterface(MainActivity.this).downloadUpdate(url); 
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "डाउनलोड शुरू करने में एरर!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // 🟢 4. बैक बटन हैंडलिंग (Back Button Handling)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when no
                // history is left.
                if (adminWebView.canGoBack()) {
                    adminWebView.goBack(); 
                } else {
                    finish(); 
                }
            }
        });
    }

    // 🟢 5. बैकग्राउंड और फ़ॉरग्राउंड हैंडलिंग
    @Override
    protected void onPause() {
        super.onPause();
        if (adminWebView != null) {
            adminWebView.onPause();
            // pauseTimers applies to every WebView in the process, so it is paired with
            // resumeTimers in onResume.
            adminWebView.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
        boolean isLockEnabled = prefs.getBoolean("isAppLockEnabled", false);
        
        if (adminWebView != null) {
            adminWebView.onResume();
            adminWebView.resumeTimers();
            
            if (isTelegramOpened) {
                isTelegramOpened = false; 
                adminWebView.reload();    
            } else {
                // Each page function is called only if it is defined, so the script does nothing
                // on pages without them. When a Telegram login is pending in localStorage, it
                // restarts login polling with the page's device id.
                String jsCode = "if(typeof checkLoginStatus === 'function') checkLoginStatus(); " +
                                "if(localStorage.getItem('pending_telegram_login') === 'true') { " +
                                "   if(typeof startLoginPolling === 'function') { startLoginPolling('telegram', getDeviceId()); } " +
                                "}";
                adminWebView.evaluateJavascript(jsCode, null);
            }
        }
        
        // Runs after the WebView has resumed, so the page keeps running behind the prompt.
        if (isLockEnabled && !isUnlocked) {
            showBiometricPrompt();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Relocking on stop rather than on pause matters. The biometric prompt pauses the activity
        // without stopping it, so after a successful unlock the following onResume sees isUnlocked
        // true and does not prompt again.
        isUnlocked = false; 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is swallowed here.
            unregisterReceiver(onDownloadComplete);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showBiometricPrompt() {
        try {
            Executor executor = ContextCompat.getMainExecutor(this);
            // Callbacks run on the main thread through the main executor, so they can touch the
            // activity directly.
            BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Cancellation, lockout or any other error closes the activity.
                        finish(); 
                    }
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        isUnlocked = true;
                    }
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // A single failed match only shows a toast; the prompt stays open for
                        // another try.
                        Toast.makeText(getApplicationContext(), "फिंगरप्रिंट मैच नहीं हुआ!", Toast.LENGTH_SHORT).show();
                    }
                });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("ऐप अनलॉक करें")
                    .setSubtitle("कृपया अपना फिंगरप्रिंट या पिन डालें")
                    // Android 9 and 10 take a device credential only beside BIOMETRIC_WEAK
                    .setAllowedAuthenticators((Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                            ? BiometricManager.Authenticators.BIOMETRIC_WEAK : BiometricManager.Authenticators.BIOMETRIC_STRONG)
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();

            biometricPrompt.authenticate(promptInfo);
        } catch (Exception ex) {
            // If building or showing the prompt throws, the session is marked unlocked.
            isUnlocked = true; 
        }
    }

    private void showAppLockSettingsDialog() {
        SharedPreferences prefs = getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
        // The flag is read once when the dialog is built, so the toggle button writes the opposite
        // of the state shown.
        boolean isCurrentEnabled = prefs.getBoolean("isAppLockEnabled", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // The dialog is created before its views so the button listeners can capture it and
        // dismiss it.
        final AlertDialog dialog = builder.create();

        LinearLayout layout = new LinearLayout(MainActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 50, 40, 50);
        layout.setBackgroundColor(Color.parseColor("#120904")); 

        TextView title = new TextView(MainActivity.this);
        title.setText("🔒 ऐप लॉक सेटिंग्स");
        title.setTextColor(Color.parseColor("#f59e0b")); 
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 20);
        layout.addView(title);

        TextView status = new TextView(MainActivity.this);
        status.setText(isCurrentEnabled ? "वर्तमान स्थिति: चालू (ON) ✅" : "वर्तमान स्थिति: बंद (OFF) ❌");
        status.setTextColor(Color.WHITE);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 0, 0, 30);
        layout.addView(status);

        Button btnToggle = new Button(MainActivity.this);
        btnToggle.setText(isCurrentEnabled ? "ऐप लॉक बंद करें (Turn OFF)" : "ऐप लॉक चालू करें (Turn ON)");
        btnToggle.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(isCurrentEnabled ? "#ef4444" : "#22c55e"))); 
        btnToggle.setTextColor(Color.WHITE);
        btnToggle.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            if (isCurrentEnabled) {
                editor.putBoolean("isAppLockEnabled", false);
                Toast.makeText(MainActivity.this, "ऐप लॉक हटा दिया गया है!", Toast.LENGTH_SHORT).show();
            } else {
                editor.putBoolean("isAppLockEnabled", true);
                // Marks the session unlocked so enabling the lock does not prompt at once. The
                // first prompt comes after the next onStop and onResume.
                isUnlocked = true; 
                Toast.makeText(MainActivity.this, "✅ ऐप लॉक सफलतापूर्वक चालू हो गया है!", Toast.LENGTH_SHORT).show();
            }
            // apply writes to disk asynchronously. The in-memory value is updated at once, so the
            // next onResume already reads it.
            editor.apply();
            dialog.dismiss(); 
        });
        layout.addView(btnToggle);

        Button btnClose = new Button(MainActivity.this);
        btnClose.setText("रद्द करें");
        btnClose.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#333a4d")));
        btnClose.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 15, 0, 0);
        btnClose.setLayoutParams(btnParams);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        layout.addView(btnClose);

        dialog.setView(layout);
        dialog.show();
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) { mContext = c; }

        @JavascriptInterface
        public void openGameScreen() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(mContext, GameSubmitActivity.class);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "लॉन्च एरर: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void openLockSettings() {
            runOnUiThread(() -> {
                try {
                    showAppLockSettingsDialog();
                } catch (Exception e) {
                    Toast.makeText(mContext, "एरर: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void downloadUpdate(String apkUrl) {
            runOnUiThread(() -> {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                    request.setTitle("A7_Fast_Result.apk");
                    request.setDescription("नया वर्ज़न डाउनलोड हो रहा है..."); 
                    request.setMimeType("application/vnd.android.package-archive"); 
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Every update is requested under the same fixed name in the public Downloads
                    // directory.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "A7_Fast_Result.apk"); 

                    DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // When no DownloadManager is available, nothing is enqueued and no message is
                    // shown.
                    if (dm != null) {
                        // Storing the id is what lets onDownloadComplete recognise this download
                        // and launch the installer.
                        downloadId = dm.enqueue(request);
                        Toast.makeText(mContext, "डाउनलोड शुरू... पूरा होते ही खुद इंस्टॉल होगा!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Any failure while building or enqueuing the request falls back to opening
                    // the URL in another app.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(apkUrl));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(browserIntent);
                    } catch (Exception ex) {
                        Toast.makeText(mContext, "डाउनलोड शुरू करने में एरर!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public String getUserId() {
            SharedPreferences prefs = mContext.getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
            // Returns an empty string before any login is saved and after clearLoginData.
            return prefs.getString("userId", "");
        }

        @JavascriptInterface
        public String getUserMobile() {
            SharedPreferences prefs = mContext.getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
            return prefs.getString("userMobile", "");
        }

        @JavascriptInterface
        public void saveLoginData(String userId, String userMobile) {
            SharedPreferences prefs = mContext.getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Both fields are written in one edit. Per SharedPreferences, a null value removes its
            // key, so it reads back as the empty default.
            editor.putString("userId", userId);
            editor.putString("userMobile", userMobile);
            editor.apply();
        }

        @JavascriptInterface
        public void clearLoginData() {
            SharedPreferences prefs = mContext.getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes only the login fields; the app-lock flag in the same preferences file is
            // kept.
            editor.remove("userId");
            editor.remove("userMobile");
            editor.apply();
        }
    }
}
