/*
 * Plain data record for one category in the category grid; the five-argument constructor leaves
 * lockFlag at 0, iconRes at -1, isSeries false and channelCount 0.
 */
package com.torrolia.videoplayertannan;

public class Category {
    public int categoryId;
    public int lockFlag;
    public String name;
    public int displayOrder;
    public String imageSource;
    public int parentCategoryId;
    public int iconRes = -1;
    public boolean isSeries = false;
    public int channelCount = 0;

    public Category() {
    }

    public Category(int categoryId, String name, String imageSource, int displayOrder, int parentCategoryId) {
        this.categoryId = categoryId;
        this.name = name;
        this.imageSource = imageSource;
        this.displayOrder = displayOrder;
        this.parentCategoryId = parentCategoryId;
    }
}
