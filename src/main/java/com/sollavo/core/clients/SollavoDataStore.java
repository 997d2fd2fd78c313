package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Holds the applet's stations, the current one with its live show and playing songs, the
 * stations' podcast posts and the features, all loaded from the backend. Creating the instance
 * loads the config. Listeners are called on the main thread.
 */
public class SollavoDataStore implements DataStore {

    private static final String STATIONS_NOTIFICATION = "STATIONS_NOTIFICATION";
    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    private static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    private static final String PODCAST_POSTS_NOTIFICATION = "PODCAST_POSTS_NOTIFICATION";
    // Keys for the features' failures; no caller listens to them.
    private static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    private static final String PAGE_FEATURES_NOTIFICATION = "PAGE_FEATURES_NOTIFICATION";

    private static SollavoDataStore instance;

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();
    // Read by getPosts(), which may run on a background thread.
    private final Map<String, PostsModel> posts = new ConcurrentHashMap<>();
    private StationInfo[] stations = new StationInfo[0];
    private String currentStationId;
    private ShowModel currentShow;
    private PlayingSongsModel playingSongs;
    private ClientFeaturesModel clientFeatures;
    private PageFeatureModel pageFeatures;

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    private SollavoDataStore() {
        load(System.getProperty("sollavo.config", "config.json"), ConfigModel::new, STATIONS_NOTIFICATION, model -> {
            ConfigModel config = (ConfigModel) model;
            AppConfigDataStore.getInstance().setConfig(config.appletId, config.androidAuto);
            stations = config.stations;
            // The first station becomes current, so listeners of the stations already find it.
            if (stations.length > 0) {
                setCurrentStation(stations[0].getId());
            }
            load("features/client.json", ClientFeaturesModel::new, CLIENT_FEATURES_NOTIFICATION,
                    features -> clientFeatures = (ClientFeaturesModel) features);
            load("features/pages.json", PageFeatureModel::new, PAGE_FEATURES_NOTIFICATION,
                    features -> pageFeatures = (PageFeatureModel) features);
            return stations;
        });
    }

    /**
     * Loads path and calls the key's listeners. onLoaded stores the model and returns what the
     * listeners get; null means the model is dropped and nobody is told.
     */
    private void load(String path, ModelRequest.Parser parser, String key, Function<Model, Object> onLoaded) {
        ModelRequest request = new ModelRequest(path, parser);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                Object result = onLoaded.apply(model);
                if (result == null) {
                    return;
                }
                for (ModelsListener listener : listenersOf(key)) {
                    listener.onModelFetched(key, result);
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable throwable, String response) {
                for (ModelsListener listener : listenersOf(key)) {
                    listener.onModelFetchFailed(key, throwable);
                }
            }
        });
        request.send();
    }

    // A copy, so listeners may register or unregister while they are called.
    private List<ModelsListener> listenersOf(String key) {
        synchronized (listeners) {
            List<ModelsListener> list = listeners.get(key);
            return list != null ? new ArrayList<>(list) : new ArrayList<>();
        }
    }

    public void registerListener(ModelsListener listener, String key) {
        synchronized (listeners) {
            List<ModelsListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregisterListener(ModelsListener listener, String key) {
        synchronized (listeners) {
            List<ModelsListener> list = listeners.get(key);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public void registerListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            registerListener(listener, key);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            unregisterListener(listener, key);
        }
    }

    /**
     * Makes the station current, drops the held show and songs and loads the station's. Answers
     * that arrive after another station became current are dropped.
     */
    public void setCurrentStation(String stationId) {
        currentStationId = stationId;
        currentShow = null;
        playingSongs = null;
        String base = "stations/" + stationId + "/";
        load(base + "show.json", ShowModel::new, CURRENT_SHOW_NOTIFICATION, model -> {
            if (!stationId.equals(currentStationId)) {
                return null;
            }
            return currentShow = (ShowModel) model;
        });
        load(base + "songs.json", PlayingSongsModel::new, PLAYING_SONGS_NOTIFICATION, model -> {
            if (!stationId.equals(currentStationId)) {
                return null;
            }
            return playingSongs = (PlayingSongsModel) model;
        });
    }

    public String getCurrentStationId() {
        return currentStationId;
    }

    public StationInfo getCurrentStationInfo() {
        for (StationInfo station : stations) {
            if (station.getId().equals(currentStationId)) {
                return station;
            }
        }
        return null;
    }

    public String getCurrentStationName() {
        StationInfo station = getCurrentStationInfo();
        return station != null ? station.getName() : "";
    }

    // Empty while the config is loading.
    public StationInfo[] getStationsInfo() {
        return stations;
    }

    public ShowModel getCurrentShow() {
        return currentShow;
    }

    public PlayingSongsModel getPlayingSongs() {
        return playingSongs;
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    public PageFeatureModel getPageFeatures() {
        return pageFeatures;
    }

    /**
     * Returns the station's posts held for this key, or null while they load. Starts a load when
     * none are held or refresh is set; listeners of "PODCAST_POSTS_NOTIFICATION" + a + b get the
     * posts when they arrive.
     */
    public PostsModel getPosts(PostsModel.Type type, String a, String b, String stationId, boolean refresh) {
        String key = PODCAST_POSTS_NOTIFICATION + a + b;
        String heldKey = type + key + stationId;
        PostsModel held = posts.get(heldKey);
        if (held == null || refresh) {
            load("stations/" + stationId + "/podcasts.json", PostsModel::new, key, model -> {
                posts.put(heldKey, (PostsModel) model);
                return model;
            });
        }
        return held;
    }

    /**
     * The applet's config document: applet id, Android Auto flag and stations.
     */
    private static class ConfigModel extends Model {

        final String appletId;
        final boolean androidAuto;
        final StationInfo[] stations;

        ConfigModel(JSONObject json) {
            super(json);
            appletId = json.optString("appletId");
            androidAuto = json.optBoolean("androidAuto");
            JSONArray array = json.optJSONArray("stations");
            stations = new StationInfo[array != null ? array.length() : 0];
            for (int i = 0; i < stations.length; i++) {
                stations[i] = new StationInfo(array.optJSONObject(i));
            }
        }
    }
}
