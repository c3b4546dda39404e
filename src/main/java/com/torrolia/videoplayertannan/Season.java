/*
 * Holds a season's id, title and episode list; the id can be set but not read here, and
 * getEpisodes returns the stored list itself, so adding to it changes the season.
 */
package com.torrolia.videoplayertannan;

import java.util.ArrayList;
import java.util.List;

public class Season {
    private int id;
    private String title = "";
    private List<Episode> episodes = new ArrayList<>();

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }
}
