// Stand-in for Tenor's Tag: a search term with the GIF that pictures it.
package com.tenor.android.core.model.impl;

public class Tag {
    private final String name;
    private final String searchTerm;
    private final Result image;

    public Tag(String name, String searchTerm, Result image) {
        this.name = name;
        this.searchTerm = searchTerm;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public Result getImage() {
        return image;
    }
}
