/*
 * Polls the paired front desk every 10 seconds and reports connection status to a listener. A
 * Source supplies the current base and token pair, a Transport makes one request carrying the last
 * known revision, and a Scheduler runs tick; refresh asks for an immediate tick, or for a
 * follow-up tick if one is running. State fields are guarded by the object's monitor, while the
 * network call runs outside it so refresh and close are not blocked. The revision is reset
 * whenever the pair changes, so a reply for an old pairing is never reported against a new one.
 */
package cn.melroren.roomassistant;

import java.util.function.LongSupplier;

final class ConnectionHeartbeat implements AutoCloseable {
    static final long INTERVAL_MS = 10000L;
    private final Source source;
    private final Transport transport;
    private final Scheduler scheduler;
    private final Listener listener;
    private final LongSupplier clock;
    private boolean closed;
    /**
     * inFlight stops ticks from overlapping; again asks for a zero-delay tick once the current one
     * finishes.
     */
    private boolean inFlight;
    private boolean again;
    private Pair previous;
    /**
     * -1 means no revision is known, which the transport is sent as the request revision.
     */
    private long revision = -1L;

    interface Source { Pair current(); }
    interface Listener { void changed(String status, Pair pair); }
    interface Scheduler {
        void after(Runnable runnable, long delayMillis);
        void cancel();
        void close();
    }

    static final class Pair {
        final String base;
        final String token;
        Pair(String base, String token) { this.base = base; this.token = token; }
        boolean same(Pair other) {
            return other != null && base.equals(other.base)
                    && token.equals(other.token);
        }
    }

    interface Transport {
        Reply get(Pair pair, long revision) throws Exception;
        void cancel();
    }

    static final class Reply {
        final int status;
        final long revision;
        Reply(int status, long revision) {
            this.status = status;
            this.revision = revision;
        }
    }

    ConnectionHeartbeat(Source source, Transport transport, Scheduler scheduler,
            Listener listener, LongSupplier clock) {
        this.source = source;
        this.transport = transport;
        this.scheduler = scheduler;
        this.listener = listener;
        this.clock = clock;
    }

    synchronized void refresh() {
        if (closed) return;
        if (inFlight) {
            again = true;
            return;
        }
        // Cancelling first leaves a single pending tick instead of an extra timer.
        scheduler.cancel();
        scheduler.after(this::tick, 0L);
    }

    private static boolean same(Pair left, Pair right) {
        return left == null ? right == null : left.same(right);
    }

    private void tick() {
        long started = clock.getAsLong();
        Pair pair;
        long request;
        synchronized (this) {
            if (closed || inFlight) return;
            inFlight = true;
            pair = source.current();
            if (!same(pair, previous)) {
                previous = pair;
                revision = -1L;
            }
            request = revision;
        }
        String status = pair == null ? "unpaired" : "reconnecting";
        long reply = -1L;
        if (pair != null) {
            try {
                Reply result = transport.get(pair, request);
                // 200 with a revision stores it; 204 counts as connected only when a revision was
                // sent, and keeps it; 401 reports unauthorized, and any other code reports
                // reconnecting.
                if (result.status == 200 && result.revision >= 0L) {
                    status = "connected";
                    reply = result.revision;
                } else if (result.status == 204 && request >= 0L) {
                    status = "connected";
                    reply = request;
                } else {
                    status = result.status == 401
                            ? "unauthorized" : "reconnecting";
                }
            } catch (Exception ignored) {
                status = "reconnecting";
            }
        }
        synchronized (this) {
            inFlight = false;
            if (closed) return;
            Pair now = source.current();
            // If the pairing changed during the request, the result is dropped and an immediate
            // tick is arranged for the new pair.
            if (!same(pair, now)) {
                previous = null;
                revision = -1L;
                again = true;
            } else {
                revision = reply;
                listener.changed(status, pair);
            }
            if (closed) return;
            // Example: a request taking 3 s leaves a delay of 7000 ms; one taking 12 s gives 0.
            long elapsed = Math.max(0L, clock.getAsLong() - started);
            long delay = again ? 0L
                    : Math.max(0L, INTERVAL_MS - elapsed);
            again = false;
            // When unpaired, polling stops until refresh() is called, once a tick has reported it.
            if (now != null || pair != null) scheduler.after(this::tick, delay);
        }
    }

    /**
     * The transport and scheduler are closed outside the lock so a blocked request can be
     * interrupted without waiting for the monitor.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            scheduler.cancel();
        }
        transport.cancel();
        scheduler.close();
    }
}
