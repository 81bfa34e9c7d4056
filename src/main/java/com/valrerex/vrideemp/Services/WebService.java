/*
 * Sends form POST requests with Volley and hands either the response body or the error's text to a
 * callback. Each call builds its own request queue. The request carries the caller's parameters as
 * the body, plus either the caller's headers or a default authorization header. The queue is
 * stopped as soon as either listener runs.
 */
package com.valrerex.vrideemp.Services;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class WebService {

    public final String[] returnData = {""};

    public void WebServiceCall(Context mContext, final String mUrl, final Map<String, String> data, final Map<String, String> header, final VolleyCallback callback) {
        System.out.println(data);
        final RequestQueue queue = Volley.newRequestQueue(mContext);
        StringRequest request = new StringRequest(Request.Method.POST, mUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                queue.stop();
                // Failures go through the same onSuccess method, so callers receive the error's
                // string form where they would otherwise get the response body.
                callback.onSuccess(error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley encodes this map as the form body of the POST.
                return data;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                System.out.println(header.isEmpty());
                // Caller-supplied headers replace the default authorization header
                if (!header.isEmpty()) {
                    System.out.println("true");
                    params = header;
                } else {
                    // This is used only when header is empty. The fixed credential pair is
                    // Base64-encoded with NO_WRAP so that no line break ends up inside the header
                    // value.
                    params.put("authorization", "Auth " + Base64.encodeToString("YOUR_USER:YOUR_PASSWORD".getBytes(), Base64.NO_WRAP));
                }
                return params;
            }
        };
        // The request runs on a new queue, stopped once its response arrives on the main thread.
        queue.add(request);
    }
}
