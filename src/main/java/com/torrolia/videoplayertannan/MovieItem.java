/*
 * Plain holder for one movie entry parsed from the server's list.
 */
package com.torrolia.videoplayertannan;

public class MovieItem {
    public int id;
    public int catId;
    public String title;
    public String icon;
    public int viewOrder;
    public String extraInfo;
}
