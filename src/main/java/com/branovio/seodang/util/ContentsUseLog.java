package com.branovio.seodang.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The study log of the clip being learnt, kept in SharedPreferences (file "contentsUseLog") so
 * that every lesson screen adds to the same log: when it began, which clip, which tools were used
 * (the original video, repeat, scrolling), whether the practice was solved, how often each caption
 * mode was chosen, the wrong taps of the practice and the sentences opened in step 2.
 */
public class ContentsUseLog {
    /**
     * Every instance uses the one preferences file, so a log saved by one screen is what LoadData
     * reads in the next.
     */
    private final SharedPreferences pref;

    /**
     * Empty until creatAt runs, and empty again after clearData.
     */
    private String mCreateAt = "";
    private int mVideoId;
    private boolean mYoutubeUsed;
    private boolean mReplayUsed;
    private boolean mScrollUsed;
    private boolean mQuizCompleted;
    private int mKoreanCount;
    private int mHiddenCount;
    private int mDefaultCount;
    private int mQuizWrongCount;
    private int mSubCount;

    public ContentsUseLog(Context context) {
        pref = context.getSharedPreferences("contentsUseLog", Context.MODE_PRIVATE);
    }

    /** Starts the log now, in UTC. */
    public void creatAt() {
        // Locale.US keeps the digits ASCII whatever the device locale is; the pattern has no zone
        // suffix, so the time zone set below is implied.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mCreateAt = format.format(new Date());
    }

    public void setMVideoId(int videoId) {
        mVideoId = videoId;
    }

    public void setMYoutubeUsed(boolean used) {
        mYoutubeUsed = used;
    }

    public void setMReplayUsed(boolean used) {
        mReplayUsed = used;
    }

    public void setMScrollUsed(boolean used) {
        mScrollUsed = used;
    }

    public void setMQuizCompleted(boolean completed) {
        mQuizCompleted = completed;
    }

    public void stateKorean() {
        mKoreanCount++;
    }

    public void stateHidden() {
        mHiddenCount++;
    }

    public void stateDefault() {
        mDefaultCount++;
    }

    /**
     * Saves only the start, clip, tool flags and mode counts. The wrong-tap and sentence counts
     * have their own save methods, so calling this alone leaves them as they were last saved.
     */
    public void saveData() {
        pref.edit().putString("createAt", mCreateAt).putInt("videoId", mVideoId)
                .putBoolean("youtubeUsed", mYoutubeUsed).putBoolean("replayUsed", mReplayUsed)
                .putBoolean("scrollUsed", mScrollUsed).putBoolean("quizCompleted", mQuizCompleted)
                .putInt("koreanCount", mKoreanCount).putInt("hiddenCount", mHiddenCount)
                .putInt("defaultCount", mDefaultCount).apply();
    }

    /**
     * Overwrites every field, with 0, false or empty where nothing was saved, so increments that
     * were never saved are lost.
     */
    public void LoadData() {
        mCreateAt = pref.getString("createAt", "");
        mVideoId = pref.getInt("videoId", 0);
        mYoutubeUsed = pref.getBoolean("youtubeUsed", false);
        mReplayUsed = pref.getBoolean("replayUsed", false);
        mScrollUsed = pref.getBoolean("scrollUsed", false);
        mQuizCompleted = pref.getBoolean("quizCompleted", false);
        mKoreanCount = pref.getInt("koreanCount", 0);
        mHiddenCount = pref.getInt("hiddenCount", 0);
        mDefaultCount = pref.getInt("defaultCount", 0);
        loadQuizWrongCount();
        loadSubCount();
    }

    /** Ends the log: the next clip starts a new one. */
    public void clearData() {
        // The fields are reset too, so a later save from this instance cannot write the old values
        // back.
        pref.edit().clear().apply();
        mCreateAt = "";
        mVideoId = 0;
        mYoutubeUsed = mReplayUsed = mScrollUsed = mQuizCompleted = false;
        mKoreanCount = mHiddenCount = mDefaultCount = mQuizWrongCount = mSubCount = 0;
    }

    public void loadQuizWrongCount() {
        mQuizWrongCount = pref.getInt("quizWrongCount", 0);
    }

    /**
     * The count stays in memory until saveQuizWrongCount; a LoadData in between discards the
     * increment.
     */
    public void plusQuizWrongCount() {
        mQuizWrongCount++;
    }

    public void saveQuizWrongCount() {
        pref.edit().putInt("quizWrongCount", mQuizWrongCount).apply();
    }

    public void loadSubCount() {
        mSubCount = pref.getInt("subCount", 0);
    }

    public void plusSubCount() {
        mSubCount++;
    }

    public void saveSubCount() {
        pref.edit().putInt("subCount", mSubCount).apply();
    }
}
