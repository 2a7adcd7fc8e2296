/*
 * Builds a title/description pair from a JSON object and carries it between components as a
 * Parcelable. The pair is written and read back as two strings in the same order.
 */
package com.branovio.seodang.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dictionary entry of a subtitle line: a word and its meaning.
 */
public class ObjectSentanceDicts implements Parcelable {
    String      title;
    String      desc;

    public ObjectSentanceDicts(JSONObject obj) {
        // A missing "title" throws before "desc" is read, so both remain empty. If only "desc"
        // fails, title is kept.
        title = "";
        desc = "";

        try {
            setTitle(obj.getString("title"));
            setDesc(obj.getString("desc"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("dicts JSONException", e.toString());
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Reads title then desc, the order writeToParcel writes them; changing either side alone would
     * swap the two values.
     */
    protected ObjectSentanceDicts(Parcel in) {
        title = in.readString();
        desc = in.readString();
    }

    public static final Creator<ObjectSentanceDicts> CREATOR = new Creator<ObjectSentanceDicts>() {
        @Override
        public ObjectSentanceDicts createFromParcel(Parcel in) {
            return new ObjectSentanceDicts(in);
        }

        @Override
        public ObjectSentanceDicts[] newArray(int size) {
            return new ObjectSentanceDicts[size];
        }
    };

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so no special flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.desc);
    }
}
