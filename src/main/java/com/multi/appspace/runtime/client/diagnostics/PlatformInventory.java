/*
 * Lists the system service names held by the Android service manager and reads each service
 * binder's interface descriptor. It loads the matching interface class without initializing it and
 * reflects that class's instance methods into sanitized records. buildInventory drives the pass:
 * each service becomes one ServiceEntry and each kept method one MethodEntry, bounded by the
 * service and method caps. Both lists and the device build fields are serialized into one JSON
 * object. The UTF-8 payload goes through a temporary file into a per-app directory in internal
 * storage and, if present, external app storage, under a name derived from SDK level, maker, model
 * and a fingerprint hash. Every outcome, including thrown errors, comes back as an InventoryResult
 * rather than an exception.
 */
package com.multi.appspace.runtime.client.diagnostics;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mirror.ReflectedField;

import org.json.JSONArray;
import org.json.JSONObject;

import refs.ServiceManagerRef;

/**
 * Collects sanitized framework binder interface metadata and writes it as JSON
 * to the internal and, when available, external files directory.
 */
public final class PlatformInventory {
    /**
     * Written as the first JSON field so readers can recognize an inventory file; schemaVersion
     * beside it marks the layout of the fields that follow.
     */
    public static final String magic = "APP_SPACE_FRAMEWORK_PLATFORM_INTERFACE";
    public static final int schemaVersion = 1;
    /**
     * Caps on service entries (1024) and on method entries summed across all services (20000);
     * anything past a cap is counted in droppedServices or droppedMethods instead of being
     * recorded.
     */
    public static final int maxServices = 1024;
    public static final int maxMethods = 20000;
    /**
     * 16 MiB, i.e. 16,777,216 bytes of UTF-8 JSON; a larger payload makes buildInventory return a
     * failure and write nothing.
     */
    public static final int maxPayloadBytes = 16 * 1024 * 1024;
    /**
     * Subdirectory created under both the internal files dir and the external files dir.
     */
    public static final String directoryName = "framework_platform_inventory";

    private static final String logTag = "FrameworkPlatformAudit";

    /**
     * Holds only static members, so no instances are made.
     */
    private PlatformInventory() {
    }

    /**
     * Immutable summary of one run, returned on success and on failure alike; on failure all
     * counts are zero and both files are null.
     */
    public static final class InventoryResult {
        public final boolean success;
        public final String error;
        public final long startedAtMs;
        public final long durationMs;
        public final int serviceCount;
        public final int serviceEntries;
        public final int resolvedInterfaces;
        public final int unresolvedInterfaces;
        public final int methodEntries;
        public final int droppedServices;
        public final int droppedMethods;
        public final int payloadBytes;
        public final File internalFile;
        public final File externalFile;

        InventoryResult(boolean success,
                        String error,
                        long startedAtMs,
                        long durationMs,
                        int serviceCount,
                        int serviceEntries,
                        int resolvedInterfaces,
                        int unresolvedInterfaces,
                        int methodEntries,
                        int droppedServices,
                        int droppedMethods,
                        int payloadBytes,
                        File internalFile,
                        File externalFile) {
            this.success = success;
            // Turns a null error into an empty string so toLogString and callers never see null
            // here.
            this.error = error == null ? "" : error;
            this.startedAtMs = startedAtMs;
            this.durationMs = durationMs;
            this.serviceCount = serviceCount;
            this.serviceEntries = serviceEntries;
            this.resolvedInterfaces = resolvedInterfaces;
            this.unresolvedInterfaces = unresolvedInterfaces;
            this.methodEntries = methodEntries;
            this.droppedServices = droppedServices;
            this.droppedMethods = droppedMethods;
            this.payloadBytes = payloadBytes;
            this.internalFile = internalFile;
            this.externalFile = externalFile;
        }

        /**
         * Duration runs from startedAtMs to now and is clamped at zero, so a wall clock stepped
         * backwards cannot yield a negative value.
         */
        static InventoryResult failure(String error, long startedAtMs) {
            return new InventoryResult(false, error, startedAtMs,
                    Math.max(0L, System.currentTimeMillis() - startedAtMs),
                    0, 0, 0, 0, 0, 0, 0, 0, null, null);
        }

