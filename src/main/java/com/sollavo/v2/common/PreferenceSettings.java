/*
 * Each accessor opens the named SharedPreferences through the application context and reads or
 * writes one key. Writes use apply, which updates the in-memory values at once and writes to disk
 * in the background. Favourites and recents are stored as JSON array strings. readModels turns
 * each element back into a model with GenericListModel.parseRow, and addRecentStation rebuilds the
 * recent array with the new station first. Every call needs SollavoApplication.onCreate to have
 * set the application context.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings, kept in SharedPreferences "sollavo_prefs". Station lists are stored
 * as JSON arrays of the rows' own JSON and rebuilt with GenericListModel.parseRow.
 */
public class PreferenceSettings {

    private static final String PREFS_NAME = "sollavo_prefs";
    private static final String OPENED_FROM_NOTIFICATION = "opened_from_notification";
    private static final String EXPANDED_BROWSE = "expanded_browse";
    private static final String DARK_MODE = "dark_mode";
    private static final String FAVORITES = "favorites";
    private static final String RECENT = "recent";
    /**
     * The list id is appended to form one key per list, for example "items_count_browse".
     */
    private static final String ITEMS_COUNT = "items_count_";
    private static final String LAST_STABLE_VERSION = "last_stable_version";

    private static PreferenceSettings instance;

    /**
     * Created on first call; the class has no instance fields, so any instance behaves the same.
     */
    public static PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    // Read on every call, so values written elsewhere (tests, other components) are seen at once.
    private SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setOpenedFromNotification(boolean opened) {
        prefs().edit().putBoolean(OPENED_FROM_NOTIFICATION, opened).apply();
    }

    public boolean isExpandedBrowse() {
        return prefs().getBoolean(EXPANDED_BROWSE, false);
    }

    public boolean isDarkMode() {
        return prefs().getBoolean(DARK_MODE, false);
    }

    public List<Model> getStationsFromFavorites() {
        return readModels(FAVORITES);
    }

    public List<Model> readRecentList() {
        return readModels(RECENT);
    }

    /**
     * Puts the station first; an earlier entry with the same id is dropped.
     */
    public void addRecentStation(ListStationModel station) {
        JSONArray recent = new JSONArray();
        try {
            // The row's own JSON is recovered from station.toString(); a string that is not JSON
            // throws, and nothing is stored. Example: a stored list of [A, B, C] plus B becomes
            // [B, A, C].
            recent.put(new JSONObject(station.toString()));
            for (Model model : readRecentList()) {
                // Only a ListStationModel with the same id is dropped; every other stored row is
                // kept in order.
                if (!(model instanceof ListStationModel && ((ListStationModel) model).getId().equals(station.getId()))) {
                    recent.put(new JSONObject(model.toString()));
                }
            }
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad recent station", e);
            return;
        }
        prefs().edit().putString(RECENT, recent.toString()).apply();
    }

    public String restoreItemsCount(String listId) {
        // Returns null when nothing has been stored for that list.
        return prefs().getString(ITEMS_COUNT + listId, null);
    }

    public void storeItemsCount(String listId, String json) {
        prefs().edit().putString(ITEMS_COUNT + listId, json).apply();
    }

    public int requestLastStableVersion() {
        // Returns 0 when no version has been stored.
        return prefs().getInt(LAST_STABLE_VERSION, 0);
    }

    public void storeLastStableVersion(int version) {
        prefs().edit().putInt(LAST_STABLE_VERSION, version).apply();
    }

    private List<Model> readModels(String key) {
        List<Model> models = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray rows = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < rows.length(); i++) {
                models.add(GenericListModel.parseRow(rows.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Rows parsed before the bad one are already in models and are returned.
            Logger.logE("PreferenceSettings: bad stored list " + key, e);
        }
        return models;
    }
}
