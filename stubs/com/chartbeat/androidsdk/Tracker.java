/*
 * Stand-in for the ChartBeat SDK's Tracker (not served): keeps the current view, its authors and
 * sections, and whether tracking is paused, and logs that state under the "ChartBeat" tag instead
 * of sending it.
 */
package com.chartbeat.androidsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Tracker {
    private static String viewUrl;
    private static String viewTitle;
    private static List<String> authors = new ArrayList<>();
    private static List<String> sections = new ArrayList<>();
    private static boolean paused = false;

    public static void trackView(Context context, String url, String title) {
        viewUrl = url;
        viewTitle = title;
        authors = new ArrayList<>();
        sections = new ArrayList<>();
        paused = false;
        logState();
    }

    public static void setAuthors(List<String> viewAuthors) {
        authors = new ArrayList<>(viewAuthors);
        logState();
    }

    public static void setSections(List<String> viewSections) {
        sections = new ArrayList<>(viewSections);
        logState();
    }

    public static void pauseTracker() {
        paused = true;
        logState();
    }

    private static void logState() {
        Log.i("ChartBeat", "view=" + viewUrl + " title=" + viewTitle + " authors=" + authors
                + " sections=" + sections + " paused=" + paused);
    }
}
