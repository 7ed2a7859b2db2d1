/*
 * Packs a policy blob and its signature into one big-endian byte array behind an 11-byte header,
 * and parses such arrays back with strict checks. encode validates both inputs, then writes magic,
 * version, both lengths and the two bodies. parse rejects input whose header is wrong or whose
 * declared lengths don't exactly account for every byte. wipe zeroes both parsed arrays once the
 * caller has finished with them.
 */
package com.multi.appspace.app.product;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Binary cache format: magic(4), version(1), policyLength(4), signatureLength(2). */
final class PolicyCacheFile {
    static final int MAX_POLICY_SIZE = 512 * 1024;
    static final int MAX_SIGNATURE_SIZE = 1024;

    private static final int MAGIC = 0x48504331;
    private static final byte VERSION = 0x01;
    /**
     * 4-byte magic + 1-byte version + 4-byte policy length + 2-byte signature length = 11 bytes.
     */
    private static final int HEADER_SIZE = 4 + 1 + 4 + 2;

    final byte[] policy;
    final byte[] signature;

    private PolicyCacheFile(byte[] policy, byte[] signature) {
        this.policy = policy;
        this.signature = signature;
    }

    /**
     * Overwrites both arrays in place with zeros; a null cache is ignored.
     */
    static void wipe(PolicyCacheFile cache) {
        if (cache == null) return;
        Arrays.fill(cache.policy, (byte) 0);
        Arrays.fill(cache.signature, (byte) 0);
    }

    static PolicyCacheFile parse(byte[] bytes) throws IOException {
        // Short input fails before any read, so the header reads below cannot underflow.
        if (bytes == null || bytes.length < HEADER_SIZE) throw new IOException("HPE1 policy cache is truncated");
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        int magic = buffer.getInt();
        byte version = buffer.get();
        if (magic != MAGIC || version != VERSION) throw new IOException("HPE1 policy cache header is invalid");
        int policyLength = buffer.getInt();
        // Masking reads the short as unsigned, so 0x8000 becomes 32768 rather than negative, and
        // the size limit then rejects it.
        int signatureLength = buffer.getShort() & 0xFFFF;
        // Total size must match exactly: policy 100 with signature 256 requires 11 + 100 + 256 =
        // 367 bytes. Trailing or missing bytes fail, as does a negative policyLength.
        if (policyLength <= 0 || policyLength > MAX_POLICY_SIZE
                || signatureLength <= 0 || signatureLength > MAX_SIGNATURE_SIZE
                || bytes.length != HEADER_SIZE + policyLength + signatureLength) {
            throw new IOException("HPE1 policy cache lengths are invalid");
        }
        byte[] policy = new byte[policyLength];
        byte[] signature = new byte[signatureLength];
        buffer.get(policy);
        buffer.get(signature);
        return new PolicyCacheFile(policy, signature);
    }

    static byte[] encode(byte[] policy, byte[] signature) throws IOException {
        validate(policy, signature);
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + policy.length + signature.length)
                .order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(MAGIC);
        buffer.put(VERSION);
        buffer.putInt(policy.length);
        // The cast cannot lose bits because validate caps signatures at 1024 bytes.
        buffer.putShort((short) signature.length);
        buffer.put(policy);
        buffer.put(signature);
        return buffer.array();
    }

    private static void validate(byte[] policy, byte[] signature) throws IOException {
        if (policy == null || signature == null || policy.length <= 0 || policy.length > MAX_POLICY_SIZE
                || signature.length <= 0 || signature.length > MAX_SIGNATURE_SIZE) {
            throw new IOException("HPE1 policy cache input is invalid");
        }
    }
}
