package com.sollavo.core.clients;

/**
 * Holds the applet's config: its id ("" until the config is loaded) and the Android Auto flag.
 * SollavoDataStore sets them when the config arrives.
 */
public class AppConfigDataStore {

    private static AppConfigDataStore instance;

    private String appletId = "";
    private boolean androidAuto;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public void setConfig(String appletId, boolean androidAuto) {
        this.appletId = appletId;
        this.androidAuto = androidAuto;
    }

    public String getAppletID() {
        return appletId;
    }

    public boolean isAndroidAutoEnabled() {
        return androidAuto;
    }
}
