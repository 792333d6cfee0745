package com.valbenex.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static Process stub;
    private static String stubUrl;
    private static int nextMobile = 0;

    private LoginActivity activity;

    /** Starts the auth API's stand-in the README's way, on a free port. */
    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AuthApiStub.java", "0")
                .redirectErrorStream(true).start();
        stubUrl = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void pointAtStub() {
        System.setProperty("auth.api.url", stubUrl);
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @After
    public void clearUrl() {
        System.clearProperty("auth.api.url");
    }

    private void start() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Idles the main looper until Volley's answer shows as a toast. */
    private String awaitToast(int shown) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (ShadowToast.shownToastCount() == shown && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String tapAndAwaitToast(int id) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        view(id).performClick();
        return awaitToast(shown);
    }

    /** A mobile that the stand-in, running for this whole class, has not seen yet. */
    private static String newMobile() {
        return String.valueOf(9876500000L + nextMobile++);
    }

    private void fillSignup(String mobile) {
        view(R.id.tvSwitchToSignup).performClick();
        type(R.id.etSignupName, "Ram Kumar");
        type(R.id.etSignupMobile, mobile);
        type(R.id.etSignupEmail, "ram@example.com");
        type(R.id.etSignupPassword, "secret1");
    }

    private String signUp(String mobile) throws InterruptedException {
        fillSignup(mobile);
        return tapAndAwaitToast(R.id.btnSignup);
    }

    private void assertButtonsEnabledAgain() {
        Button login = view(R.id.btnLogin);
        Button signup = view(R.id.btnSignup);
        assertTrue(login.isEnabled());
        assertTrue(signup.isEnabled());
        assertEquals("लॉगिन करें (LOGIN)", login.getText().toString());
        assertEquals("साइनअप करें (SIGN UP)", signup.getText().toString());
    }

    @Test
    public void freshStartShowsLoginForm() {
        start();
        assertEquals(View.VISIBLE, view(R.id.layoutLogin).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutSignup).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedLoginOpensGameScreenAndFinishes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("A7UserPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isLoggedIn", true).commit();
        start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameSubmitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        GameSubmitActivity game = Robolectric.buildActivity(GameSubmitActivity.class, next).setup().get();
        assertFalse(game.isFinishing());
    }

    @Test
    public void linksSwitchBetweenForms() {
        start();
        view(R.id.tvSwitchToSignup).performClick();
        assertEquals(View.GONE, view(R.id.layoutLogin).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layoutSignup).getVisibility());
        view(R.id.tvSwitchToLogin).performClick();
        assertEquals(View.VISIBLE, view(R.id.layoutLogin).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutSignup).getVisibility());
    }

    @Test
    public void signUpThenLogInSavesUserAndOpensGameScreen() throws Exception {
        start();
        String mobile = newMobile();
        fillSignup(mobile);
        view(R.id.btnSignup).performClick();
        assertFalse(view(R.id.btnSignup).isEnabled());
        assertEquals("प्रतीक्षा करें...", ((Button) view(R.id.btnSignup)).getText().toString());
        assertEquals("साइनअप सफल! अब लॉगिन करें।", awaitToast(0));
        assertEquals(View.VISIBLE, view(R.id.layoutLogin).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutSignup).getVisibility());
        assertEquals(mobile, ((TextView) view(R.id.etLoginMobile)).getText().toString());
        assertButtonsEnabledAgain();

        type(R.id.etLoginPassword, "secret1");
        assertEquals("लॉगिन सफल!", tapAndAwaitToast(R.id.btnLogin));
        SharedPreferences prefs = activity.getSharedPreferences("A7UserPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertFalse(prefs.getString("userId", "").isEmpty());
        assertEquals("Ram Kumar", prefs.getString("userName", null));
        assertEquals(mobile, prefs.getString("userMobile", null));
        assertEquals("test-device", prefs.getString("deviceId", null));
        assertEquals(GameSubmitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The web shell's bridge gives the page what the login saved.
        MainActivity web = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface)
                shadowOf((WebView) web.findViewById(R.id.adminWebView)).getJavascriptInterface("AndroidApp");
        assertEquals(prefs.getString("userId", null), bridge.getUserId());
        assertEquals(mobile, bridge.getUserMobile());
    }

    @Test
    public void refusedLoginShowsServerMessageAndKeepsForm() throws Exception {
        start();
        type(R.id.etLoginMobile, newMobile());
        type(R.id.etLoginPassword, "wrong");
        assertEquals("गलत मोबाइल नंबर या पासवर्ड!", tapAndAwaitToast(R.id.btnLogin));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, view(R.id.layoutLogin).getVisibility());
        assertFalse(activity.getSharedPreferences("A7UserPrefs", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false));
        assertButtonsEnabledAgain();
    }

    @Test
    public void forgotPasswordForRegisteredMobileShowsMessage() throws Exception {
        start();
        signUp(newMobile());
        assertEquals("पासवर्ड रीसेट का अनुरोध भेज दिया गया है, जल्द ही संपर्क किया जाएगा।",
                tapAndAwaitToast(R.id.tvForgotPassword));
    }

    @Test
    public void missingFieldsToastAndSendNothing() {
        start();
        view(R.id.tvForgotPassword).performClick();
        assertEquals("पहले ऊपर अपना रजिस्टर मोबाइल नंबर भरें, फिर Forgot Password पर क्लिक करें।",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        type(R.id.etLoginMobile, "9876543210");
        view(R.id.btnLogin).performClick();
        assertEquals("सही मोबाइल नंबर और पासवर्ड दर्ज करें!", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnLogin).isEnabled());

        view(R.id.tvSwitchToSignup).performClick();
        type(R.id.etSignupName, "Ram");
        type(R.id.etSignupMobile, "987654321");
        type(R.id.etSignupPassword, "secret1");
        view(R.id.btnSignup).performClick();
        assertEquals("नाम, 10 अंक का मोबाइल और पासवर्ड अनिवार्य है!", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnSignup).isEnabled());
    }

    @Test
    public void replyThatIsNotJsonShowsServerError() throws Exception {
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        try {
            System.setProperty("auth.api.url", "http://127.0.0.1:" + html.getAddress().getPort() + "/api_auth.php");
            start();
            assertEquals("सर्वर एरर, फिर से कोशिश करें!", signUp(newMobile()));
            assertButtonsEnabledAgain();
        } finally {
            html.stop(0);
        }
    }

    @Test
    public void noServerShowsInternetToast() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("auth.api.url", "http://127.0.0.1:" + port + "/api_auth.php");
        start();
        type(R.id.etLoginMobile, "9876543210");
        type(R.id.etLoginPassword, "secret1");
        assertEquals("इंटरनेट कनेक्शन चेक करें!", tapAndAwaitToast(R.id.btnLogin));
        assertButtonsEnabledAgain();
        assertEquals("इंटरनेट कनेक्शन चेक करें!", signUp(newMobile()));
        assertButtonsEnabledAgain();
    }
}
