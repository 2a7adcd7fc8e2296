/*
 * Holds one video card's data: a name and id, an int thumnail value, Korean and English subtexts,
 * a tag array, a level and a fromYoutube flag, all set through constructors or setters and read
 * back through matching getters.
 */
package com.branovio.seodang;

public class ObjectMainSmallCard {

    /**
     * The two subtexts and fromYoutube have package access, so code in this package can read or
     * write them without going through the accessors.
     */
    String englishSubText;
    String koreanSubText;
    private String videoId;
    private String videoName;
    private String[] tag;
    private int level;
    private int thumnail;
    boolean fromYoutube;

    public String getKoreanSubText() {
        return koreanSubText;
    }

    public void setKoreanSubText(String koreanSubText) {
        this.koreanSubText = koreanSubText;
    }

    public String getEnglishSubText() {
        return englishSubText;
    }

    public void setEnglishSubText(String englishSubText) {
        this.englishSubText = englishSubText;
    }



    /**
     * Fields a constructor does not take keep Java defaults: null for the strings and tag, 0 for
     * level and thumnail, and false for fromYoutube.
     */
    public ObjectMainSmallCard(String videoName, String videoId) {
        this.videoName = videoName;
        this.videoId = videoId;
    }

    public ObjectMainSmallCard(String videoName, String videoId, int thumnail) {
        this.videoName = videoName;
        this.videoId = videoId;
        this.thumnail = thumnail;
    }

    public ObjectMainSmallCard(String videoName, String videoId, int thumnail, String koreanSubText, String englishSubText) {
        this.videoName = videoName;
        this.videoId = videoId;
        this.thumnail = thumnail;
        this.koreanSubText = koreanSubText;
        this.englishSubText = englishSubText;
    }

    public boolean isFromYoutube() {
        return fromYoutube;
    }

    public void setFromYoutube(boolean fromYoutube) {
        this.fromYoutube = fromYoutube;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this card.
     */
    public String[] getTag() {
        return tag;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getThumnail() {
        return thumnail;
    }

    public void setThumnail(int thumnail) {
        this.thumnail = thumnail;
    }
}
