/*
 * Tracks a single bootstrap of one process, bound to a fixed process object and a positive
 * physical PID. The first accepted beginBootstrap records the payload, user id, identity number
 * and name, and moves the state to INITIALIZING; completeBootstrap then settles it as COMPLETE or
 * FAILED. Each later begin must repeat that identity exactly, and gets REPLAY, IN_PROGRESS or
 * FAILED according to the state. No method resets the state to EMPTY.
 */
package com.multi.appspace.runtime.client.ipc;

import java.util.Objects;

public final class ProcessBootstrap {
    private Object bootstrapOwner;
    private String bootstrapName;
    private int bootstrapUserId;
    private int bootstrapVersion;
    private final Object processInstance;
    private final int physicalPid;
    private BootstrapState state = BootstrapState.EMPTY;

    public enum BootstrapResult {
        FIRST,
        REPLAY,
        REJECTED_IDENTITY,
        IN_PROGRESS,
        FAILED
    }

    private enum BootstrapState {
        EMPTY,
        INITIALIZING,
        COMPLETE,
        FAILED
    }

    public ProcessBootstrap(Object processInstance, int physicalPid) {
        Objects.requireNonNull(processInstance, "processInstance");

        this.processInstance = processInstance;

        if (physicalPid <= 0) {
            throw new IllegalArgumentException("invalid physical PID");
        }

        this.physicalPid = physicalPid;
    }

    public synchronized BootstrapResult beginBootstrap(Object bootstrapPayload, int userId, int processIdentity, String processName, Object expectedProcessInstance, int expectedPhysicalPid) {
        // Malformed input is reported as REJECTED_IDENTITY rather than thrown.
        if (bootstrapPayload == null || userId < 0 || processIdentity < 0 || processName == null || processName.isEmpty()) {
            return BootstrapResult.REJECTED_IDENTITY;
        }

        // A null expected instance skips this check, as an expected PID of 0 skips the next one;
        // otherwise the value must equal the one given to the constructor.
        if (expectedProcessInstance != null && expectedProcessInstance != processInstance) {
            return BootstrapResult.REJECTED_IDENTITY;
        }

        if (expectedPhysicalPid != 0 && expectedPhysicalPid != physicalPid) {
            return BootstrapResult.REJECTED_IDENTITY;
        }

        if (state == BootstrapState.EMPTY) {
            bootstrapOwner = bootstrapPayload;
            bootstrapUserId = userId;
            bootstrapVersion = processIdentity;
            bootstrapName = processName;
            state = BootstrapState.INITIALIZING;
            return BootstrapResult.FIRST;
        }

        // The payload is compared by reference and the name with equals. After FIRST with user 0,
        // identity 3 and name "a", a begin with user 1 gets REJECTED_IDENTITY, even once the
        // bootstrap is complete.
        if (bootstrapOwner != bootstrapPayload
                || bootstrapUserId != userId
                || bootstrapVersion != processIdentity
                || !bootstrapName.equals(processName)) {
            return BootstrapResult.REJECTED_IDENTITY;
        }

        if (state == BootstrapState.COMPLETE) {
            return BootstrapResult.REPLAY;
        }

        return state == BootstrapState.INITIALIZING ? BootstrapResult.IN_PROGRESS : BootstrapResult.FAILED;
    }

    public synchronized void completeBootstrap(boolean success) {
        // Must follow a FIRST result and run only once; a second call, or a call with no begin
        // before it, throws.
        if (state != BootstrapState.INITIALIZING) {
            throw new IllegalStateException("No bootstrap in progress");
        }

        state = success ? BootstrapState.COMPLETE : BootstrapState.FAILED;
    }
}
