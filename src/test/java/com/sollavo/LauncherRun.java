/*
 * Opens the launcher activity as the system would, waits until its station sheet and browse list
 * have loaded, and prints their visible text to standard output. run() shows it once with fresh
 * preferences, then writes a favourite station and the expanded-browse flag and shows it again.
 * Each show destroys its activity before the next begins, and hidden views print nothing, so the
 * output follows what a user would see.
 */
package com.sollavo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.stream.IntStream;

/** The start (./start.sh): the launcher as the system opens it, printed for a new and a returning user. */
@Config(qualifiers = "w1200dp-h2000dp")
public class LauncherRun extends AppHarness {

    @Test
    public void run() {
        show("New user");
        // commit() writes synchronously, so the second launch already reads the favourite and the
        // expanded flag.
        app.getSharedPreferences("sollavo_prefs", 0).edit().putBoolean("expanded_browse", true).putString("favorites",
                "[{\"type\":\"station\",\"id\":\"3\",\"name\":\"Station Three\"}]").commit();
        show("Returning user (favourite stations, expanded browse)");
    }

    void show(String who) {
        var c = Robolectric.buildActivity(TabsBaseActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        View screen = c.get().getWindow().getDecorView();
        // Marks the window visible, as the system does once it is on screen.
        screen.getViewRootImpl().dispatchAppVisibility(true);
        ViewGroup sheet = screen.findViewById(R.id.station_sheet), browse = screen.findViewById(R.id.browse_list);
        // The data: the sheet's stations, the browse rows, none still loading its count.
        await(() -> sheet.getChildCount() > 0 && browse.getChildCount() > 0 && IntStream.range(0, browse.getChildCount())
                .noneMatch(i -> browse.getChildAt(i).findViewById(R.id.children_count_loader_indicator).isShown()));
        String out = "== " + who + "\nCurrent station: " + text(screen, R.id.current_station) + "\nStation sheet:\n";
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View v = sheet.getChildAt(i);
            String sep = text(v, R.id.separatorTitle);
            // A shown separator title prints as its own line below the station it follows.
            out += "  " + text(v, R.id.station_menu_item) + "\n" + (sep != null ? "  -- " + sep + " --\n" : "");
        }
        out += "Browse list:\n";
        for (int i = 0; i < browse.getChildCount(); i++) {
            View v = browse.getChildAt(i);
            ViewGroup list = v.findViewById(R.id.horizontalStationsList);
            String count = text(v, R.id.children_count), all = text(v, R.id.view_all_stations);
            out += "  " + text(v, R.id.browseTextView) + (count != null ? " (" + count + ")" : "");
            // Child names are joined after a colon with commas, and only while the row's
            // horizontal list is shown.
            for (int j = 0; list.isShown() && j < list.getChildCount(); j++)
                out += (j == 0 ? ": " : ", ") + text(list.getChildAt(j), R.id.browseTextView);
            out += (all != null ? "  [" + all + "]" : "") + "\n";
        }
        System.out.print(out);
        // Tears the activity down so the next show starts from a fresh one.
        c.pause().stop().destroy();
    }

    // A view's text, or null when it or a parent is hidden.
    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // isShown() is false when the view or any ancestor is not visible, so such text reads as
        // null.
        return t.isShown() ? t.getText().toString() : null;
    }
}
