package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A browse row that opens another list. The image source is a drawable name; the children count
 * is null when the row has none.
 */
public class ListModel extends Model {

    private final String text;
    private final String imageSource;
    private final String childrenCount;
    private final String listId;

    public ListModel(JSONObject json) {
        super(json);
        text = json.optString("text");
        imageSource = json.optString("imageSource");
        childrenCount = json.isNull("count") ? null : json.optString("count");
        listId = json.optString("listId");
    }

    public String getText() {
        return text;
    }

    public String getImageSource() {
        return imageSource;
    }

    public String getChildrenCount() {
        return childrenCount;
    }

    public String getListID() {
        return listId;
    }
}
