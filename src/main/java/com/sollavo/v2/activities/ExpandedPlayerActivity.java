package com.sollavo.v2.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.sollavo.core.clients.SollavoDataStore;

/**
 * The expanded player the notification opens when a FULLPLAYERHOME page is listed. It shows the
 * current station's name.
 */
public class ExpandedPlayerActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView stationName = new TextView(this);
        stationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        setContentView(stationName);
    }
}
