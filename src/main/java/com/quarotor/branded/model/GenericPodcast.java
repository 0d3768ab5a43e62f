package com.quarotor.branded.model;

import java.util.Date;

/**
 * A podcast episode as a podcast screen picks it; PodcastService plays its audio URL.
 */
public class GenericPodcast {

    private final String title;
    private final String show;
    private final Date date;
    private final int duration;
    private final String audioUrl;

    /**
     * @param duration the episode's length in seconds
     */
    public GenericPodcast(final String title, final String show, final Date date, final int duration, final String audioUrl) {
        this.title = title;
        this.show = show;
        this.date = date;
        this.duration = duration;
        this.audioUrl = audioUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getShow() {
        return show;
    }

    public Date getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
