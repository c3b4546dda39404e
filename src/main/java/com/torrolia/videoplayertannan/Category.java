package com.torrolia.videoplayertannan;

public class Category {
    public int categoryId;
    public int parentId;
    public String name;
    public int itemCount;
    public String imageSource;
    public int totalCount;
    public int sortOrder = -1;
    public boolean isSeries = false;
    public int kind = 0;

    public Category() {
    }

    public Category(int categoryId, String name, String imageSource, int itemCount, int totalCount) {
        this.categoryId = categoryId;
        this.name = name;
        this.imageSource = imageSource;
        this.itemCount = itemCount;
        this.totalCount = totalCount;
    }
}
