/*
 * Holds one subtitle entry of a video: its own id, the owning video's id, a start and end position
 * as doubles, three text variants and a list of ObjectSentanceDicts. It is filled either from a
 * server JSON object or from a Parcel, which lets ObjectVideo carry it through its own
 * writeToParcel. In the JSON path every scalar key must be present, while "dicts" is optional. The
 * Parcel constructor and writeToParcel share one fixed field order, so any new field must go into
 * both at the same position.
 */
package com.branovio.seodang.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFocusSub implements Parcelable {
    int         id;
    int         videoId;
    double      vpos;
    double      vend;

    String      koreanSub;
    String      koreanVB;
    String      globalSub;
    List<ObjectSentanceDicts> dictsList;

    public ObjectFocusSub() {
        id = 0;
        videoId = 0;
        vpos = 0;
        vend = 0;
        koreanSub = "";
        koreanVB = "";
        globalSub = "";
        this.dictsList = new ArrayList<>();
    }

    /**
     * Resets every field to its default first, then copies keys in the order below. If a key is
     * missing, the fields read before it keep their JSON values and the rest stay at their
     * defaults. For example, a missing "kovb" leaves koreanSub set but koreanVB and globalSub
     * empty and dictsList empty. Errors are logged and printed, never thrown to the caller.
     */
    public ObjectFocusSub(JSONObject obj) {
        id = 0;
        videoId = 0;
        vpos = 0;
        vend = 0;
        koreanSub = "";
        koreanVB = "";
        globalSub = "";
        this.dictsList = new ArrayList<>();

        try {
            setId(obj.getInt("id"));
            setVideoId(obj.getInt("videoId"));
            setVpos(obj.getDouble("vpos"));
            setVend(obj.getDouble("vend"));

            setKoreanSub(obj.getString("ko"));
            setKoreanVB(obj.getString("kovb"));
            setGlobalSub(obj.getString("global"));

            // The "dicts" key may be absent. Each element must be a JSON object: a non-object
            // element raises a ClassCastException, which the second handler catches, keeping only
            // the dicts parsed before it.
            if(obj.has("dicts")) {
                for (int i = 0; i < obj.getJSONArray("dicts").length(); i++) {
                    ObjectSentanceDicts dictsObj = new ObjectSentanceDicts( (JSONObject) obj.getJSONArray("dicts").get(i));
                    this.dictsList.add(dictsObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("subtitle JSONException", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("subtitle JSONException", e.toString());
        }
    }

    public List<ObjectSentanceDicts> getDictsList() {
        return dictsList;
    }

    public void setDictsList(List<ObjectSentanceDicts> dictsList) {
        this.dictsList = dictsList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public double getVpos() {
        return vpos;
    }

    public void setVpos(double vpos) {
        this.vpos = vpos;
    }

    public double getVend() {
        return vend;
    }

    public void setVend(double vend) {
        this.vend = vend;
    }

    public String getKoreanSub() {
        return koreanSub;
    }

    public void setKoreanSub(String koreanSub) {
        this.koreanSub = koreanSub;
    }

    public String getKoreanVB() {
        return koreanVB;
    }

    public void setKoreanVB(String koreanVB) {
        this.koreanVB = koreanVB;
    }

    public String getGlobalSub() {
        return globalSub;
    }

    public void setGlobalSub(String globalSub) {
        this.globalSub = globalSub;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value into the wrong field.
     */
    protected ObjectFocusSub(Parcel in) {
        this.dictsList = new ArrayList<>();

        id = in.readInt();
        videoId = in.readInt();
        vpos = in.readDouble();
        vend = in.readDouble();
        koreanSub = in.readString();
        koreanVB = in.readString();
        globalSub = in.readString();
        dictsList = in.createTypedArrayList(ObjectSentanceDicts.CREATOR);
    }

    public static final Creator<ObjectFocusSub> CREATOR = new Creator<ObjectFocusSub>() {
        @Override
        public ObjectFocusSub createFromParcel(Parcel in) {
            return new ObjectFocusSub(in);
        }

        @Override
        public ObjectFocusSub[] newArray(int size) {
            return new ObjectFocusSub[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.videoId);
        dest.writeDouble(this.vpos);
        dest.writeDouble(this.vend);
        dest.writeString(this.koreanSub);
        dest.writeString(this.koreanVB);
        dest.writeString(this.globalSub);
        // Writes the dict list last in ObjectSentanceDicts' own parcel format, which the Parcel
        // constructor reads back through createTypedArrayList with that class's CREATOR.
        dest.writeTypedList(this.dictsList);
    }
}
