package com.cymelia.fondamentali;

import java.util.regex.Pattern;

/**
 * Wildcard patterns, as the user types them to pick trains or places: "*" stands for any text,
 * "?" for any one character, everything else for itself.
 */
public class Glob {

    /**
     * The regular expression of a wildcard pattern, to be used with matches() on the whole text;
     * for example "12*" matches "12", "123" and "12A" but not "112".
     */
    public static Pattern createPatternFromGlob(String glob) {
        StringBuilder sb = new StringBuilder();
        StringBuilder letterale = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (letterale.length() > 0) {
                    // Literal runs are quoted, so characters such as ".", "(" or "+" match only
                    // themselves.
                    sb.append(Pattern.quote(letterale.toString()));
                    letterale.setLength(0);
                }
                // An empty pattern matches only the empty text.
                sb.append(c == '*' ? ".*" : ".");
            } else {
                letterale.append(c);
            }
        }
        if (letterale.length() > 0) {
            sb.append(Pattern.quote(letterale.toString()));
        }
        // DOTALL lets "*" and "?" match line breaks too. Letter case still counts.
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }
}
