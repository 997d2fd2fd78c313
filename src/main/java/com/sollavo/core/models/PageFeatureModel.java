/*
 * Wraps the page features document; its pages are read from the same JSON's "pages" array by
 * PagesModel.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The page features: the pages offered.
 */
public class PageFeatureModel extends Model {

    private final PagesModel pagesModel;

    public PageFeatureModel(JSONObject json) {
        super(json);
        // The whole document goes to PagesModel.
        pagesModel = new PagesModel(json);
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