        static InventoryResult success(long startedAtMs,
                                       long durationMs,
                                       int serviceCount,
                                       int serviceEntries,
                                       int resolvedInterfaces,
                                       int unresolvedInterfaces,
                                       int methodEntries,
                                       int droppedServices,
                                       int droppedMethods,
                                       int payloadBytes,
                                       File internalFile,
                                       File externalFile) {
            return new InventoryResult(true, "", startedAtMs, durationMs,
                    serviceCount, serviceEntries, resolvedInterfaces, unresolvedInterfaces,
                    methodEntries, droppedServices, droppedMethods, payloadBytes,
                    internalFile, externalFile);
        }

        /**
         * Builds one log line; null files print as empty text, and the sdk value is read from
         * Build at call time rather than stored in the result.
         */
        public String toLogString() {
            return "Framework platform inventory"
                    + " success=" + success
                    + " error=" + error
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " listedServices=" + serviceCount
                    + " serviceEntries=" + serviceEntries
                    + " resolvedInterfaces=" + resolvedInterfaces
                    + " unresolvedInterfaces=" + unresolvedInterfaces
                    + " methodEntries=" + methodEntries
                    + " droppedServices=" + droppedServices
                    + " droppedMethods=" + droppedMethods
                    + " payloadBytes=" + payloadBytes
                    + " durationMs=" + durationMs
                    + " internal=" + (internalFile == null ? "" : internalFile)
                    + " external=" + (externalFile == null ? "" : externalFile);
        }
    }

