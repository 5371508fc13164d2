/*
 * Crossfades between MediaPlayers. begin takes over the player being replaced, and repeated apply
 * calls set both volumes along a smoothstep curve. The outgoing player is released when the fade
 * completes or stop is called.
 */
package cn.melroren.roomassistant;

import android.media.MediaPlayer;

final class MusicCrossfade {
    private MediaPlayer outgoing;
    private float outgoingStart = 1f;
    private long began;
    private long duration;
    private boolean ramping;

    void begin(MediaPlayer replacement, long now, long ms) {
        float incoming = ramping ? incoming(now) : 1f;
        // Calling begin again before the current fade is halfway reverses it: the barely audible
        // newcomer is released and the old player returns from its current level, so with incoming
        // 0.2 and outgoingStart 1 it resumes at 0.8.
        if (outgoing != null && replacement != null && incoming < 0.5f) {
            replacement.release();
            replacement = outgoing;
            outgoing = null;
            incoming = outgoingStart * (1f - incoming);
        } else {
            releaseOutgoing();
        }
        outgoing = replacement;
        outgoingStart = incoming;
        began = now;
        // Fade length is ms, capped at the outgoing player's remaining time with a 150 ms floor;
        // 3000 requested with 1000 left gives 1000.
        duration = Math.max(0,
                replacement == null ? ms : Math.min(ms, Math.max(150, replacement.getDuration() - replacement.getCurrentPosition())));
        ramping = duration > 0;
    }

    private float incoming(long now) {
        if (!ramping) return 1f;
        float progress = Math.max(0f, Math.min(1f, (float) (now - began) / duration));
        // Smoothstep 3p²−2p³ eases both ends; p=0.5 gives 0.5.
        return progress * progress * (3f - 2f * progress);
    }

    void apply(MediaPlayer current, float targetVolume, long now) {
        float incoming = incoming(now);
        if (current != null) {
            float volume = targetVolume * incoming;
            current.setVolume(volume, volume);
        }
        if (outgoing != null) {
            float volume = outgoingStart * targetVolume * (1f - incoming);
            outgoing.setVolume(volume, volume);
        }
        if (incoming >= 1f) {
            ramping = false;
            releaseOutgoing();
        }
    }

    boolean moving(long now) {
        return ramping && now < began + duration;
    }

    void stop() {
        ramping = false;
        releaseOutgoing();
    }

    private void releaseOutgoing() {
        if (outgoing != null) {
            outgoing.release();
            outgoing = null;
        }
    }
}
