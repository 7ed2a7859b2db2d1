/*
 * Describes one hooked method as immutable strings: a service tag, declaring class, name, return
 * type and parameter types. It is built either from a reflected Method through of() or from raw
 * names through create(). The constructor validates every input once and precomputes the derived
 * strings and the hash. Those cached values are what the getters, equals, hashCode and toString
 * return afterwards.
 */
package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 方法签名。
 *
 * <p>签名包含：
 * <ul>
 *   <li>{@code tag}：所属服务 tag。</li>
 *   <li>{@code className}：声明方法的类名。</li>
 *   <li>{@code methodName}：方法名。</li>
 *   <li>{@code returnType}：返回类型名。</li>
 *   <li>{@code parameterTypes}：形参类型名数组。</li>
 * </ul>
 */
public final class MethodSignature {

    /**
     * Lookup table that maps each 4-bit nibble of a digest byte to one lowercase hex character.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final String tag;
    private final String className;
    private final String methodName;
    private final String returnType;
    private final String[] parameterTypes;
    private final String paramList;
    private final String signature;
    private final String signatureHash;
    private final String key;
    private final int hashCode;

    private MethodSignature(String tag, String className, String methodName,
                            String returnType, String[] parameterTypes) {
        // Tag and class name are optional and become empty strings. The method name and return
        // type must be non-empty, or construction throws IllegalArgumentException.
        this.tag = nullToEmpty(tag);
        this.className = nullToEmpty(className);
        this.methodName = requireNonEmpty(methodName, "methodName");
        this.returnType = requireNonEmpty(returnType, "returnType");
        // The caller's array is cloned so later changes to it cannot alter this signature. A null
        // array means no parameters, and every element must be non-empty.
        this.parameterTypes = parameterTypes == null ? new String[0] : parameterTypes.clone();
        for (int i = 0; i < this.parameterTypes.length; i++) {
            this.parameterTypes[i] = requireNonEmpty(this.parameterTypes[i], "parameterTypes[" + i + "]");
        }
        paramList = join(this.parameterTypes);
        // For example, returnType "void", methodName "foo" and params {"int","java.lang.String"}
        // give "void foo(int,java.lang.String)".
        signature = returnType + " " + methodName + "(" + paramList + ")";
        signatureHash = sha256Prefix(signature);
        // The key joins only tag, class and method name with newlines. Overloads of one method
        // therefore share a key while still differing in equals.
        key = this.tag + '\n' + this.className + '\n' + methodName;
        hashCode = computeHash();
    }

    /** 由所有签名字段计算哈希值。 */
    private int computeHash() {
        // Combines the same five fields that equals compares, so equal signatures always produce
        // equal hash codes. The value is computed once because every field is final.
        int h = tag.hashCode();
        h = 31 * h + className.hashCode();
        h = 31 * h + methodName.hashCode();
        h = 31 * h + returnType.hashCode();
        h = 31 * h + java.util.Arrays.hashCode(parameterTypes);
        return h;
    }

