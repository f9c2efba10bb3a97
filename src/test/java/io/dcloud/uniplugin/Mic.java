/*
 * Feeds Robolectric's AudioRecord shadow from a fixed clip at the pace of a real microphone, so
 * recording code sees data arrive over time. The recorder's reading thread and the test thread
 * share the read position, guarded by the Mic's lock.
 */
package io.dcloud.uniplugin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's microphone for Robolectric's ShadowAudioRecord: plays 16 kHz mono 16-bit samples in
 * real time, then silence (or nothing), and remembers each recorder that read from it.
 */
final class Mic implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Written from recording threads and read by tests, hence the copy-on-write list.
     */
    final CopyOnWriteArrayList<AudioRecord> recorders = new CopyOnWriteArrayList<>();
    private final byte[] pcm;
    private final boolean silenceAfter;
    private int pos;

    private Mic(byte[] pcm, boolean silenceAfter) {
        this.pcm = pcm;
        this.silenceAfter = silenceAfter;
    }

    static Mic play(byte[] pcm, boolean silenceAfter) {
        Mic mic = new Mic(pcm, silenceAfter);
        // The provider is static, so each play replaces the previous Mic for recorders asking from
        // then on; addIfAbsent keeps one entry per recorder however often it asks.
        ShadowAudioRecord.setSourceProvider(recorder -> {
            mic.recorders.addIfAbsent(recorder);
            return mic;
        });
        return mic;
    }

    synchronized boolean played() {
        return pos >= pcm.length;
    }

    @Override
    public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
        int n;
        synchronized (this) {
            // pos never passes pcm.length, so n is 0 once the clip is done.
            n = Math.min(size, pcm.length - pos);
            if (n > 0) {
                System.arraycopy(pcm, pos, buf, off, n);
                pos += n;
            } else if (silenceAfter) {
                // Silence fills the whole request, so a recorder never gets a short read.
                n = size;
                Arrays.fill(buf, off, off + n, (byte) 0);
            }
        }
        try {
            // 16000 two-byte samples a second is 32 bytes a millisecond: a 3200-byte read sleeps
            // 100 ms, and an empty read still sleeps 2 ms so readers don't spin. Sleeping outside
            // the lock keeps played() from waiting.
            Thread.sleep(Math.max(n, 64) / 32); // 32 bytes a millisecond
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return n;
    }
}
