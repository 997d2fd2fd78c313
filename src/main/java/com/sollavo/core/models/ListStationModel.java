package com.sollavo.core.models;

import com.sollavo.core.requests.ModelRequest;

import org.json.JSONObject;

/**
 * A station row of a browse list. A non-empty WLS value marks a station of this app.
 */
public class ListStationModel extends Model {

    private final String id;
    private final String name;
    private final String logo;
    private final String wls;

    public ListStationModel(JSONObject json) {
        super(json);
        id = json.optString("id");
        name = json.optString("name");
        logo = ModelRequest.absolute(json.optString("logo"));
        wls = json.optString("wls");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStationLogo() {
        return logo;
    }

    public String getStationWLS() {
        return wls;
    }
}
