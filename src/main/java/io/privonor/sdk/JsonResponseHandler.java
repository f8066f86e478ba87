/*
 * Base for handlers of the sdk's JSON answers: subclasses keep the given Context and implement
 * onResponse, which receives the parsed answer object.
 */
package io.privonor.sdk;

import android.content.Context;

import org.json.JSONObject;

/** Base of the sdk's JSON answers: each gets the answer's object in onResponse. */
abstract class JsonResponseHandler {
    final Context context;

    JsonResponseHandler(Context context) {
        this.context = context;
    }

    public abstract void onResponse(JSONObject response);
}
