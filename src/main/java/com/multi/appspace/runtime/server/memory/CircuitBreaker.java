package com.multi.appspace.runtime.server.memory;

import com.multi.appspace.runtime.remote.memory.DebugMemoryInfo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Guards the calls to one guest agent instance. Each call runs on its own worker thread and the
 * caller waits at most the given timeout. A call that times out stays outstanding and opens the
 * circuit: later calls are skipped with CIRCUIT_OPEN until the late call completes with a valid
 * reply or the breaker is reset for a new instance. So at most one request per instance is ever
 * outstanding. Used only from the collector's handler thread.
 */
final class CircuitBreaker {
    static final String STATUS_OK = "OK";
    static final String STATUS_TIMEOUT = "TIMEOUT";
    static final String STATUS_CIRCUIT_OPEN = "CIRCUIT_OPEN";
    static final String STATUS_FAILED = "FAILED";

    interface AgentCall {
        DebugMemoryInfo run() throws Exception;
    }

    /**
     * error is set only for FAILED, value only for OK.
     */
    static final class CallResult {
        final String status;
        final Throwable error;
        final DebugMemoryInfo value;

        CallResult(String status, Throwable error, DebugMemoryInfo value) {
            this.status = status;
            this.error = error;
            this.value = value;
        }
    }

    private FutureTask<DebugMemoryInfo> outstanding;

    CallResult call(AgentCall call, long timeoutMs) {
        if (isOpen()) {
            return new CallResult(STATUS_CIRCUIT_OPEN, null, null);
        }
        FutureTask<DebugMemoryInfo> task = new FutureTask<>(call::run);
        Thread worker = new Thread(task, "nte-mem-agent-call");
        worker.setDaemon(true);
        worker.start();
        try {
            return new CallResult(STATUS_OK, null, task.get(Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS));
        } catch (TimeoutException timeout) {
            outstanding = task;
            return new CallResult(STATUS_TIMEOUT, null, null);
        } catch (ExecutionException failure) {
            return new CallResult(STATUS_FAILED, failure.getCause(), null);
        } catch (InterruptedException interrupted) {
            task.cancel(true);
            Thread.currentThread().interrupt();
            return new CallResult(STATUS_FAILED, interrupted, null);
        }
    }

    /**
     * Open while a timed-out call is still running, or when it finished with an error. A late call
     * that finished normally closes the circuit; its value is dropped, since its request was
     * already recorded as timed out.
     */
    boolean isOpen() {
        if (outstanding == null) {
            return false;
        }
        if (!outstanding.isDone()) {
            return true;
        }
        try {
            outstanding.get();
        } catch (Throwable lateFailure) {
            return true;
        }
        outstanding = null;
        return false;
    }

    /**
     * Closes the circuit and interrupts a call still waiting for its reply.
     */
    void reset() {
        if (outstanding != null) {
            outstanding.cancel(true);
            outstanding = null;
        }
    }
}
