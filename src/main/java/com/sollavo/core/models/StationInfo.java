package com.sollavo.core.models;

import com.sollavo.core.requests.ModelRequest;

import org.json.JSONObject;

/**
 * A station of the applet's config. Main stations come first in the station sheet.
 */
public class StationInfo extends Model {

    private final String id;
    private final String name;
    private final String logo;
    private final boolean main;

    public StationInfo(JSONObject json) {
        super(json);
        id = json.optString("id");
        name = json.optString("name");
        logo = ModelRequest.absolute(json.optString("logo"));
        main = json.optBoolean("main");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // The station logo's URL.
    public String getLogoResourceId() {
        return logo;
    }

    public boolean isMainStation() {
        return main;
    }
}
