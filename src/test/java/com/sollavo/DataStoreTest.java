package com.sollavo;

import static org.junit.Assert.*;

import android.os.Looper;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.*;
import com.sollavo.core.requests.*;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.*;
import java.util.stream.Collectors;

/** Data store, requests, list model on the stub backend. */
public class DataStoreTest extends AppHarness {
    static final PostsModel.Type P = PostsModel.Type.PODCASTS;
    final List<Object> got = new ArrayList<>();
    final DataStore.ModelsListener listener = new DataStore.ModelsListener() {
        public void onModelFetched(String k, Object m) { got.add(m); }
        public void onModelFetchFailed(String k, Throwable t) { got.add(t); }
    };

    SollavoDataStore store(String key) {
        SollavoDataStore s = SollavoDataStore.getInstance();
        s.registerListener(listener, key);
        return s;
    }

    // Records what the handler got, or "off main" when called off the main thread.
    void send(ModelRequest r) {
        r.setHandler(new ModelRequest.ResponseHandler() {
            public void onSuccess(ModelRequest q, Model m) { add(m); }
            public void onFailure(ModelRequest q, Throwable t, String s) { add(t); }
        });
        r.send();
        await(() -> !got.isEmpty());
    }

    void add(Object o) { got.add(Looper.myLooper() == Looper.getMainLooper() ? o : "off main"); }

    /** A listener of the current show gets the first station's live show. */
    @Test public void currentShowReachesListener() {
        SollavoDataStore s = store("CURRENT_SHOW_NOTIFICATION");
        await(() -> !got.isEmpty());
        assertEquals("Morning Live", ((ShowModel) got.get(0)).getName());
        assertSame(got.get(0), s.getCurrentShow());
        assertEquals("1", s.getCurrentStationId());
    }

    /** Posts: null while loading, then to the key's listener and held (per station); index = position. */
    @Test public void postsArriveAndAreHeld() {
        SollavoDataStore s = store("PODCAST_POSTS_NOTIFICATIONnullnull");
        assertNull(s.getPosts(P, "null", "null", "1", false));
        await(() -> !got.isEmpty());
        PostsModel posts = s.getPosts(P, "null", "null", "1", false);
        assertSame(got.get(0), posts);
        assertEquals(4, posts.getPosts().size());
        for (int i = 0; i < 4; i++) assertEquals(i, posts.getPosts().get(i).getIndex());
        assertTrue(posts.getPosts().get(1).getShow().getStreamUrl().endsWith("stream/1/podcast2.mp3"));
        assertNull(s.getPosts(P, "null", "null", "2", false));
    }

    /** An unknown list id ends in onFailure, on the main thread. */
    @Test public void unknownListFails() {
        send(new GenericListRequest("no_such_list"));
        assertTrue(got.get(0) instanceof IOException);
    }

    /** A list rebuilt from its toString() has the same rows: same types and values. */
    @Test public void listSurvivesToString() throws Exception {
        send(new GenericListRequest("browse"));
        GenericListModel list = (GenericListModel) got.get(0);
        GenericListModel back = new GenericListModel(new JSONObject(list.toString()));
        assertEquals(rows(list), rows(back));
        List<Model> r = back.getListItems();
        assertEquals("Station One", ((ListStationModel) r.get(0)).getName());
        assertEquals(PageModel.Type.RECENT, ((PageModel) r.get(3)).getType());
        assertEquals("stations_all", ((ListModel) r.get(4)).getListID());
    }

    static List<String> rows(GenericListModel l) {
        return l.getListItems().stream().map(m -> m.getClass() + " " + m).collect(Collectors.toList());
    }

    /** Another station made current: held show dropped, its show loaded, late answers of an older one dropped. */
    @Test public void switchingStationLoadsItsShow() {
        SollavoDataStore s = store("CURRENT_SHOW_NOTIFICATION");
        await(() -> s.getCurrentShow() != null);
        got.clear();
        s.setCurrentStation("2");
        assertNull(s.getCurrentShow());
        s.setCurrentStation("3");
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end && s.getCurrentShow() != null);
        assertEquals("Night Talk", s.getCurrentShow().getName());
        assertEquals(Collections.singletonList(s.getCurrentShow()), got);
        assertEquals("Station Three", s.getCurrentStationName());
    }

    /** A show that can't be loaded reaches listeners as a failure (service, switcher unregister). */
    @Test public void missingShowReachesListenersAsFailure() {
        SollavoDataStore s = store("CURRENT_SHOW_NOTIFICATION");
        await(() -> s.getCurrentShow() != null);
        got.clear();
        s.setCurrentStation("9");
        await(() -> !got.isEmpty());
        assertTrue(got.get(0) instanceof IOException);
        assertNull(s.getCurrentShow());
    }
}