    /**
     * Returns a failure result instead of throwing: a null context gives "context_missing", and
     * any Throwable escaping the pass below is caught at the end and reported by its simple class
     * name.
     */
    public static InventoryResult buildInventory(Context context) {
        long startedAtMs = System.currentTimeMillis();
        if (context == null) {
            return InventoryResult.failure("context_missing", startedAtMs);
        }
        // Prefers the application context, whose class loader and storage directories are used for
        // class lookup and output; falls back to the given context if that is null.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;

        try {
            // A failure to list names is not caught here, so it reaches the outer catch and fails
            // the whole run; a null array just yields an empty inventory.
            String[] serviceArray = listServiceNames();
            List<String> services = new ArrayList<>();
            if (serviceArray != null) {
                Collections.addAll(services, serviceArray);
            }
            // Sorting by name keeps the service order, and so which services fall past
            // maxServices, the same from run to run.
            Collections.sort(services);

            List<ServiceEntry> serviceEntries = new ArrayList<>();
            List<MethodEntry> methodEntries = new ArrayList<>();
            // binderServices counts services that returned a binder, descriptorServices those with
            // a non-empty sanitized descriptor, and resolvedInterfaces those whose class and
            // methods were both obtained.
            int binderServices = 0;
            int descriptorServices = 0;
            int resolvedInterfaces = 0;
            int droppedServices = 0;
            int droppedMethods = 0;

            for (String service : services) {
                // Once 1024 entries exist, each further service is only counted and no binder
                // lookup is made for it.
                if (serviceEntries.size() >= maxServices) {
                    droppedServices++;
                    continue;
                }

                IBinder binder = getServiceBinder(service);
                if (binder == null) {
                    // Each early exit below still records one ServiceEntry, so
                    // serviceEntries.size() equals the number of services processed before the
                    // cap.
                    serviceEntries.add(ServiceEntry.unavailable(service, "binder_missing"));
                    continue;
                }
                binderServices++;

                String descriptor;
                try {
                    // The descriptor is sanitized before use, so the class lookup below uses the
                    // sanitized text; ordinary Java class names pass through unchanged because
                    // letters, digits, '.', '_' and '$' are kept.
                    descriptor = sanitizeToken(binder.getInterfaceDescriptor(), 512);
                } catch (Throwable t) {
                    serviceEntries.add(ServiceEntry.unavailable(service, "descriptor_" + t.getClass().getSimpleName()));
                    continue;
                }
                // An empty descriptor, including a null one that sanitizeToken turned into "",
                // cannot name a class, so the service is marked unavailable rather than
                // unresolved.
                if (descriptor.isEmpty()) {
                    serviceEntries.add(ServiceEntry.unavailable(service, "descriptor_empty"));
                    continue;
                }
                descriptorServices++;

                Class<?> interfaceClass;
                List<Method> methods;
                try {
                    // Class load failures are told apart from method-collection failures by the
                    // "methods_" prefix that only the latter's error carries.
                    interfaceClass = loadInterfaceClass(appContext, descriptor);
                } catch (Throwable t) {
                    serviceEntries.add(ServiceEntry.unresolved(service, descriptor, t.getClass().getSimpleName()));
                    continue;
                }
                try {
                    methods = collectMethods(interfaceClass);
                } catch (Throwable t) {
                    serviceEntries.add(ServiceEntry.unresolved(service, descriptor, "methods_" + t.getClass().getSimpleName()));
                    continue;
                }

                // The method cap is shared across services: with 19990 entries already recorded
                // and 25 methods here, 10 are recorded, 15 go to droppedMethods, and methodCount
                // for this service reads 10.
                resolvedInterfaces++;
                int serviceMethodCount = 0;
                for (Method method : methods) {
                    if (methodEntries.size() >= maxMethods) {
                        droppedMethods++;
                        continue;
                    }
                    methodEntries.add(MethodEntry.fromMethod(service, descriptor, method));
                    serviceMethodCount++;
                }
                serviceEntries.add(ServiceEntry.resolved(service, descriptor, interfaceClass.getName(), serviceMethodCount));
            }

            // Counts services that had a usable descriptor but whose class could not be loaded or
            // reflected; services without a binder or descriptor are in neither count.
            int unresolvedInterfaces = descriptorServices - resolvedInterfaces;
            JSONObject root = new JSONObject();
            root.put("magic", magic);
            root.put("schemaVersion", schemaVersion);
            // generatedAtMs and durationMs are taken before serialization and file writes, so the
            // stored duration excludes them while the returned result's duration includes them.
            root.put("generatedAtMs", System.currentTimeMillis());
            root.put("durationMs", System.currentTimeMillis() - startedAtMs);
            root.put("sdkInt", Build.VERSION.SDK_INT);
            root.put("release", sanitizeToken(Build.VERSION.RELEASE, 128));
            root.put("manufacturer", sanitizeToken(Build.MANUFACTURER, 128));
            root.put("brand", sanitizeToken(Build.BRAND, 128));
            root.put("model", sanitizeToken(Build.MODEL, 128));
            root.put("device", sanitizeToken(Build.DEVICE, 128));
            root.put("fingerprint", sanitizeToken(Build.FINGERPRINT, 1024));
            root.put("listedServices", services.size());
            root.put("serviceEntries", serviceEntries.size());
            root.put("binderServices", binderServices);
            root.put("descriptorServices", descriptorServices);
            root.put("resolvedInterfaces", resolvedInterfaces);
            root.put("unresolvedInterfaces", unresolvedInterfaces);
            root.put("methodEntries", methodEntries.size());
            root.put("droppedServices", droppedServices);
            root.put("droppedMethods", droppedMethods);

            JSONArray serviceArray2 = new JSONArray();
            for (ServiceEntry entry : serviceEntries) {
                serviceArray2.put(entry.toJson());
            }
            root.put("services", serviceArray2);

            // Orders method records by service, descriptor and then signature, through the
            // accessor methods near the end of the class; the values compared are the sanitized
            // ones stored in the entries.
            methodEntries.sort(Comparator
                    .comparing(PlatformInventory::service)
                    .thenComparing(PlatformInventory::descriptor)
                    .thenComparing(PlatformInventory::signature));
            JSONArray methodArray = new JSONArray();
            for (MethodEntry entry : methodEntries) {
                methodArray.put(entry.toJson());
            }
            root.put("methods", methodArray);

            // This byte count is what maxPayloadBytes and the result's payloadBytes refer to, not
            // the character count of the JSON string.
            byte[] payload = root.toString().getBytes(StandardCharsets.UTF_8);
            if (payload.length > maxPayloadBytes) {
                return InventoryResult.failure("payload_too_large:" + payload.length, startedAtMs);
            }

            String fileName = payloadFileName();
            // Each location is written independently and yields null on its own failure; both use
            // the same file name, so the two copies match.
            File internal = writeFileAtomically(new File(appContext.getFilesDir(), directoryName),
                    fileName, payload);
            File externalRoot = appContext.getExternalFilesDir(null);
            File external = externalRoot != null
                    ? writeFileAtomically(new File(externalRoot, directoryName), fileName, payload)
                    : null;
            // The run succeeds if at least one copy was written; only when both writes fail is it
            // reported as persistence_failed.
            if (internal == null && external == null) {
                return InventoryResult.failure("persistence_failed", startedAtMs);
            }

            long durationMs = System.currentTimeMillis() - startedAtMs;
            InventoryResult result = InventoryResult.success(startedAtMs, durationMs,
                    services.size(), serviceEntries.size(), resolvedInterfaces, unresolvedInterfaces,
                    methodEntries.size(), droppedServices, droppedMethods, payload.length,
                    internal, external);
            LogHelper.info(logTag, result.toLogString());
            return result;
        } catch (Throwable t) {
            // Only the exception class name is logged and returned, not its message.
            LogHelper.error(logTag, "platform interface inventory failed error=%s", t.getClass().getName());
            return InventoryResult.failure(t.getClass().getSimpleName(), startedAtMs);
        }
    }

