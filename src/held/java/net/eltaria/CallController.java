/*
 * Declares the controls for a call: getting its response body, reporting a failure with its
 * IOException, cancelling and releasing.
 */
package net.eltaria;

import http.ResponseBody;

import app.net.call.RequestFailure;

import java.io.IOException;

public interface CallController {

    ResponseBody getResponse();

    void onFailure(RequestFailure failure, IOException e);

    void cancel();

    void release();
}
