package com.sollavo.v2.auto;

import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.StationInfo;

/**
 * Makes another station current in SollavoDataStore and calls the listener once that station's
 * show has arrived (Android Auto's station selection and skipping).
 */
public class StationSwitcher implements DataStore.ModelsListener {

    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";

    private static StationSwitcher instance;

    private StationSwitchListener listener;

    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }

    private StationSwitcher(StationSwitchListener listener) {
        this.listener = listener;
    }

    public static synchronized StationSwitcher getInstance(StationSwitchListener listener) {
        if (instance == null) {
            instance = new StationSwitcher(listener);
        }
        return instance;
    }

    public void setOnStationSwitchedListener(StationSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * Switches to stationId. false when there is nothing to switch (no id, or it is already
     * current); true when the listener will be called once the station's show is there.
     */
    public boolean playSelectedStation(String stationId) {
        if (TextUtils.isEmpty(stationId)
                || TextUtils.equals(stationId, SollavoDataStore.getInstance().getCurrentStationId())) {
            return false;
        }
        switchTo(stationId);
        return true;
    }

    /**
     * Switches step stations on from the current one (+1 next, -1 previous), wrapping around the
     * station list.
     */
    public void switchToStation(int step) {
        StationInfo[] stations = SollavoDataStore.getInstance().getStationsInfo();
        // Empty while the config is loading.
        if (stations.length == 0) {
            return;
        }
        int current = 0;
        for (int i = 0; i < stations.length; i++) {
            if (TextUtils.equals(stations[i].getId(), SollavoDataStore.getInstance().getCurrentStationId())) {
                current = i;
                break;
            }
        }
        int index = ((current + step) % stations.length + stations.length) % stations.length;
        switchTo(stations[index].getId());
    }

    private void switchTo(String stationId) {
        SollavoDataStore.getInstance().registerListener(this, CURRENT_SHOW_NOTIFICATION);
        SollavoDataStore.getInstance().setCurrentStation(stationId);
    }

    // SollavoDataStore drops a show that arrives after another station became current.
    @Override
    public void onModelFetched(String notification, Object model) {
        SollavoDataStore.getInstance().unregisterListener(this, CURRENT_SHOW_NOTIFICATION);
        listener.onStationSwitchedSuccess();
    }

    @Override
    public void onModelFetchFailed(String notification, Throwable throwable) {
        SollavoDataStore.getInstance().unregisterListener(this, CURRENT_SHOW_NOTIFICATION);
    }
}
