/*
 * Holds a series' details: several texts, like and dislike counts, a rating and its seasons. Every
 * String field starts as an empty string and the season list as an empty ArrayList, so a new
 * object has no null field until a setter is given null, and the numbers start at zero. BrowseTest
 * stores a favourite series after setting only its id, title and image address.
 */
package com.torrolia.videoplayertannan;

import java.util.ArrayList;
import java.util.List;

public class SeriesDetails {
    private int id;
    private String title = "";
    private String imageUrl = "";
    private String description = "";
    private String cast = "";
    private String date = "";
    private String trailerId = "";
    private int likes;
    private int dislikes;
    private double rating;
    private List<Season> seasons = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTrailerId() {
        return trailerId;
    }

    public void setTrailerId(String trailerId) {
        this.trailerId = trailerId;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Returns the stored list itself, not a copy, so changes to it change this object.
     */
    public List<Season> getSeasons() {
        return seasons;
    }

    /**
     * The list is kept as given; passing null makes getSeasons return null.
     */
    public void setSeasons(List<Season> seasons) {
        this.seasons = seasons;
    }
}
