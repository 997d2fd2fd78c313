package com.sollavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.viewholder.GenericViewHolder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** The launcher over the stub backend: browse rows, expanded browse, taps, station sheet. */
@Config(qualifiers = "w1200dp-h2000dp") // tall and wide enough to bind every row and horizontal item
public class LauncherTest extends AppHarness {
    static final String S3 = "{\"type\":\"station\",\"id\":\"3\",\"name\":\"Station Three\"}", FAV = "[" + S3 + "]";
    TabsBaseActivity a;
    RecyclerView browse;
    ListView sheet;

    @After
    public void restore() {
        System.clearProperty("sollavo.config");
    }

    // A returning user's stored settings, then the launcher with every browse row loaded.
    void launch(boolean expanded, String favorites, String recent) {
        app.getSharedPreferences("sollavo_prefs", 0).edit().putBoolean("expanded_browse", expanded)
                .putString("favorites", favorites).putString("recent", recent).commit();
        a = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        browse = a.findViewById(R.id.browse_list);
        await(() -> browse.getChildCount() == 6 && loaded());
    }

    boolean loaded() {
        for (int i = 0; i < browse.getChildCount(); i++)
            if (row(i).findViewById(R.id.children_count_loader_indicator).isShown()) return false;
        return true;
    }

    View row(int i) { return browse.getChildAt(i); }

