/*
 * Loads four raw sounds into one SoundPool when built and plays them by raw resource id, either
 * called directly or as a MessageSink given posted ids.
 */
package com.karmangames.spider.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import app.messages.MessageSink;

import com.karmangames.spider.R;

/**
 * Plays the game's raw sounds, all loaded up front.
 */
public class SoundPlayer implements MessageSink {
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
    private final SparseIntArray sounds = new SparseIntArray();

    public SoundPlayer(Context context) {
        for (int rawId : new int[]{R.raw.card_move, R.raw.suit_complete, R.raw.sound_click, R.raw.sound_place_hint}) {
            // Each raw id maps to the sample id that load returns; loading runs in the background,
            // so a sound played right after construction may not be heard.
            sounds.put(rawId, pool.load(context, rawId, 1));
        }
    }

    public void play(int rawId) {
        // Plays at full volume on both channels, priority 1, with no loop and at normal rate.
        pool.play(sounds.get(rawId), 1f, 1f, 1, 0, 1f);
    }

    @Override
    public void post(int rawId) {
        play(rawId);
    }
}