    /** 使用已解析的 Java 方法创建签名。 */
    public static MethodSignature of(String tag, Method method) {
        if (method == null) {
            throw new IllegalArgumentException("method == null");
        }
        // Each parameter class is turned into a readable name through typeName, so an int[]
        // parameter is recorded as "int[]".
        Class<?>[] params = method.getParameterTypes();
        String[] paramNames = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            paramNames[i] = typeName(params[i]);
        }
        Class<?> declaring = method.getDeclaringClass();
        MethodSignature signature = new MethodSignature(
                tag,
                declaring != null ? declaring.getName() : "",
                method.getName(),
                typeName(method.getReturnType()),
                paramNames);
        return signature;
    }

    /** 计算 SHA-256 并取前 8 字节 (16 个十六进制字符)。 */
    private static String sha256Prefix(String input) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] sum = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[16];
            // Only the first 8 digest bytes are kept, and each byte becomes two hex chars (high
            // nibble first), for 16 characters in total.
            for (int i = 0; i < 8; i++) {
                int value = sum[i] & 0xFF;
                hex[i * 2] = HEX_DIGITS[value >>> 4];
                hex[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
            }
            return new String(hex);
        } catch (Throwable ignored) {
            // Used when SHA-256 cannot be computed. The string hashCode in hex (up to 8 chars) is
            // left-padded with zeros to 16 chars, so "1a2b" becomes twelve zeros followed by
            // "1a2b".
            String hex = Integer.toHexString(input.hashCode());
            return "0000000000000000".substring(Math.min(16, hex.length())) + hex;
        }
    }

    /** 使用逗号将类型名连接成紧凑的参数列表字符串。 */
    private static String join(String[] parts) {
        // Initial capacity is a size estimate only. An empty array yields an empty string, so
        // signature then ends in "()".
        StringBuilder stringBuilder = new StringBuilder(parts.length * 24);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(parts[i]);
        }
        return stringBuilder.toString();
    }

    /** 从原始签名字符串创建签名。 */
    public static MethodSignature create(String tag, String className, String methodName,
                                         String returnType, String... parameterTypes) {
        return new MethodSignature(tag, className, methodName, returnType, parameterTypes);
    }

    /** 值为 null 或空时抛出 IllegalArgumentException。 */
    private static String requireNonEmpty(String value, String field) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(field + " is empty");
        }
        return value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** 将类转换为类型名，数组写作 {@code 元素类型[]}。 */
    static String typeName(Class<?> cls) {
        if (cls == null) {
            // A null class yields the placeholder "unknown" instead of throwing.
            return "unknown";
        }
        if (!cls.isArray()) {
            return cls.getName();
        }
        // Strips every array level and counts them. For int[][].class, dims ends at 2 with cls as
        // int, giving "int[][]".
        int dims = 0;
        while (cls.isArray()) {
            dims++;
            cls = cls.getComponentType();
        }
        StringBuilder result = new StringBuilder(typeName(cls));
        for (int i = 0; i < dims; i++) {
            result.append("[]");
        }
        return result.toString();
    }

    /** 返回声明方法的类名。 */
    public String getClassName() {
        return className;
    }

    /** 返回由 tag、类名和方法名组成的字符串 key。 */
    String getKey() {
        return key;
    }

    /** 返回方法名。 */
    public String getMethodName() {
        return methodName;
    }

    /** 比较完整的签名组件。 */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MethodSignature)) {
            return false;
        }
        MethodSignature that = (MethodSignature) obj;
        return tag.equals(that.tag)
                && className.equals(that.className)
                && methodName.equals(that.methodName)
                && returnType.equals(that.returnType)
                && Arrays.equals(parameterTypes, that.parameterTypes);
    }

    /** 返回逗号分隔的参数类型。 */
    public String getParamList() {
        return paramList;
    }

    /** 返回参数类型数组的副本。 */
    public String[] getParameterTypes() {
        // Returns a copy so callers cannot mutate the parameter types that equals and hashCode
        // depend on.
        return parameterTypes.clone();
    }

    /** 返回返回类型名。 */
    public String getReturnType() {
        return returnType;
    }

    /** 返回组合了所有签名组件的 hash code。 */
    @Override
    public int hashCode() {
        return hashCode;
    }

    /** 返回服务 tag。 */
    public String getTag() {
        return tag;
    }

    /** 返回完整符号形式 {@code returnType methodName(paramTypes)}。 */
    public String getSignature() {
        return signature;
    }

    /** 返回 {@link #getSignature()} 的 SHA-256 前 8 字节 (16 个十六进制字符)。 */
    public String getSignatureHash() {
        return signatureHash;
    }

    @Override
    public String toString() {
        // For example, "svc:com.Foo#void foo(int)". An empty tag or class name leaves its slot
        // blank.
        return tag + ":" + className + "#" + signature;
    }
}
