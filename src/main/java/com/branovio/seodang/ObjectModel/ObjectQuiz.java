package com.branovio.seodang.ObjectModel;

/**
 * One word block of the practice: its place in the sentence and its text.
 */
public class ObjectQuiz {
    int         sequence;
    String      dict;

    /**
     * Starts at sequence 0 and empty text until the setters are called.
     */
    public ObjectQuiz() {
        sequence = 0;
        dict = "";
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getDict() {
        return dict;
    }

    public void setDict(String dict) {
        this.dict = dict;
    }
}
