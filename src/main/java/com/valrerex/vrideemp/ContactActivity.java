/*
 * Collects a name, email and phone number from three input fields and, once all are non-blank and
 * match the platform's email and phone patterns, posts them as one HTML message body to a mailer
 * endpoint through WebService. The progress bar is shown on each submit tap and hidden either when
 * validation fails or when the success callback runs, which also clears the fields. The up button
 * just finishes the activity.
 */
package com.valrerex.vrideemp;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class ContactActivity extends AppCompatActivity {
    AlertDialog.Builder builder;
    ProgressBar progressBar;
    Button submit;
    EditText name,email,phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.indeterminateBar);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        phone = (EditText) findViewById(R.id.phone);

        submit= (Button) findViewById(R.id.btn_submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // The blank checks trim the text but the pattern checks get the untrimmed text,
                // and the pattern must match the whole string, so an address typed with a leading
                // space fails validation even though it is not blank.
                if (name.getText().toString().trim().isEmpty() || email.getText().toString().trim().isEmpty() || phone.getText().toString().trim().isEmpty() || !isValidEmail(email.getText().toString()) || !isValidPhoneNumber(phone.getText().toString())){
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(phone, "Please provide valid details", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                else {

                    Map<String,String> params = new HashMap<>();
                    // Each user value is HTML-escaped before it is placed between the <br/> tags,
                    // so a typed < or & arrives as an entity in the mail body instead of as
                    // markup.
                    params.put("content","Please go through the following details. <br/> <br/> Name - "+TextUtils.htmlEncode(name.getText().toString())+"<br/>Email - "+TextUtils.htmlEncode(email.getText().toString())+" <br/>Phone - "+ TextUtils.htmlEncode(phone.getText().toString()));
                    params.put("toemail", "sales@customer.example");
                    params.put("fromemail", "no-reply@company.example");
                    params.put("fromdisplay", "V Ride");
                    params.put("subject", "V Ride App Contact us");

                    // An empty header map is passed, so only the form parameters above are sent.
                    HashMap<String,String> headers = new HashMap<>();
                    WebService client = new WebService();
                    client.WebServiceCall(ContactActivity.this, "https://company.example/api_v1/site_mailer.php", params, headers, new VolleyCallback() {

                        @Override
                        public void onSuccess(String response) {
                            // The confirmation is shown, the three fields are emptied for a new
                            // entry, and the progress bar made visible in onClick is hidden.
                            Snackbar.make(phone, "Thank you for providing the details. We will get back to you shortly.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            name.setText("");
                            email.setText("");
                            phone.setText("");
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for null or empty input; otherwise the whole sequence must match the platform
     * email pattern, since matches() rejects input that only contains an address somewhere inside
     * it.
     */
    private boolean isValidEmail(CharSequence target) {
        if (!TextUtils.isEmpty(target)) {
            Matcher emailMatcher = android.util.Patterns.EMAIL_ADDRESS.matcher(target);
            return emailMatcher.matches();
        }
        return false;
    }

    /**
     * Same rule as isValidEmail but against the platform phone pattern: null or empty gives false,
     * and any other text must match the pattern from start to end.
     */
    private boolean isValidPhoneNumber(CharSequence target) {
        if (!TextUtils.isEmpty(target)) {
            Matcher phoneMatcher = android.util.Patterns.PHONE.matcher(target);
            return phoneMatcher.matches();
        }
        return false;
    }


    @Override
    public boolean onSupportNavigateUp(){
        // Finishing returns to the screen that opened this one; returning true reports the up
        // navigation as handled.
        finish();
        return true;
    }

}
