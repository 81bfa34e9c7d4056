/*
 * Receives the string result of a web request.
 */
package com.valrerex.vrideemp.Services;

public interface VolleyCallback {
    void onSuccess(String result);
}
