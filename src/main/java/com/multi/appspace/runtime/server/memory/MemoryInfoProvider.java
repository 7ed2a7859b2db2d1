package com.multi.appspace.runtime.server.memory;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * Builds the configuration of the runtime server's memory diagnostics. Its one value is the boot
 * session id: the kernel's random boot id (/proc/sys/kernel/random/boot_id) without dashes, 32
 * lowercase hex characters that stay the same until the device reboots. Every diagnostics record
 * carries it, and the identity ledger uses it as its digest salt.
 */
final class MemoryInfoProvider {
    private static final String BOOT_ID_PATH = "/proc/sys/kernel/random/boot_id";

    MemoryInfoProvider(Context context) {
    }

    DiagnosticsConfig buildConfig() {
        DiagnosticsConfig config = new DiagnosticsConfig();
        config.packageName = readBootSessionId();
        return config;
    }

    /**
     * Returns "" when the boot id can't be read or isn't a 36-character UUID, so the consumers'
     * 32-hex checks reject it instead of writing under a wrong id.
     */
    private static String readBootSessionId() {
        try (BufferedReader reader = new BufferedReader(new FileReader(BOOT_ID_PATH))) {
            String line = reader.readLine();
            if (line == null) {
                return "";
            }
            String id = line.trim().toLowerCase(Locale.ROOT);
            return id.length() == 36 ? id.replace("-", "") : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * packageName holds the boot session id (see the class comment), not a package name.
     */
    static final class DiagnosticsConfig {
        String packageName = "";
    }
}
