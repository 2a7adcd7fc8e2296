/*
 * Parses one quiz result from a JSON object into two counts and a date string, with a getter and
 * setter for each field.
 */
package com.branovio.seodang.ObjectModel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One past daily quiz result: right answers of all answers, and its date ("yyyy-MM-dd").
 */
public class ObjectQuizStat {
    int         correct;
    int         total;
    String      date;

    public ObjectQuizStat(JSONObject obj) {
        // These defaults stay for any field not reached. For example, a missing "total" throws
        // there, so correct keeps its value, total and date stay 0 and "", and the exception is
        // only logged.
        correct = 0;
        total = 0;
        date = "";

        try {
            setCorrect(obj.getInt("correct"));
            setTotal(obj.getInt("total"));
            setDate(obj.getString("date"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("quizStat JSONException", e.toString());
        }
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
