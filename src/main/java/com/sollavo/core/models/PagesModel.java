/*
 * Builds the page list from a document's "pages" array, each entry parsed by PageModel in array
 * order; a missing array gives an empty list.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages listed in a document's "pages" array.
 */
public class PagesModel extends Model {

    private final List<PageModel> pages = new ArrayList<>();

    public PagesModel(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("pages");
        // The null check sits in the loop condition, so an absent array runs zero iterations.
        for (int i = 0; array != null && i < array.length(); i++) {
            pages.add(new PageModel(array.optJSONObject(i)));
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }
}
