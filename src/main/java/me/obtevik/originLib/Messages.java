/*
 * Converts hex colour shorthand in message text into the legacy per-digit form.
 */
package me.obtevik.originLib;

import java.util.regex.Pattern;

public final class Messages {
    private static final Pattern HEX_COLOR = Pattern.compile("&#([0-9a-fA-F]{6})");

    private Messages() {
    }

    /** Turns &#RRGGBB into &x&R&R&G&G&B&B, which translateAlternateColorCodes then reads. */
    public static String replaceHexColors(String message) {
        // Example: &#ffaa00 becomes &x&f&f&a&a&0&0, because each of the six captured digits gets
        // its own & prefix.
        return HEX_COLOR.matcher(message).replaceAll(color -> "&x" + color.group(1).replaceAll("(.)", "&$1"));
    }
}
