package com.karmangames.spider.utils;

/**
 * The table colours (RGB); GameSettings.background holds one of them.
 */
public class Backgrounds {
    public static final int[] ids = {0x1E6B35, 0x1B4F7A, 0x6B1E2A};
}
