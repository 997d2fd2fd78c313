package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A browse list: the rows of its "items" array, each a ListStationModel, PageModel or ListModel
 * by its "type". toString() gives back the JSON this constructor reads.
 */
public class GenericListModel extends Model {

    private final ArrayList<Model> listItems = new ArrayList<>();

    public GenericListModel(JSONObject json) throws JSONException {
        super(json);
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            listItems.add(parseRow(items.getJSONObject(i)));
        }
    }

    public ArrayList<Model> getListItems() {
        return listItems;
    }

    // "station" and "page" rows have their own types; any other row opens a list.
    public static Model parseRow(JSONObject row) {
        switch (row.optString("type")) {
            case "station":
                return new ListStationModel(row);
            case "page":
                return new PageModel(row);
            default:
                return new ListModel(row);
        }
    }
}
