package com.multi.appspace.runtime.client;

import com.multi.appspace.runtime.client.IProcessMemoryDiagnosticsCallback;

/**
 * Memory agent living in a guest process. The runtime server's collector asks it for one memory
 * snapshot per request; the answer comes back through the callback.
 */
oneway interface IProcessMemoryDiagnosticsAgent {
    void requestProcessMemory(long requestId, IProcessMemoryDiagnosticsCallback callback);
}
