/*
 * Declares six int constants, each a single distinct bit from 2 to 64.
 */
package com.multi.appspace.runtime.client.core;

/**
 * Bit flag values.
 */
public interface HookFlags {
    int FLAG_2 = 2;

    int FLAG_4 = 4;

    int FLAG_8 = 8;

    int FLAG_16 = 16;

    int FLAG_32 = 32;

    int FLAG_64 = 64;
}