    /**
     * Walks the interface and then, depth first, each superinterface, keyed by the printable
     * signature. When a parent declares the same signature, the parent's Method replaces the
     * child's value while the LinkedHashMap keeps the first insertion position, so declaringClass
     * then names the parent. An interface reached twice through different parents adds no new
     * keys.
     */
    private static void collectInterfaceMethods(Class<?> type, Map<String, Method> output) {
        if (type == null) {
            return;
        }
        for (Method method : type.getDeclaredMethods()) {
            // Skips synthetic and static methods, anything declared by Object, and every method
            // named asBinder whatever its parameters.
            if (method.isSynthetic()
                    || Modifier.isStatic(method.getModifiers())
                    || method.getDeclaringClass() == Object.class
                    || "asBinder".equals(method.getName())) {
                continue;
            }
            output.put(methodSignature(method), method);
        }
        for (Class<?> parent : type.getInterfaces()) {
            collectInterfaceMethods(parent, output);
        }
    }

    /**
     * Returns one Method per distinct signature, sorted by that signature string, e.g. "int a()"
     * before "void b(int)"; a null type yields an empty list.
     */
    static List<Method> collectMethods(Class<?> type) {
        Map<String, Method> methods = new LinkedHashMap<>();
        collectInterfaceMethods(type, methods);
        List<Method> sorted = new ArrayList<>(methods.values());
        Collections.sort(sorted, Comparator.comparing(PlatformInventory::methodSignature));
        return sorted;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String[] listServiceNames() throws Exception {
        try {
            ReflectedField listServices = ServiceManagerRef.listServices;
            if (listServices != null) {
                String[] value = (String[]) listServices.call();
                if (value != null) {
                    return value;
                }
            }
        } catch (Throwable ignored) {
            // Fall back to direct reflection below.
        }
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Method method = serviceManager.getDeclaredMethod("listServices");
        method.setAccessible(true);
        return (String[]) method.invoke(null);
    }

    private static IBinder getServiceBinder(String serviceName) {
        try {
            ReflectedField<IBinder> checkService = ServiceManagerRef.checkService;
            if (checkService != null) {
                // A non-null mirror field's result is returned as it is, even null, so direct
                // reflection runs only when the field is missing or the call throws.
                return checkService.call(serviceName);
            }
        } catch (Throwable ignored) {
            // Fall back to direct reflection below.
        }
        try {
            // Any failure of the reflective call, including a missing method, becomes null, which
            // the caller records as binder_missing.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method method = serviceManager.getDeclaredMethod("checkService", String.class);
            method.setAccessible(true);
            return (IBinder) method.invoke(null, serviceName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Passing false skips the loaded class's static initializers; if the app's loader cannot find
     * the name, the null loader asks the bootstrap loader, and a second miss propagates as
     * ClassNotFoundException.
     */
    private static Class<?> loadInterfaceClass(Context context, String descriptor) throws ClassNotFoundException {
        ClassLoader loader = context.getClassLoader();
        try {
            return Class.forName(descriptor, false, loader);
        } catch (ClassNotFoundException ignored) {
            // Retry with the boot class loader.
            return Class.forName(descriptor, false, null);
        }
    }

    /**
     * Writes the payload into fileName.tmp, syncs it, deletes any existing target and renames the
     * temp file into place. Any step that fails returns null, and the finally block removes a
     * leftover temp file; after a successful rename the temp file no longer exists, so that
     * cleanup does nothing.
     */
    private static File writeFileAtomically(File directory, String fileName, byte[] payload) {
        File target = null;
        File temporary = null;
        try {
            // mkdirs also creates missing parents; a path that exists but is a plain file is
            // caught by the isDirectory test.
            if (!directory.exists() && !directory.mkdirs()) {
                return null;
            }
            if (!directory.isDirectory()) {
                return null;
            }
            target = new File(directory, fileName);
            temporary = new File(directory, fileName + ".tmp");
            // Opened with append false, so a stale temp file from an earlier run is truncated
            // rather than extended.
            FileOutputStream output = new FileOutputStream(temporary, false);
            try {
                output.write(payload);
                output.flush();
                // Syncing the descriptor pushes the bytes to storage before the rename makes the
                // file visible under its final name.
                output.getFD().sync();
            } finally {
                output.close();
            }
            // If an old target cannot be deleted, the write is abandoned and the old file stays;
            // once it is deleted, a failed rename leaves no target until the next run.
            if (target.exists() && !target.delete()) {
                return null;
            }
            if (!temporary.renameTo(target)) {
                return null;
            }
            return target;
        } catch (Throwable t) {
            LogHelper.warn(logTag, "inventory write failed directory=%s error=%s", directory, t.getClass().getName());
            return null;
        } finally {
            if (temporary != null && temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Example: SDK 34, manufacturer "Maker" and model "Model 1" give
     * "framework_platform_api34_Maker_Model_1_", then 16 hex digits of the fingerprint hash, then
     * ".json". The same device build therefore overwrites its previous file, and a null
     * fingerprint hashes the empty string.
     */
    private static String payloadFileName() {
        String model = sanitizeToken(Build.MANUFACTURER + "_" + Build.MODEL, 128);
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String fingerprintHash = sha256Prefix(fingerprint);
        return "framework_platform_api" + Build.VERSION.SDK_INT + "_" + model + "_"
                + fingerprintHash + ".json";
    }

    /**
     * These three accessors serve as method references in the method-entry sort key.
     */
    private static String service(MethodEntry entry) {
        return entry.service;
    }

    private static String descriptor(MethodEntry entry) {
        return entry.descriptor;
    }

    private static String signature(MethodEntry entry) {
        return entry.signature;
    }

    /**
     * One record per processed service; result is "unavailable", "unresolved" or "resolved", and
     * every text field is sanitized and truncated in the constructor.
     */
    private static final class ServiceEntry {
        final String service;
        final String descriptor;
        final String interfaceClass;
        final String result;
        final String error;
        final int methodCount;

        ServiceEntry(String service,
                     String descriptor,
                     String interfaceClass,
                     String result,
                     String error,
                     int methodCount) {
            this.service = sanitizeToken(service, 512);
            this.descriptor = sanitizeToken(descriptor, 512);
            this.interfaceClass = sanitizeToken(interfaceClass, 512);
            this.result = sanitizeToken(result, 128);
            this.error = sanitizeToken(error, 256);
            this.methodCount = methodCount;
        }

        /**
         * Used when no binder or no usable descriptor was obtained, so descriptor and
         * interfaceClass are empty and methodCount is zero.
         */
        static ServiceEntry unavailable(String service, String error) {
            return new ServiceEntry(service, "", "", "unavailable", error, 0);
        }

        /**
         * Used when the descriptor is known but class lookup or method reflection failed.
         */
        static ServiceEntry unresolved(String service, String descriptor, String error) {
            return new ServiceEntry(service, descriptor, "", "unresolved", error, 0);
        }

        /**
         * methodCount holds only the methods kept under the global cap, not the interface's full
         * method count.
         */
        static ServiceEntry resolved(String service, String descriptor, String interfaceClass, int methodCount) {
            return new ServiceEntry(service, descriptor, interfaceClass, "resolved", "", methodCount);
        }

        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("service", service);
            object.put("descriptor", descriptor);
            object.put("interfaceClass", interfaceClass);
            object.put("result", result);
            object.put("error", error);
            object.put("methodCount", methodCount);
            return object;
        }
    }

    /**
     * One record per kept interface method, tied back to its service and descriptor.
     */
    private static final class MethodEntry {
        final String service;
        final String descriptor;
        final String declaringClass;
        final String methodName;
        final String returnType;
        final String parameterTypes;
        final String signature;
        final String signatureHash;
        final String identityTypeSignals;

        MethodEntry(String service,
                    String descriptor,
                    String declaringClass,
                    String methodName,
                    String returnType,
                    String parameterTypes,
                    String signature,
                    String signatureHash,
                    String identityTypeSignals) {
            this.service = sanitizeToken(service, 512);
            this.descriptor = sanitizeToken(descriptor, 512);
            this.declaringClass = sanitizeToken(declaringClass, 512);
            this.methodName = sanitizeToken(methodName, 512);
            // Type names and signatures go through sanitizeAscii instead of sanitizeToken so
            // spaces, parentheses, commas and brackets survive; e.g. "void
            // f(int[],java.lang.String)" stays readable.
            this.returnType = sanitizeAscii(returnType, 512);
            this.parameterTypes = sanitizeAscii(parameterTypes, 8192);
            // The signature is truncated at 12288 characters here, but its hash was computed in
            // fromMethod from the full, unsanitized text.
            this.signature = sanitizeAscii(signature, 12288);
            this.signatureHash = sanitizeToken(signatureHash, 64);
            this.identityTypeSignals = sanitizeToken(identityTypeSignals, 256);
        }

        /**
         * Builds the signature once and derives the 16-hex-digit hash from it; the identity
         * signals flag parameters of attribution, work source or editor types.
         */
        static MethodEntry fromMethod(String service, String descriptor, Method method) {
            String signature = methodSignature(method);
            return new MethodEntry(
                    service,
                    descriptor,
                    method.getDeclaringClass().getName(),
                    method.getName(),
                    typeName(method.getReturnType()),
                    parameterTypeList(method),
                    signature,
                    sha256Prefix(signature),
                    buildIdentityTypeSignals(method.getParameterTypes()));
        }

        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("service", service);
            object.put("descriptor", descriptor);
            object.put("declaringClass", declaringClass);
            object.put("method", methodName);
            object.put("returnType", returnType);
            object.put("parameterTypes", parameterTypes);
            object.put("signature", signature);
            object.put("signatureHash", signatureHash);
            object.put("identityTypeSignals", identityTypeSignals);
            return object;
        }
    }

    /**
     * Returns distinct tags in first-seen order, e.g. parameters (AttributionSource, WorkSource,
     * AttributionSource) give "attributionSource,workSource"; array parameters do not match
     * because their names end in "[]", and no match gives "".
     */
    private static String buildIdentityTypeSignals(Class<?>[] parameters) {
        List<String> signals = new ArrayList<>();
        if (parameters != null) {
            for (Class<?> parameter : parameters) {
                String type = typeName(parameter);
                if ("android.content.AttributionSource".equals(type)
                        || "android.content.AttributionSourceState".equals(type)) {
                    addUnique(signals, "attributionSource");
                } else if ("android.os.WorkSource".equals(type)) {
                    addUnique(signals, "workSource");
                } else if ("android.view.inputmethod.EditorInfo".equals(type)) {
                    addUnique(signals, "editorInfo");
                }
            }
        }
        return joinWithComma(signals);
    }

    private static void addUnique(List<String> output, String value) {
        if (!output.contains(value)) {
            output.add(value);
        }
    }

    /**
     * An empty list gives ""; otherwise values are joined with single commas and no spaces.
     */
    private static String joinWithComma(List<String> values) {
        StringBuilder builder = new StringBuilder(values.size() * 20);
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(values.get(index));
        }
        return builder.toString();
    }

    /**
     * Return type, name and comma-joined parameter types, e.g. "boolean
     * isFoo(java.lang.String,int[])"; the same text is the dedup key, the sort key and the hash
     * input.
     */
    static String methodSignature(Method method) {
        return typeName(method.getReturnType()) + " "
                + method.getName()
                + "(" + parameterTypeList(method) + ")";
    }

    static String parameterTypeList(Method method) {
        // A null method is treated as having no parameters.
        Class<?>[] parameters = method == null ? new Class<?>[0] : method.getParameterTypes();
        StringBuilder builder = new StringBuilder(parameters.length * 24);
        for (int index = 0; index < parameters.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(typeName(parameters[index]));
        }
        return builder.toString();
    }

    /**
     * Renders arrays as the component name plus one "[]" per dimension, e.g. int[][] becomes
     * "int[][]" where getName would give "[[I"; a null type becomes "unknown", and nested class
     * names keep the '$' that getName returns.
     */
    private static String typeName(Class<?> type) {
        if (type == null) {
            return "unknown";
        }
        if (type.isArray()) {
            int arrayDepth = 0;
            Class<?> componentType = type;
            while (componentType.isArray()) {
                arrayDepth++;
                componentType = componentType.getComponentType();
            }
            StringBuilder builder = new StringBuilder(typeName(componentType));
            for (int i = 0; i < arrayDepth; i++) {
                builder.append("[]");
            }
            return builder.toString();
        }
        return type.getName();
    }

    /**
     * Keeps ASCII letters, digits and . _ - : / $ and replaces each other char with '_', one for
     * one, stopping at maxLength; e.g. "a b#c" with limit 4 gives "a_b_", and null becomes "".
     */
    private static String sanitizeToken(String value, int maxLength) {
        if (value == null) {
            value = "";
        }
        StringBuilder builder = new StringBuilder(Math.min(value.length(), maxLength));
        for (int index = 0; index < value.length() && builder.length() < maxLength; index++) {
            char next = value.charAt(index);
            boolean keep = (next >= 'a' && next <= 'z')
                    || (next >= 'A' && next <= 'Z')
                    || (next >= '0' && next <= '9')
                    || next == '.'
                    || next == '_'
                    || next == '-'
                    || next == ':'
                    || next == '/'
                    || next == '$';
            builder.append(keep ? next : '_');
        }
        return builder.toString();
    }

    /**
     * Keeps printable ASCII, codes 32 through 126, replaces each other char with '_', and
     * truncates at maxLength; null becomes "".
     */
    private static String sanitizeAscii(String value, int maxLength) {
        if (value == null) {
            value = "";
        }
        StringBuilder builder = new StringBuilder(Math.min(value.length(), maxLength));
        for (int index = 0; index < value.length() && builder.length() < maxLength; index++) {
            char next = value.charAt(index);
            if (next >= 32 && next <= 126) {
                builder.append(next);
            } else {
                builder.append('_');
            }
        }
        return builder.toString();
    }

    /**
     * Hex of the first 8 bytes of the SHA-256 of the UTF-8 text, giving 16 lowercase hex digits;
     * if the digest is unavailable it falls back to 8 hex digits of String.hashCode, so the length
     * shows which form was used.
     */
    static String sha256Prefix(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(16);
            for (int index = 0; index < 8; index++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it formats as
                // "ff" rather than as a sign-extended value.
                builder.append(String.format(Locale.US, "%02x", bytes[index] & 0xFF));
            }
            return builder.toString();
        } catch (Throwable t) {
            return String.format(Locale.US, "%08x", value.hashCode());
        }
    }
}
