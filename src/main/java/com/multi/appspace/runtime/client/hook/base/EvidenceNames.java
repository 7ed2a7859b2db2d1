package com.multi.appspace.runtime.client.hook.base;

/**
 * Readable labels for a contract's evidence mask: which sources confirmed the method shape. The
 * contract tables use 1 on AOSP-static entries and 3 on API-range entries; entries labelled
 * "_runtime" keep the default 2.
 */
public final class EvidenceNames {
    private static final int AOSP_STATIC = 0x1;
    private static final int RUNTIME = 0x2;

    private EvidenceNames() {
    }

    /**
     * Bit names joined with '|', for example "aosp_static|runtime" for 3; bits without a name are
     * written in hex, and an empty mask gives "none".
     */
    public static String describe(int evidenceMask) {
        StringBuilder out = new StringBuilder();
        for (int bit = 1; bit != 0 && bit <= evidenceMask; bit <<= 1) {
            if ((evidenceMask & bit) == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append('|');
            }
            if (bit == AOSP_STATIC) {
                out.append("aosp_static");
            } else if (bit == RUNTIME) {
                out.append("runtime");
            } else {
                out.append("0x").append(Integer.toHexString(bit));
            }
        }
        return out.length() == 0 ? "none" : out.toString();
    }
}
