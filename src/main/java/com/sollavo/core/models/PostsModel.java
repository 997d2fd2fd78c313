/*
 * Turns a station's podcast document into PostModel entries, each given its array position as
 * index, so getPosts().get(i).getIndex() equals i.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A station's posts, in the order of the document's "posts" array.
 */
public class PostsModel extends Model {

    public enum Type { PODCASTS }

    private final List<PostModel> posts = new ArrayList<>();

    public PostsModel(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("posts");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Gives i as the post's index; a missing "posts" array leaves the list empty.
            posts.add(new PostModel(array.optJSONObject(i), i));
        }
    }

    public List<PostModel> getPosts() {
        return posts;
    }
}
