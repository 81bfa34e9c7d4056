/*
 * Checks a one-time code for a phone number and, on success, stores the returned session in the
 * preferences file that UpcomingTrips reads. The launching intent must carry otp, site and mobile
 * extras: otp pre-fills the input, site picks the endpoint path, and mobile is sent with the typed
 * code. A successful reply saves the token, identity fields and a latitude/longitude pair, then
 * opens UpcomingTrips as a fresh task with source set to verify. Any other reply shows a snackbar.
 */
package com.valrerex.vrideemp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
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

public class VerifyActivity extends AppCompatActivity {
    EditText inputOTP;
    Button login;
    ProgressBar progressBar;
    private static final String SHARED_PREF_NAME = "username" ;
    private static final String KEY_NAME = "key_username";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        // Final so the click listener can read it later. The otp, site and mobile extras must all
        // be present, since calling toString on a missing one throws.
        final Bundle extras=getIntent().getExtras();
        progressBar=(ProgressBar)findViewById(R.id.indeterminateBar);
        inputOTP=(EditText)findViewById(R.id.input_otp);

        // Only pre-fills the field; the code actually sent is whatever the field holds when the
        // button is pressed.
        inputOTP.setText(extras.getString("otp").toString());
        login=(Button)findViewById(R.id.btn_login);
        Snackbar.make(inputOTP, "An OTP has been sent to your Registered Mobile Number and Email Address.", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp=inputOTP.getText().toString();
                // site becomes the URL path segment and is also saved as siteId on success.
                final String id=extras.getString("site").toString();
                progressBar.setVisibility(View.VISIBLE);
                String url="https://api.fleet.example/site/"+id+"/transportAPI/validateOTP";
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", extras.getString("mobile").toString());
                params.put("otp", otp);
                // No headers are sent, because this call comes before any token exists.
                HashMap<String, String> headers = new HashMap<String, String>();
                WebService service=new WebService();
                service.WebServiceCall(VerifyActivity.this, url, params, headers, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resObj = new JSONObject(result);

                            if(resObj.getBoolean("success")==true){
                                SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREF_NAME ,MODE_PRIVATE).edit();
                                //Storing Data using SharedPreferences
                                editor.putString("siteId",id);
                                // getString throws on any missing key. The catch then shows the
                                // generic error, and apply is never reached, so none of these
                                // edits are saved.
                                editor.putString("token",resObj.getString("token").toString());
                                editor.putString("userId",resObj.getString("userId").toString());
                                editor.putString("userType",resObj.getString("type").toString());
                                editor.putString("username",resObj.getString("username").toString());
                                editor.putString("phone",resObj.getString("phone").toString());
                                editor.putString("firstname",resObj.getString("firstname").toString());
                                editor.putString("lastname",resObj.getString("lastname").toString());
                                // Saved as userImage, which UpcomingTrips appends to its host to
                                // load the drawer header picture.
                                editor.putString("userImage",resObj.getString("image").toString());
                                editor.putString("uuid",resObj.getString("uuid").toString());
                                // Both stay empty strings when neither coordinate object is in the
                                // reply.
                                String lat="";
                                String lng="";
                                if(resObj.has("addrCoordinates")){
                                    lat=resObj.getJSONObject("addrCoordinates").getString("lat");
                                    lng=resObj.getJSONObject("addrCoordinates").getString("lng");
                                }

                                // Live coordinates, when present, take precedence over the address
                                if(resObj.has("liveCoordinates")){
                                    // Both live values are read before lat is assigned, so a
                                    // missing lat or lng leaves the address pair intact. Example:
                                    // address 12.9/77.5 and live 13.0/77.6 stores 13.0/77.6.
                                    try {
                                        JSONObject liveObj = resObj.getJSONObject("liveCoordinates");
                                        String liveLat=liveObj.getString("lat");
                                        lng=liveObj.getString("lng");
                                        lat=liveLat;
                                    }catch (JSONException e){

                                    }
                                }
                                System.out.println("myLng " + lat +" " + lng);
                                editor.putString("lat",lat);
                                editor.putString("lng",lng);
                                // apply writes to disk in the background, but the new values are
                                // already in memory when UpcomingTrips reads this same file.
                                editor.apply();

                                Intent intent = new Intent(VerifyActivity.this, UpcomingTrips.class);
                                // The cleared task keeps Back on the trip list from returning to
                                // this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("source","verify");
                                startActivity(intent);
                            }else{
                                // Any non-blank message is reported as an invalid OTP, whatever
                                // its text. A blank message gives the generic error, and a missing
                                // message key throws into the catch, which shows the same generic
                                // error.
                                if(!resObj.getString("message").trim().isEmpty()){
                                    Snackbar.make(inputOTP, "Invalid OTP. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }else{
                                    Snackbar.make(inputOTP, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        } catch (JSONException e) {
                            Snackbar.make(inputOTP, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            e.printStackTrace();
                        }
                        // Reached after every outcome, including a parse failure.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
