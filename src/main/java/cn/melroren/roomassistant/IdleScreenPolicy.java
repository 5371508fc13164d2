/*
 * Decides whether the screen stays on: while service state is unknown or active, when the timeout
 * is 0, or until the chosen minutes pass after the last touch or service change.
 */
package cn.melroren.roomassistant;

public final class IdleScreenPolicy {
    private boolean known = false;
    private boolean service = true;
    private long lastActivity = 0L;
    private int minutes = 20;

    public synchronized void configure(int selected, long now) {
        // Only 0, 5, 10, 20, 30 or 60 is kept; any other value becomes 20.
        minutes = selected == 0 || selected == 5 || selected == 10
                || selected == 20 || selected == 30 || selected == 60
                ? selected : 20;
        lastActivity = now;
    }

    public synchronized int minutes() {
        return minutes;
    }

    public synchronized void touch(long now) {
        lastActivity = now;
    }

    public synchronized void observe(boolean serviceActive, long now) {
        if (!known || service != serviceActive) lastActivity = now;
        known = true;
        service = serviceActive;
    }

    public synchronized void unknown(long now) {
        known = false;
        service = true;
        lastActivity = now;
    }

    public synchronized boolean keepAwake(long now) {
        // now before lastActivity, as after a clock change, keeps the screen on. Example: 5
        // minutes from lastActivity 1,000,000 allows sleep from 1,300,000.
        return !known || service || minutes == 0 || now < lastActivity
                || now - lastActivity < minutes * 60_000L;
    }
}
