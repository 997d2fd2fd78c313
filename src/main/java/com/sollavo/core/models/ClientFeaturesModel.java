package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The client features: whether the notification is the full one, and the pages offered.
 */
public class ClientFeaturesModel extends Model {

    private final boolean notificationFull;
    private final PagesModel pagesModel;

    public ClientFeaturesModel(JSONObject json) {
        super(json);
        notificationFull = json.optBoolean("notificationFull");
        pagesModel = new PagesModel(json);
    }

    public boolean isNotificationFull() {
        return notificationFull;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
