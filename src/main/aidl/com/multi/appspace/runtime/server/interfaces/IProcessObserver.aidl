package com.multi.appspace.runtime.server.interfaces;

/**
 * Observer a client registers with the runtime activity manager to follow guest processes.
 * The client side only registers and unregisters it; no callback is invoked anywhere yet.
 */
oneway interface IProcessObserver {
}
