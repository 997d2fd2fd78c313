/*
 * Wires the station sheet and the browse RecyclerView to two lists that this activity owns.
 * onCreate registers with SollavoDataStore for station and show notifications and starts loading
 * the root "browse" list. A station tap, from either the sheet or a browse row, makes that station
 * current in the data store, updates the label and asks PlaybackServiceHelper to play live. Browse
 * content is swapped in place in browseModels: page rows show stored favourites or recent
 * stations, and list rows fetch another list from the backend. The broadcast receiver lives from
 * onStart to onStop, while the data-store listeners live from onCreate to onDestroy.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.adapter.TopSheetAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.InAppUpdateUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * The launcher: the current station, the station sheet and the browse list. While visible it also
 * takes next/previous and station switches from the media session's broadcasts.
 */
public class TabsBaseActivity extends ComponentActivity implements BrowseListAdapterV2.OnClickListener,
        TopSheetAdapter.StationSelectedListener, DataStore.ModelsListener {

    private static final String ACTION_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED";
    private static final String ACTION_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    private static final String EXTRA_MEDIA_KEYCODE = "MEDIA_KEYCODE";
    /**
     * Passed to both registerListeners and unregisterListeners, so both calls cover the same set;
     * onModelFetched refreshes the sheet only for the first key.
     */
    private static final String[] DATA_KEYS = {"STATIONS_NOTIFICATION", "CURRENT_SHOW_NOTIFICATION"};

    private InAppUpdateUtils inAppUpdateUtils;
    private TextView currentStation;
    /**
     * The sheet adapter holds this same list, so refreshStations refills it in place rather than
     * replacing it.
     */
    private final ArrayList<StationInfo> stations = new ArrayList<>();
    private TopSheetAdapter sheetAdapter;
    /**
     * Shared with browseAdapter by reference; showBrowseItems clears and refills it and then
     * notifies the adapter.
     */
    private final ArrayList<Model> browseModels = new ArrayList<>();
    private BrowseListAdapterV2 browseAdapter;

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MEDIA_BUTTON_PRESSED.equals(intent.getAction())) {
                // With KEYCODE_UNKNOWN as the default, an intent without a keycode matches no case
                // and is ignored, like any key other than next and previous.
                switch (intent.getIntExtra(EXTRA_MEDIA_KEYCODE, KeyEvent.KEYCODE_UNKNOWN)) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        PlaybackServiceHelper.nextButtonPressed(TabsBaseActivity.this);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        PlaybackServiceHelper.previousButtonPressed(TabsBaseActivity.this);
                        break;
                }
            } else if (ACTION_STATION_SWITCHED.equals(intent.getAction())) {
                showCurrentStation();
                refreshStations();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before the activity starts, because it registers its result launcher.
        inAppUpdateUtils = new InAppUpdateUtils(this, () -> {
            inAppUpdateUtils.completeUpdate();
            return Unit.INSTANCE;
        });
        setContentView(R.layout.activity_tabs);

        currentStation = findViewById(R.id.current_station);

        ListView stationSheet = findViewById(R.id.station_sheet);
        sheetAdapter = new TopSheetAdapter(this, stations, this);
        sheetAdapter.setContentView(R.layout.station_sheet_item);
        stationSheet.setAdapter(sheetAdapter);

        RecyclerView browseList = findViewById(R.id.browse_list);
        browseList.setLayoutManager(new LinearLayoutManager(this));
        browseAdapter = new BrowseListAdapterV2(this, browseModels, this);
        browseAdapter.setCanBeUsedExpanded(true);
        browseAdapter.setIsCardItem(PreferenceSettings.getInstance().isExpandedBrowse());
        browseList.setAdapter(browseAdapter);

        // Registered before the first reads below, so a notification that arrives after them still
        // updates the label and the sheet.
        SollavoDataStore.getInstance().registerListeners(this, DATA_KEYS);
        refreshStations();
        showCurrentStation();
        // Asynchronous: the browse list stays empty until the request's handler runs on the main
        // thread.
        loadList("browse");
    }

    @Override
    protected void onStart() {
        super.onStart();
        inAppUpdateUtils.checkForUpdate();
        IntentFilter filter = new IntentFilter(ACTION_MEDIA_BUTTON_PRESSED);
        filter.addAction(ACTION_STATION_SWITCHED);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(this, playbackReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // Balanced with the registration in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(playbackReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        inAppUpdateUtils.clear();
        SollavoDataStore.getInstance().unregisterListeners(this, DATA_KEYS);
        super.onDestroy();
    }

    private void showCurrentStation() {
        currentStation.setText(SollavoDataStore.getInstance().getCurrentStationName());
    }

    private void refreshStations() {
        stations.clear();
        // getStationsInfo returns an array, and its entries are copied into the shared list.
        Collections.addAll(stations, SollavoDataStore.getInstance().getStationsInfo());
        sheetAdapter.notifyDataSetChanged();
    }

    /**
     * Loads a list from the backend and shows its items in the browse list.
     */
    private void loadList(String listId) {
        ModelRequest request = new GenericListRequest(listId);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // GenericListRequest builds its model with GenericListModel::new, so the cast
                // holds, and ModelRequest posts this call to the main thread.
                showBrowseItems(((GenericListModel) model).getListItems());
            }

            @Override
            public void onFailure(ModelRequest request, Throwable throwable, String response) {
                // A failure is only logged, and the browse list keeps its current items.
                Logger.logE("TabsBaseActivity: list " + listId + " failed to load", throwable);
            }
        });
        request.send();
    }

    private void showBrowseItems(List<Model> items) {
        browseModels.clear();
        browseModels.addAll(items);
        browseAdapter.notifyDataSetChanged();
    }

    // Station sheet tap: the position in the sheet.
    @Override
    public void onStationSelected(int position) {
        // The position indexes stations, the same list the sheet adapter displays.
        SollavoDataStore.getInstance().setCurrentStation(stations.get(position).getId());
        showCurrentStation();
        PlaybackServiceHelper.playLive(this);
    }

    // A station row or a station of a horizontal list.
    @Override
    public void onStationClickListener(Model model) {
        // Models that are not stations are ignored.
        if (model instanceof ListStationModel) {
            ListStationModel station = (ListStationModel) model;
            // Stored before the switch, so the RECENT page then lists this station first.
            PreferenceSettings.getInstance().addRecentStation(station);
            SollavoDataStore.getInstance().setCurrentStation(station.getId());
            showCurrentStation();
            PlaybackServiceHelper.playLive(this);
        }
    }

    // A page row, a list row or "See all": the row's model is the view's tag.
    @Override
    public void onAllClickListener(View v) {
        // Relies on the row having set its model as the tag; a null or other tag matches neither
        // branch and nothing happens.
        Model model = (Model) v.getTag();
        if (model instanceof PageModel) {
            // Other page types are ignored. Both handled pages are read synchronously from stored
            // JSON and replace the browse list without a request.
            switch (((PageModel) model).getType()) {
                case MY_STATIONS:
                    showBrowseItems(PreferenceSettings.getInstance().getStationsFromFavorites());
                    break;
                case RECENT:
                    showBrowseItems(PreferenceSettings.getInstance().readRecentList());
                    break;
            }
        } else if (model instanceof ListModel) {
            loadList(((ListModel) model).getListID());
        }
    }

    @Override
    public void onModelFetched(String notification, Object model) {
        if ("STATIONS_NOTIFICATION".equals(notification)) {
            refreshStations();
        }
        // Runs for either key, so a new current show or a new station list both refresh the label.
        showCurrentStation();
    }

    @Override
    public void onModelFetchFailed(String notification, Throwable throwable) {
        // Failures are only logged; the views keep what they show.
        Logger.logE("TabsBaseActivity: " + notification + " failed", throwable);
    }
}
