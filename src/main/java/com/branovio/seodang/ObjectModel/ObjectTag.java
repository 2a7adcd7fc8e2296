package com.branovio.seodang.ObjectModel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag as the server sends it: its id, its title and the link to its videos.
 */
public class ObjectTag {
    int         id;
    String      title;
    String      link;

    public ObjectTag(JSONObject obj) {
        id = 0;
        title = "";
        link = "";

        // Parsing stops at the first missing or mistyped key. With no "title", the id is kept
        // while title and link stay "".
        try {
            id = obj.getInt("id");
            setTitle(obj.getString("title"));
            link = obj.getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("tag JSONException", e.toString());
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }
}
