/*
 * Allows an update only when the room is idle: status snapshots must arrive within 8 s of each
 * other, and the service must have been inactive through 15 s of continuous observation. observe
 * records each snapshot, unchanged extends the observation when nothing new arrived, and
 * disconnected and forget clear the timing. waitReason returns an empty string only when updating
 * may proceed, otherwise a message for the user.
 */
package cn.melroren.roomassistant;

public final class IdleUpdatePolicy {
    private static final long STABILITY_MS = 15_000L;
    private static final long MAX_STATUS_GAP_MS = 8_000L;
    private boolean known = false;
    private boolean active = true;
    private long seen = -1L;
    private long idleSince = -1L;

    public synchronized void observe(boolean serviceActive, long now) {
        boolean continuous = seen >= 0L && now >= seen
                && now - seen <= MAX_STATUS_GAP_MS;
        // The idle timer restarts on the first snapshot, on any state change, or after a gap over
        // 8 s or a clock going backwards.
        if (!known || active != serviceActive || !continuous) {
            idleSince = serviceActive ? -1L : now;
        }
        known = true;
        active = serviceActive;
        seen = now;
    }

    public synchronized void unchanged(long now) {
        // Does nothing before the first snapshot.
        if (!known) return;
        if (!active) {
            boolean continuous = seen >= 0L && now >= seen
                    && now - seen <= MAX_STATUS_GAP_MS;
            if (!continuous) idleSince = now;
        }
        seen = now;
    }

    public synchronized void disconnected() {
        seen = -1L;
        idleSince = -1L;
    }

    public synchronized void forget() {
        known = false;
        active = true;
        disconnected();
    }

    public synchronized boolean hasSnapshot() {
        return known;
    }

    public synchronized boolean allowed(boolean foreground, long now) {
        return waitReason(foreground, now).isEmpty();
    }

    public synchronized String waitReason(boolean foreground, long now) {
        if (!foreground) return "请保持房间助手在屏幕前台";
        if (!known) return "等待前台同步房间状态；请先连接前台";
        boolean continuous = seen >= 0L && now >= seen
                && now - seen <= MAX_STATUS_GAP_MS;
        if (!continuous) return "前台暂未连接，连接恢复后继续更新";
        if (active) return "服务进行中，结束服务后自动下载新版（暂停也属于服务中）";
        // Covers a cleared timer and a clock that moved back after idling began.
        if (idleSince < 0L || now < idleSince) return "正在确认房间空闲状态";
        long remaining = STABILITY_MS - (now - idleSince);
        if (remaining > 0L) {
            // Rounds up: 4001 ms remaining shows 5 seconds.
            long seconds = (remaining + 999L) / 1000L;
            return "正在确认房间空闲，还需约 " + seconds + " 秒";
        }
        return "";
    }
}
