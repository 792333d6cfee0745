/*
 * Runs a login, signup and password-reset screen that talks to a single POST endpoint. onCreate
 * first checks the stored "isLoggedIn" flag and jumps straight to GameSubmitActivity when it is
 * set. Otherwise it binds the views and wires click handlers that validate the input, disable the
 * pressed button and call authenticateUser. That method posts the action, the form fields and the
 * device's ANDROID_ID. Its callbacks re-enable both buttons and show the server's message; on a
 * successful login they save the user's details in "A7UserPrefs" before leaving.
 */
package com.valbenex.result;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    LinearLayout layoutLogin, layoutSignup;
    EditText etLoginMobile, etLoginPassword;
    EditText etSignupName, etSignupMobile, etSignupEmail, etSignupPassword;
    Button btnLogin, btnSignup;
    TextView tvSwitchToSignup, tvSwitchToLogin, tvForgotPassword;
    /**
     * Set only on the path that shows the layout; it is sent with every request and saved on a
     * successful login.
     */
    String deviceId;
    /**
     * Created lazily by authenticateUser on its first call, so a user who is already logged in
     * never builds a queue.
     */
    private RequestQueue requestQueue;

    private static final String API_URL = "https://results.example/api_auth.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The success branch of a login writes this same file and key, so a true flag means an
        // earlier login finished.
        SharedPreferences prefs = getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("isLoggedIn", false);
        
        if (isLoggedIn) {
            // The return keeps setContentView and the view lookups from running on an activity
            // that goToGameActivity has already finished.
            goToGameActivity();
            return;
        }

        setContentView(R.layout.activity_login);

        // Read before any click handler can fire, so getParams always has this value on this path.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        layoutLogin = findViewById(R.id.layoutLogin);
        layoutSignup = findViewById(R.id.layoutSignup);
        
        etLoginMobile = findViewById(R.id.etLoginMobile);
        etLoginPassword = findViewById(R.id.etLoginPassword);
        
        etSignupName = findViewById(R.id.etSignupName);
        etSignupMobile = findViewById(R.id.etSignupMobile);
        etSignupEmail = findViewById(R.id.etSignupEmail);
        etSignupPassword = findViewById(R.id.etSignupPassword);
        
        btnLogin = findViewById(R.id.btnLogin);
        btnSignup = findViewById(R.id.btnSignup);
        
        tvSwitchToSignup = findViewById(R.id.tvSwitchToSignup);
        tvSwitchToLogin = findViewById(R.id.tvSwitchToLogin);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);

        // Switch Layouts
        tvSwitchToSignup.setOnClickListener(v -> {
            layoutLogin.setVisibility(View.GONE);
            layoutSignup.setVisibility(View.VISIBLE);
        });

        tvSwitchToLogin.setOnClickListener(v -> {
            layoutSignup.setVisibility(View.GONE);
            layoutLogin.setVisibility(View.VISIBLE);
        });

        // Signup Action
        btnSignup.setOnClickListener(v -> {
            String name = etSignupName.getText().toString().trim();
            String mob = etSignupMobile.getText().toString().trim();
            String email = etSignupEmail.getText().toString().trim();
            String pass = etSignupPassword.getText().toString().trim();

            // Only the trimmed length is checked, not whether the characters are digits, so "98765
            // 43210" (11 characters) passes; the email may be empty.
            if (name.isEmpty() || mob.length() < 10 || pass.isEmpty()) {
                Toast.makeText(this, "नाम, 10 अंक का मोबाइल और पासवर्ड अनिवार्य है!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Disabling the button stops a double tap from sending a second request; the response
            // and error callbacks turn it back on.
            btnSignup.setEnabled(false);
            btnSignup.setText("प्रतीक्षा करें...");
            authenticateUser("signup", mob, pass, name, email);
        });

        // Login Action
        btnLogin.setOnClickListener(v -> {
            String mob = etLoginMobile.getText().toString().trim();
            String pass = etLoginPassword.getText().toString().trim();

            if (mob.length() < 10 || pass.isEmpty()) {
                Toast.makeText(this, "सही मोबाइल नंबर और पासवर्ड दर्ज करें!", Toast.LENGTH_SHORT).show();
                return;
            }

            btnLogin.setEnabled(false);
            btnLogin.setText("प्रतीक्षा करें...");
            // Login sends empty name and email strings so getParams can still fill in every key.
            authenticateUser("login", mob, pass, "", "");
        });

        // Forgot Password Action
        tvForgotPassword.setOnClickListener(v -> {
            String mob = etLoginMobile.getText().toString().trim();
            if (mob.length() < 10) {
                Toast.makeText(this, "पहले ऊपर अपना रजिस्टर मोबाइल नंबर भरें, फिर Forgot Password पर क्लिक करें।", Toast.LENGTH_LONG).show();
                return;
            }
            // No button is disabled for this action, so the server's message toast is the only
            // feedback.
            authenticateUser("forgot", mob, "", "", "");
        });
    }

    private void authenticateUser(String action, String mobile, String password, String name, String email) {
        // When the system property "auth.api.url" is set it replaces API_URL; Volley delivers both
        // callbacks on the main thread, so they can touch the views.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, System.getProperty("auth.api.url", API_URL),
                response -> {
                    // Both buttons are restored before parsing, whatever the action, because
                    // either one may have been disabled by its handler.
                    btnLogin.setEnabled(true);
                    btnLogin.setText("लॉगिन करें (LOGIN)");
                    btnSignup.setEnabled(true);
                    btnSignup.setText("साइनअप करें (SIGN UP)");

                    try {
                        // A malformed body, or a missing "status" or "message", throws and is
                        // caught below; any status other than "success" only shows the message.
                        JSONObject res = new JSONObject(response);
                        String status = res.getString("status");
                        String message = res.getString("message");

                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();

                        if (status.equals("success")) {
                            if (action.equals("signup")) {
                                // Signup Success -> Let user Login now
                                layoutSignup.setVisibility(View.GONE);
                                layoutLogin.setVisibility(View.VISIBLE);
                                // Fills in the login mobile field so the user only has to type the
                                // password.
                                etLoginMobile.setText(mobile);
                            } else if (action.equals("login")) {
                                // Login Success -> Save Prefs and go to the game screen
                                JSONObject data = res.getJSONObject("data");
                                SharedPreferences prefs = getSharedPreferences("A7UserPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isLoggedIn", true);
                                editor.putString("userId", data.getString("id"));
                                editor.putString("userName", data.getString("name"));
                                editor.putString("userMobile", data.getString("mobile"));
                                editor.putString("deviceId", deviceId);
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so the next onCreate already sees the flag.
                                editor.apply();

                                goToGameActivity();
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginActivity.this, "सर्वर एरर, फिर से कोशिश करें!", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network and HTTP failures land here; the same button reset runs, so the
                    // button state never depends on the outcome.
                    btnLogin.setEnabled(true);
                    btnLogin.setText("लॉगिन करें (LOGIN)");
                    btnSignup.setEnabled(true);
                    btnSignup.setText("साइनअप करें (SIGN UP)");
                    Toast.makeText(LoginActivity.this, "इंटरनेट कनेक्शन चेक करें!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", action);
                params.put("mobile", mobile);
                params.put("password", password);
                params.put("name", name);
                params.put("email", email);
                params.put("device_id", deviceId);
                return params;
            }
        };
        // One queue, built on the first call, serves every later one.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(stringRequest);
    }

    private void goToGameActivity() {
        // finish removes this activity, so pressing Back from the game screen does not come back
        // to the login form.
        Intent intent = new Intent(LoginActivity.this, GameSubmitActivity.class);
        startActivity(intent);
        finish();
    }
}
