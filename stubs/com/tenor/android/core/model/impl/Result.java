// Stand-in for Tenor's Result: one GIF of the local catalogue.
package com.tenor.android.core.model.impl;

import java.util.List;

public class Result {
    private final String id;
    private final String title;
    private final List<String> tags;
    private final String url;
    private final int width;
    private final int height;
    private final int color;

    public Result(String id, String title, List<String> tags, String url, int width, int height, int color) {
        this.id = id;
        this.title = title;
        this.tags = tags;
        this.url = url;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The colour shown while the GIF is loading. */
    public int getPlaceholderColor() {
        return color;
    }
}
