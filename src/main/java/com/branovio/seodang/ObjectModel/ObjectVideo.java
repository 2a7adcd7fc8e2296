/*
 * Holds one video entry: ids, URLs, title and description, start and end times, length, levels,
 * availability, bookmark, stage and rating values, tags, an embedded ObjectFocusSub and the link
 * to its subtitle resource. Instances come from a server JSON object or from a Parcel.
 * writeToParcel and the Parcel constructor must list fields in the same order, and the nested
 * ObjectFocusSub is written and read through its own Parcelable code. videoPosition is not part of
 * the JSON; it is set only through its setter and is carried through the parcel.
 */
package com.branovio.seodang.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectVideo implements Parcelable {
    /**
     * Not filled from JSON, so it stays 0 unless setVideoPosition is called; writeToParcel and the
     * Parcel constructor carry it.
     */
    int             videoPosition;
    int             stage;

    int             videoId;
    String          videoType;
    String          videoUrl;
    String          videoTitle;
    String          videoDesc;
    String          videoThumbUrl;
    double          startTime;
    double          endTime;
    int             length;
    int             levels;
    boolean         available;
    boolean         bookmark;
    int             rating;

    ArrayList<String>   tags;
    ObjectFocusSub      focusSub;
    String              subTitleLink;

    public ObjectVideo() {
        videoId = 0;
        videoType = "";
        videoUrl = "";
        videoTitle = "";
        videoDesc = "";
        videoThumbUrl = "";
        startTime = 0;
        endTime = 0;
        length = 0;
        levels = 0;
        available = false;
        bookmark = false;
        stage = 0;
        rating = 0;
        videoPosition = 0;
        tags = new ArrayList<>();
        focusSub = new ObjectFocusSub();
        subTitleLink = "";
    }

    /**
     * Sets every default, then reads keys in the order below. The first missing or mistyped key
     * raises a JSONException, which is printed and stops parsing, so every later field keeps its
     * default. For example, a missing "rating" leaves tags empty, focusSub as a blank
     * ObjectFocusSub and subTitleLink empty.
     */
    public ObjectVideo(JSONObject obj) {
        videoId = 0;
        videoType = "";
        videoUrl = "";
        videoTitle = "";
        videoDesc = "";
        videoThumbUrl = "";
        startTime = 0;
        endTime = 0;
        length = 0;
        levels = 0;
        available = false;
        bookmark = false;
        stage = 0;
        rating = 0;
        videoPosition = 0;
        tags = new ArrayList<>();
        focusSub = new ObjectFocusSub();
        subTitleLink = "";

        try {
            setVideoId(obj.getInt("id"));
            setVideoType(obj.getString("type"));
            setVideoUrl(obj.getString("url"));
            setVideoTitle(obj.getString("title"));
            setVideoDesc(obj.getString("desc"));
            setVideoThumbUrl(obj.getString("thumbUrl"));

            setStartTime(obj.getDouble("start"));
            setEndTime(obj.getDouble("end"));
            setLength(obj.getInt("length"));
            setLevels(obj.getInt("levels"));
            setAvailable(obj.getBoolean("available"));
            setBookmark(obj.getBoolean("bookmark"));
            setStage(obj.getInt("stage"));
            setRating(obj.getInt("rating"));

            // The "tags" array must be present, since a missing array throws. Each element is cast
            // to String, so a non-string element raises a ClassCastException; this constructor
            // does not catch it, and it reaches the caller.
            for(int i = 0; i < obj.getJSONArray("tags").length(); i++) {
                tags.add((String) obj.getJSONArray("tags").get(i));
            }

            // "focusSub" must exist as an object here. The ObjectFocusSub constructor handles its
            // own parsing errors, so a malformed inner object still yields an ObjectFocusSub with
            // defaults, and parsing continues to the link.
            setFocusSub(new ObjectFocusSub(obj.getJSONObject("focusSub")));

            // The subtitle URL is nested at _links.subtitle.href; if any level is missing, a
            // JSONException is thrown and the link stays empty.
            setSubTitleLink(obj.getJSONObject("_links").getJSONObject("subtitle").getString("href"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getVideoPosition() {
        return videoPosition;
    }

    public void setVideoPosition(int videoPosition) {
        this.videoPosition = videoPosition;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public String getVideoThumbUrl() {
        return videoThumbUrl;
    }

    public void setVideoThumbUrl(String videoThumbUrl) {
        this.videoThumbUrl = videoThumbUrl;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public ObjectFocusSub getFocusSub() {
        return focusSub;
    }

    public void setFocusSub(ObjectFocusSub focusSub) {
        this.focusSub = focusSub;
    }

    public String getSubTitleLink() {
        return subTitleLink;
    }

    public void setSubTitleLink(String subTitleLink) {
        this.subTitleLink = subTitleLink;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, including videoPosition, which
     * the JSON path never sets. The three assignments before the reads are replaced by the parcel
     * values.
     */
    protected ObjectVideo(Parcel in) {
        tags = new ArrayList<>();
        focusSub = new ObjectFocusSub();
        subTitleLink = "";

        this.videoId = in.readInt();
        this.videoType = in.readString();
        this.videoUrl = in.readString();
        this.videoTitle = in.readString();
        this.videoDesc = in.readString();
        this.videoThumbUrl = in.readString();
        this.startTime = in.readDouble();
        this.endTime = in.readDouble();
        this.length = in.readInt();
        this.levels = in.readInt();
        // Booleans travel as one byte each, written as 1 or 0, and any non-zero byte reads back as
        // true.
        this.available = in.readByte() != 0;
        this.bookmark = in.readByte() != 0;
        this.stage = in.readInt();
        this.rating = in.readInt();
        this.videoPosition = in.readInt();
        this.tags = in.createStringArrayList();
        // The ObjectFocusSub class loader lets readParcelable resolve the class name that
        // writeParcelable stores before the nested object's fields.
        this.focusSub = in.readParcelable(ObjectFocusSub.class.getClassLoader());
        this.subTitleLink = in.readString();
    }

    public static final Creator<ObjectVideo> CREATOR = new Creator<ObjectVideo>() {
        @Override
        public ObjectVideo createFromParcel(Parcel in) {
            return new ObjectVideo(in);
        }

        @Override
        public ObjectVideo[] newArray(int size) {
            return new ObjectVideo[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.videoId);
        dest.writeString(this.videoType);
        dest.writeString(this.videoUrl);
        dest.writeString(this.videoTitle);
        dest.writeString(this.videoDesc);
        dest.writeString(this.videoThumbUrl);
        dest.writeDouble(this.startTime);
        dest.writeDouble(this.endTime);
        dest.writeInt(this.length);
        dest.writeInt(this.levels);
        dest.writeByte((byte) (this.available ? 1 : 0));
        dest.writeByte((byte) (this.bookmark ? 1 : 0));
        dest.writeInt(this.stage);
        dest.writeInt(this.rating);
        dest.writeInt(this.videoPosition);
        // Tags go as a string list, which the Parcel constructor reads back with
        // createStringArrayList at the same position.
        dest.writeStringList(this.tags);
        dest.writeParcelable(this.focusSub, flags);
        dest.writeString(this.subTitleLink);
    }
}
