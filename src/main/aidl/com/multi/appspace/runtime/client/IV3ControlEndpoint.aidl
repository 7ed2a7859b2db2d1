package com.multi.appspace.runtime.client;

import android.os.Bundle;
import android.os.SharedMemory;

/**
 * Control endpoint a guest process registers with the server's v3 control broker; the broker
 * forwards commands, status queries and frame-memory requests to it.
 */
interface IV3ControlEndpoint {
    Bundle execute(in Bundle request);

    Bundle getStatus();

    SharedMemory openFrameMemory();
}
