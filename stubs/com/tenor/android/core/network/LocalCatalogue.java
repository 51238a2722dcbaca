// Part of the Tenor stand-in (no counterpart in the library): the local catalogue of GIF entries
// that tag lists and searches are answered from, in place of Tenor's web API. Media URLs start
// with the system property "tenor.media.base" (default https://localhost/media.tenor.com/: this
// machine, under a path the app takes for a Tenor URL).
package com.tenor.android.core.network;

import com.tenor.android.core.model.impl.Result;
import com.tenor.android.core.model.impl.Tag;
import com.tenor.android.core.response.impl.GifsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LocalCatalogue {
    /** id | title | tags | width x height | placeholder colour */
    private static final String[] ENTRIES = {
            "1001|Happy dance|happy,dance,excited,party|480x270|FFC107",
            "1002|Jumping for joy|happy,excited,yay|360x360|FFB300",
            "1003|Big smile|happy,smile,cute|400x300|FFD54F",
            "1004|Crying in the rain|sad,cry,rain|480x270|5C6BC0",
            "1005|Single tear|sad,cry,emotional|360x360|3949AB",
            "1006|Heart eyes|love,heart,cute|400x400|E91E63",
            "1007|Big hug|hug,love,friends|480x320|EC407A",
            "1008|Blowing a kiss|kiss,love,flirt|360x360|F06292",
            "1009|Laughing out loud|lol,laugh,funny|480x270|8BC34A",
            "1010|Rolling on the floor|lol,laugh,funny,rofl|400x300|7CB342",
            "1011|Thank you so much|thank you,thanks,grateful|480x270|26A69A",
            "1012|Hello there|hello,hi,wave|360x360|29B6F6",
            "1013|Waving goodbye|bye,goodbye,wave|400x300|0288D1",
            "1014|Yes yes yes|yes,agree,excited|480x270|43A047",
            "1015|Nope|no,nope,disagree|360x360|E53935",
            "1016|Dancing cat|cat,dance,funny|400x400|8D6E63",
            "1017|Sleepy kitten|cat,sleepy,cute|480x320|A1887F",
            "1018|Happy dog|dog,happy,cute|400x300|795548",
            "1019|Dog zoomies|dog,funny,excited|480x270|6D4C41",
            "1020|Mind blown|wow,omg,mind blown|360x360|AB47BC",
            "1021|Jaw drop|omg,wow,shocked|400x300|8E24AA",
            "1022|Thumbs up|ok,thumbs up,good job|360x360|66BB6A",
            "1023|Congratulations|congrats,party,celebrate|480x270|FF7043",
            "1024|Happy birthday cake|birthday,party,celebrate|400x400|F4511E",
            "1025|So tired|sleepy,tired,good night|480x320|546E7A",
            "1026|Good morning sunshine|good morning,morning,happy|400x300|FFCA28",
            "1027|Good night moon|good night,sleepy,night|480x270|37474F",
            "1028|Hungry for pizza|hungry,food,pizza|360x360|FF8A65",
            "1029|Angry shouting|angry,mad,rage|480x270|D32F2F",
            "1030|Facepalm|facepalm,fail,disappointed|400x300|78909C",
            "1031|High five|high five,friends,yay|480x270|00ACC1",
            "1032|Deal with it|cool,sunglasses,deal with it|400x300|212121",
            "1033|Confused math|confused,thinking,what|480x320|9575CD",
            "1034|Shrug|shrug,whatever,idk|360x360|90A4AE",
            "1035|Slow clap|clap,applause,good job|480x270|FFA726",
            "1036|Wink wink|wink,flirt,funny|360x360|EC407A",
    };

    private static List<Result> all;

    private LocalCatalogue() {
    }

    public static synchronized List<Result> all() {
        if (all == null) {
            String base = System.getProperty("tenor.media.base", "https://localhost/media.tenor.com/");
            List<Result> results = new ArrayList<>();
            for (String entry : ENTRIES) {
                String[] f = entry.split("\\|");
                String[] size = f[3].split("x");
                results.add(new Result(f[0], f[1], Collections.unmodifiableList(Arrays.asList(f[2].split(","))),
                        base + f[0] + ".gif", Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        0xff000000 | Integer.parseInt(f[4], 16)));
            }
            all = Collections.unmodifiableList(results);
        }
        return all;
    }

    /** One tag for each first tag of an entry, pictured by that entry. */
    public static List<Tag> tags() {
        Map<String, Tag> tags = new LinkedHashMap<>();
        for (Result result : all()) {
            String term = result.getTags().get(0);
            if (!tags.containsKey(term)) tags.put(term, new Tag("#" + term, term, result));
        }
        return new ArrayList<>(tags.values());
    }

    /**
     * Entries whose title words or tags start with each word of the query, the ones matching most
     * words first. pos is the offset to start at ("" for the first page); the response's next is
     * the offset after the page.
     */
    public static GifsResponse search(String query, int limit, String pos) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Result> matches = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Result result : all()) {
            int score = 0;
            for (String word : words) if (!word.isEmpty() && matches(result, word)) score++;
            if (score == 0) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            matches.add(at, result);
            scores.add(at, score);
        }
        int start = pos == null || pos.isEmpty() ? 0 : Math.min(Integer.parseInt(pos), matches.size());
        int end = Math.min(start + Math.max(limit, 1), matches.size());
        return new GifsResponse(new ArrayList<>(matches.subList(start, end)), String.valueOf(end));
    }

    private static boolean matches(Result result, String word) {
        for (String tag : result.getTags())
            for (String part : tag.split(" ")) if (part.startsWith(word)) return true;
        for (String part : result.getTitle().toLowerCase(Locale.ROOT).split(" ")) if (part.startsWith(word)) return true;
        return false;
    }
}