    // What a browse row shows: caption, count, horizontal stations, "See all"; null when hidden.
    List<String> rows() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < browse.getChildCount(); i++) {
            View v = row(i);
            RecyclerView r = v.findViewById(R.id.horizontalStationsList);
            List<String> n = new ArrayList<>();
            for (int j = 0; r.isShown() && j < r.getChildCount(); j++) n.add(text(r.getChildAt(j), R.id.browseTextView));
            shown.add(text(v, R.id.browseTextView) + " " + text(v, R.id.children_count) + " " + n + " " + text(v, R.id.view_all_stations));
        }
        return shown;
    }

    // Waits until the browse list has n rows, the last ones these (shows them on failure).
    void awaitRows(int n, String... last) {
        List<String> e = Arrays.asList(last);
        BooleanSupplier shown = () -> rows().size() == n && rows().subList(n - e.size(), n).equals(e);
        try {
            await(shown);
        } catch (AssertionError x) {
            assertEquals(e, rows());
            throw x;
        }
    }

    // A view's text, or null when it or a parent is hidden.
    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        return t.isShown() ? t.getText().toString() : null;
    }

    void assertPlaysLive(String id, String name) {
        assertEquals(PlaybackServiceHelper.ACTION_PLAY_LIVE, shadowOf(app).getNextStartedService().getAction());
        assertEquals(id, SollavoDataStore.getInstance().getCurrentStationId());
        assertEquals(name, text(a.getWindow().getDecorView(), R.id.current_station));
    }

    // Station rows with the our-app mark, page counts from the stored stations, list counts of
    // the loaded lists; rebound with the backend down, a cached list keeps its count, another hides it.
    @Test
    public void browseRowsShowNamesAndCounts() throws Exception {
        launch(false, FAV, "[" + S3 + "," + S3.replace("\"3\"", "\"1\"") + "]");
        assertEquals(Arrays.asList("Station One null [] null", "Station Two null [] null", "My stations 1 [] null",
                "Recent 2 [] null", "All stations 3 [] null", "Talk 2 [] null"), rows());
        assertTrue(row(0).findViewById(R.id.our_app_checker).isSelected());

        // A holder rebound to All stations while Talk's list loads keeps All stations' count.
        BrowseListAdapterV2 ad = (BrowseListAdapterV2) browse.getAdapter();
        app.getSharedPreferences("sollavo_prefs", 0).edit().remove("items_count_talk").commit();
        GenericViewHolder h = ad.onCreateViewHolder(browse, ad.getItemViewType(5)), late = ad.onCreateViewHolder(browse, ad.getItemViewType(5));
        ad.onBindViewHolder(h, 5);
        ad.onBindViewHolder(late, 5);
        ad.onBindViewHolder(h, 4);
        await(() -> ((TextView) late.itemView.findViewById(R.id.children_count)).getText().toString().equals("2"));
        Thread.sleep(200); // Talk's answer to h, asked for first, is in too
        idle(10);
        assertEquals("3", ((TextView) h.itemView.findViewById(R.id.children_count)).getText().toString());

        System.setProperty("sollavo.backend", "file:/nonexistent/");
        app.getSharedPreferences("sollavo_prefs", 0).edit().remove("items_count_talk").commit();
        browse.getAdapter().notifyDataSetChanged();
        awaitRows(6, "All stations 3 [] null", "Talk null [] null");
    }

    // Station lists in a horizontal list with "See all" on a raised card, other lists a count on
    // a flat card; "See all" opens the list, whose station without WLS has no our-app mark.
    @Test
    public void expandedBrowseShowsStationsInline() {
        launch(true, FAV, null);
        ArrayList<Model> top = new ArrayList<>();
        for (int i = 0; i < 6; i++) top.add(((BrowseListAdapterV2) browse.getAdapter()).getItem(i));
        assertEquals(Arrays.asList("Station One null [] null", "Station Two null [] null",
                "My stations null [Station Three] See all", "Recent 0 [] null",
                "All stations null [Station One, Station Two, Station Three] See all", "Talk 2 [] null"), rows());
        assertTrue(((CardView) row(4)).getRadius() > 0);
        assertEquals(0, ((CardView) row(5)).getCardElevation() + ((CardView) row(5)).getRadius(), 0);

        row(4).findViewById(R.id.view_all_stations).performClick();
        awaitRows(3, "Station Three null [] null");
        assertFalse(row(2).findViewById(R.id.our_app_checker).isSelected());

        // With no listener (two-argument constructor), "See all" and a horizontal list's station do nothing.
        BrowseListAdapterV2 bare = new BrowseListAdapterV2(a, top);
        bare.setCanBeUsedExpanded(true);
        browse.setAdapter(bare);
        awaitRows(6, "All stations null [Station One, Station Two, Station Three] See all", "Talk 2 [] null");
        row(2).findViewById(R.id.view_all_stations).performClick();
        row(4).findViewById(R.id.view_all_stations).performClick();
        ((RecyclerView) row(4).findViewById(R.id.horizontalStationsList)).getChildAt(0).performClick();
        assertEquals(6, browse.getChildCount());
        assertNull(shadowOf(app).getNextStartedService());
    }

    // A station row and a horizontal list's station play live and go first among recent
    // stations; a list row shows its list's rows.
    @Test
    public void tapsPlayStationsAndOpenLists() {
        launch(true, null, null);
        row(1).performClick();
        assertPlaysLive("2", "Station Two");
        ((RecyclerView) row(4).findViewById(R.id.horizontalStationsList)).getChildAt(2).performClick();
        assertPlaysLive("3", "Station Three");
        List<String> recent = new ArrayList<>();
        for (Model m : PreferenceSettings.getInstance().readRecentList()) recent.add(((ListStationModel) m).getName());
        assertEquals(Arrays.asList("Station Three", "Station Two"), recent);

        row(5).performClick();
        await(() -> browse.getChildCount() == 2 && "Debates".equals(text(row(1), R.id.browseTextView)));
    }

    // A row whose list is missing (Talk) or whose cached list is no JSON (All stations)
    // shows neither count nor spinner, so the launcher settles.
    @Test
    public void failedListRowsStopLoading() throws Exception {
        Path stub = Paths.get("stubs/backend"), root = Files.createTempDirectory("backend");
        try (Stream<Path> files = Files.walk(stub).skip(1)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, root.resolve(stub.relativize(f).toString()));
        }
        Files.delete(root.resolve("lists/talk.json"));
        System.setProperty("sollavo.backend", root.toUri().toString());
        app.getSharedPreferences("sollavo_prefs", 0).edit().putString("items_count_stations_all", "{").commit();
        launch(false, null, null); // waits until no row shows its spinner
        assertEquals(Arrays.asList("All stations null [] null", "Talk null [] null"), rows().subList(4, 6));
    }

    // The sheet names every station, "Other stations" after the last main one (applet GALATZ);
    // a tap makes the station current and plays it live.
    @Test
    public void stationSheetSeparatesOtherStationsAndPlays() {
        assertEquals(Arrays.asList("Station One|null", "Station Two|Other stations", "Station Three|null"), sheet());
        sheet.getChildAt(2).performClick();
        assertPlaysLive("3", "Station Three");
    }

    // Another applet's sheet has no separator.
    @Test
    public void otherAppletHasNoSeparator() {
        System.setProperty("sollavo.config", "config-other.json");
        assertEquals(Arrays.asList("Station One|null", "Station Two|null", "Station Three|null"), sheet());
    }

    List<String> sheet() {
        launch(false, null, null);
        sheet = a.findViewById(R.id.station_sheet);
        await(() -> sheet.getChildCount() == 3);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) shown.add(text(sheet.getChildAt(i), R.id.station_menu_item) + "|" + text(sheet.getChildAt(i), R.id.separatorTitle));
        return shown;
    }
}
