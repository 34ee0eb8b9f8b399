package com.karmangames.spider.utils;

public class TextUtil {
    /**
     * Tidies resource text for display: the white space that XML indentation leaves around line
     * breaks goes, and runs of spaces become one.
     */
    public static String normalize(String text) {
        return text.replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("[ \\t]+", " ").trim();
    }
}
