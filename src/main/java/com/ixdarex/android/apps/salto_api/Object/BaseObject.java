/*
 * Gives every request and response body a toString that renders it as JSON through a fresh Gson.
 */
package com.ixdarex.android.apps.salto_api.Object;

import com.google.gson.Gson;

/**
 * Base of the web service's request and response bodies. It holds no fields, so Gson sends only
 * the subclass fields.
 */
public class BaseObject {
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
