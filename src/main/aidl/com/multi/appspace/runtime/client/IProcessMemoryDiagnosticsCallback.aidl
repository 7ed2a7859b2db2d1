package com.multi.appspace.runtime.client;

import com.multi.appspace.runtime.remote.memory.DebugMemoryInfo;

/**
 * Reply channel for IProcessMemoryDiagnosticsAgent.requestProcessMemory.
 */
oneway interface IProcessMemoryDiagnosticsCallback {
    void onSnapshot(in DebugMemoryInfo snapshot);
}
