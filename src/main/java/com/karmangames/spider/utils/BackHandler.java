package com.karmangames.spider.utils;

/**
 * A fragment over the game that handles the back key itself.
 */
public interface BackHandler {
    /** True when the back press was consumed. */
    boolean onBackPressed();
}
