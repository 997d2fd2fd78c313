package com.sollavo.core.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Common type of every model and list row. Keeps the JSON text it was built from, so toString()
 * gives back a document the model's constructor reads again.
 */
public abstract class Model implements Serializable {

    private final String json;

    protected Model(JSONObject json) {
        this.json = json.toString();
    }

    @Override
    public String toString() {
        return json;
    }
}
