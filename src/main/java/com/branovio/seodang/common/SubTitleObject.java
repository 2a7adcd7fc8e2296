/*
 * Holds one subtitle's text and integer time; initializeObject resets both to empty text and zero
 * so the object can be reused.
 */
package com.branovio.seodang.common;

public class SubTitleObject {
    String subtitleText;
    int subtitleTime;

    public String getSubtitleText() {
        return subtitleText;
    }

    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public int getSubtitleTime() {
        return subtitleTime;
    }

    public void setSubtitleTime(int subtitleTime) {
        this.subtitleTime = subtitleTime;
    }

    public void initializeObject() {
        subtitleText = "";
        subtitleTime = 0;
    }
}
