/*
 * Holds at most one captured payload and hands it to a different ticket that asks for a replay.
 * Tickets are compared by identity and given a CAPTURE or REPLAY mode with setMode. capture stores
 * the payload of a CAPTURE ticket and replaces any earlier one. release removes the ticket's mode
 * and, if that ticket still holds the capture in CAPTURE mode, turns the payload into the replay
 * ticket. takeReplay then hands that replay ticket out once.
 */
package com.multi.appspace.runtime.client.ipc;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

final class TicketCapture<S> {
    enum CaptureMode {
        NONE,
        CAPTURE,
        REPLAY
    }

    static final class CapturedTicket<S> {
        final Object ticket;
        final S payload;

        CapturedTicket(Object t, S p) {
            this.ticket = t;
            this.payload = p;
        }
    }

    /**
     * Keyed by identity, so two equal but distinct ticket objects each have their own mode.
     */
    private final Map<Object, CaptureMode> modes = new IdentityHashMap<Object, CaptureMode>();
    private Object capturedToken;
    private S capturedPayload;
    private CapturedTicket<S> replayTicket;

    synchronized void setMode(Object ticket, CaptureMode mode) {
        Objects.requireNonNull(ticket, "ticket");
        Objects.requireNonNull(mode, "mode");
        // NONE is never stored; setting it clears any earlier mode for this ticket.
        if (mode == CaptureMode.NONE) {
            modes.remove(ticket);
            return;
        }
        modes.put(ticket, mode);
    }

    // Keeps the payload for a ticket in CAPTURE mode; returns whether it was kept.
    boolean capture(Object ticket, S payload) {
        synchronized (this) {
            if (modes.get(ticket) != CaptureMode.CAPTURE) {
                return false;
            }
            if (payload == null) {
                return false;
            }
            // A later capture by any ticket overwrites this one, and the overwritten ticket's
            // release then returns false.
            this.capturedToken = ticket;
            this.capturedPayload = payload;
            return true;
        }
    }

    /**
     * Always removes the ticket's mode. If this ticket holds the latest capture and was still in
     * CAPTURE mode, its payload replaces any earlier replay ticket and the method returns true.
     */
    boolean release(Object ticket) {
        synchronized (this) {
            CaptureMode mode = modes.remove(ticket);
            if (mode == CaptureMode.CAPTURE && capturedToken == ticket) {
                S p = capturedPayload;
                if (p != null) {
                    replayTicket = new CapturedTicket<>(ticket, p);
                    capturedToken = null;
                    capturedPayload = null;
                    return true;
                }
            }
            // Reached when the capturing ticket left CAPTURE mode before release; its payload is
            // then discarded without becoming a replay.
            if (capturedToken == ticket) {
                capturedToken = null;
                capturedPayload = null;
            }
            return false;
        }
    }

    // Hands out the captured ticket once, to a different ticket that is in REPLAY mode.
    synchronized CapturedTicket<S> takeReplay(Object ticket) {
        CaptureMode mode = modes.get(ticket);
        if (mode != CaptureMode.REPLAY) {
            return null;
        }
        CapturedTicket<S> rt = replayTicket;
        // A REPLAY request from the ticket that captured the payload gets null and leaves the
        // replay slot as it is.
        if (rt != null && rt.ticket != ticket) {
            replayTicket = null;
            return rt;
        }
        return null;
    }
}
