/*
 * Serializable hashtag record with a post count, a locale and an Integer context type.
 * TrendingType lists three contexts: COUNTRY, FRIENDS and NEARBY.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;
import java.util.Locale;

public class TrendingTagData implements Serializable {
    public String hashTag;
    public Integer postCount;
    public Locale locale;
    public Integer trendingContextType;

    public TrendingTagData() {
    }

    public TrendingTagData(String hashTag) {
        this.hashTag = hashTag;
    }

    public enum  TrendingType//trendingContextTypes
    {
        COUNTRY, FRIENDS, NEARBY
    }
}
