/*
 * Runs the first sign-in step: checks the typed mobile number, asks the server to send an OTP for
 * it, and passes the number, the returned OTP and the site on to VerifyActivity. A non-blank token
 * in the "username" preferences skips all of this and opens UpcomingTrips instead. The progress
 * bar stays visible from the request until its success callback runs, and the server's message, or
 * a generic one, is shown in a Snackbar when the reply reports failure or cannot be parsed.
 */
package com.valrerex.vrideemp;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in, step 1: asks the server to send an OTP to the mobile number, then opens VerifyActivity
 * with the number, the OTP and the site. A user already signed in goes straight to UpcomingTrips.
 */
public class MainActivity extends AppCompatActivity {
    EditText inputMobile;
    Button getOtp, contact;
    ProgressBar progressBar;
    private static final String SHARED_PREF_NAME = "username";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a token that is non-blank after trimming counts as signed in. finish() keeps Back
        // from returning to this screen, and return skips the layout setup for an activity that is
        // already closing.
        if (!getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("token", "").trim().isEmpty()) {
            startActivity(new Intent(MainActivity.this, UpcomingTrips.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.indeterminateBar);
        inputMobile = (EditText) findViewById(R.id.input_mobile);
        getOtp = (Button) findViewById(R.id.btn_get_otp);
        contact = (Button) findViewById(R.id.btn_contact);

        getOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobile = inputMobile.getText().toString().trim();
                // The trimmed text must be non-empty and match Android's PHONE pattern; otherwise
                // no request is sent.
                if (!isValidPhoneNumber(mobile)) {
                    Snackbar.make(inputMobile, "Please enter a valid mobile number", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", mobile);
                // No appAuth header is sent, since no token exists before sign-in.
                HashMap<String, String> headers = new HashMap<String, String>();
                WebService service = new WebService();
                service.WebServiceCall(MainActivity.this, "https://api.fleet.example/transportAPI/sendOTP", params, headers, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject resObj = new JSONObject(result);
                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean, as get() does for a missing "otp" or "site", so these cases
                            // end in the catch below.
                            if (resObj.getBoolean("success")) {
                                Intent intent = new Intent(MainActivity.this, VerifyActivity.class);
                                intent.putExtra("mobile", mobile);
                                intent.putExtra("otp", resObj.get("otp").toString());
                                intent.putExtra("site", resObj.get("site").toString());
                                startActivity(intent);
                            } else {
                                // optString returns "" for a missing message, so a blank message
                                // falls back to the generic text.
                                String message = resObj.optString("message").trim();
                                Snackbar.make(inputMobile, message.isEmpty() ? "Something went wrong. Please try again." : message, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            Snackbar.make(inputMobile, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ContactActivity.class));
            }
        });
    }

    /**
     * Rejects empty text before the pattern check; "abc" fails the pattern, while digits with
     * spaces or a leading + can pass.
     */
    private boolean isValidPhoneNumber(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.PHONE.matcher(target).matches();
    }
}
