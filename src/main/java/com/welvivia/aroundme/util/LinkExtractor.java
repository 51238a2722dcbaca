package com.welvivia.aroundme.util;

import android.text.util.Linkify;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds links in plain text, the way Linkify does for a Spannable, but collects them as
 * LinkMatch entries instead of adding spans.
 */
public class LinkExtractor {

    public static final String URL_REGEX = Patterns.WEB_URL.pattern();

    public static class LinkMatch {
        public String url;
        public int start;
        public int end;
    }

    /**
     * Adds one LinkMatch per match of pattern in body that matchFilter (may be null) accepts. The
     * url keeps a known scheme, in the case given in schemes, or gets schemes[0] put in front.
     */
    public static void extractLinks(ArrayList<LinkMatch> links, String body, Pattern pattern, String[] schemes,
                                    Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        if (body == null) return;
        Matcher m = pattern.matcher(body);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            if (matchFilter == null || matchFilter.acceptMatch(body, start, end)) {
                LinkMatch match = new LinkMatch();
                match.url = makeUrl(m.group(0), schemes, m, transformFilter);
                match.start = start;
                match.end = end;
                links.add(match);
            }
        }
    }

    static String makeUrl(String url, String[] schemes, Matcher m, Linkify.TransformFilter filter) {
        if (filter != null) url = filter.transformUrl(m, url);
        for (String scheme : schemes) {
            if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return scheme + url.substring(scheme.length());
            }
        }
        return schemes.length > 0 ? schemes[0] + url : url;
    }
}
