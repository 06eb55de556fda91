/*
 * A thin wrapper that hands both texts to StringUtils2.join and returns the StringBuilder it
 * builds.
 */
package app.text;

import app.util3.StringUtils2;

/**
 * Starts a StringBuilder with a text and what follows it (StringUtils2.join); a null text adds
 * nothing, so that a mark after a caption that is not there stands alone.
 */
public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder newBuilder(String text, String next) {
        return StringUtils2.join(text, next);
    }
}
