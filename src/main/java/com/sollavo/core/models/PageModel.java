package com.sollavo.core.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * A page of the app, as a browse row or in the features' page lists. Its kind is in "page".
 */
public class PageModel extends Model {

    public enum Type { FULLPLAYERHOME, MY_STATIONS, RECENT }

    private final Type type;
    private final String title;

    public PageModel(JSONObject json) {
        super(json);
        type = Type.valueOf(json.optString("page"));
        title = json.optString("title");
    }

    public Type getType() {
        return type;
    }

    // The title comes with the page's JSON.
    public String getTitle(Context context) {
        return title;
    }
}
