package com.evlalor.util;

import com.evlalor.EvlaLor;

/** Messages are read from the current config each time, so /gems reload changes them at once. */
public final class MessageUtils {

    private MessageUtils() {}

    public static String color(String text) {
        return text.replaceAll("&([0-9a-fk-or])", "\u00a7$1");
    }

    public static String message(EvlaLor plugin, String key) {
        return color(plugin.getConfig().getString("messages." + key, key));
    }
}
