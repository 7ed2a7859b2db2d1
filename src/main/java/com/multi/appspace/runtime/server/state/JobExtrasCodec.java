/*
 * Flattens a PersistableBundle into a list of JobExtra nodes and rebuilds a bundle from such a
 * list. toNodes walks the bundle recursively from the root path "$". It emits one node per bundle,
 * array, array element or scalar, with paths such as "$.key" and "$.key[0]", and each node records
 * its parent path plus either its key or its index. toPersistableBundle indexes the nodes by path
 * and requires a bundle root at "$". readNode then rebuilds values by finding children whose
 * parentPath matches.
 */
package com.multi.appspace.runtime.server.state;

import android.os.BaseBundle;
import android.os.PersistableBundle;

import com.multi.appspace.runtime.server.state.LegacySnapshot.JobExtra;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JobExtrasCodec
{
    /**
     * Type codes are written into JobExtra.type by addValue and switched on in readNode. Both
     * directions must agree, and renumbering one makes earlier node lists decode as a different
     * type.
     */
    public static final int TYPE_BUNDLE = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_DOUBLE = 4;
    public static final int TYPE_BOOLEAN = 5;
    public static final int TYPE_STRING_ARRAY = 6;
    public static final int TYPE_INT_ARRAY = 7;
    public static final int TYPE_LONG_ARRAY = 8;
    public static final int TYPE_DOUBLE_ARRAY = 9;
    public static final int TYPE_BOOLEAN_ARRAY = 10;

    /**
     * Subclasses IllegalArgumentException, so callers catching that type also catch it. toNodes
     * throws it for any value outside the listed types.
     */
    public static final class UnsupportedValueException extends IllegalArgumentException
    {
        public UnsupportedValueException(String message)
        {
            super(message);
        }
    }

    private JobExtrasCodec()
    {
    }

    /**
     * Emits a header node carrying the array type and no value, then one child per element at
     * path[i], with a null edge key and index i. Each element goes through addValue. For example,
     * int[]{4,7} at "$.ids" yields "$.ids" as TYPE_INT_ARRAY, "$.ids[0]" as TYPE_INT 4 and
     * "$.ids[1]" as TYPE_INT 7.
     */
    private static void addArray(List<JobExtra> nodes, String path, String parentPath,
            String edgeKey, Integer arrayIndex, int type, Object array)
    {
        nodes.add(newNode(path, parentPath, edgeKey, arrayIndex, type, false));
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++)
        {
            addValue(nodes, path + "[" + i + "]", path, null, i, Array.get(array, i));
        }
    }

    private static void addBundle(List<JobExtra> nodes, String path, String parentPath, String edgeKey,
            Integer arrayIndex, PersistableBundle bundle)
    {
        // The header node is added even for a null bundle, so toNodes(null) returns a single root
        // node, which decodes to an empty bundle.
        nodes.add(newNode(path, parentPath, edgeKey, arrayIndex, TYPE_BUNDLE, false));
        if (bundle == null)
        {
            return;
        }
        // Keys are sorted so the same bundle content always produces nodes in the same order.
        List<String> keys = new ArrayList<>(((BaseBundle) bundle).keySet());
        Collections.sort(keys);
        for (String key : keys)
        {
            // The path uses the escaped key while edgeKey keeps the raw key. Decoding reads
            // edgeKey, so the escaping never has to be undone.
            addValue(nodes, path + "." + escapeKey(key), path, key, null, ((BaseBundle) bundle).get(key));
        }
    }

    private static void addValue(List<JobExtra> nodes, String path, String parentPath, String edgeKey,
            Integer arrayIndex, Object value)
    {
        // A null value becomes a TYPE_STRING node with flag set. readNode returns null for any
        // flagged node before looking at its type.
        if (value == null)
        {
            nodes.add(newNode(path, parentPath, edgeKey, arrayIndex, TYPE_STRING, true));
        }
        else if (value instanceof PersistableBundle)
        {
            addBundle(nodes, path, parentPath, edgeKey, arrayIndex, (PersistableBundle) value);
        }
        else if (value instanceof String)
        {
            JobExtra node = newNode(path, parentPath, edgeKey, arrayIndex, TYPE_STRING, false);
            node.stringValue = (String) value;
            nodes.add(node);
        }
        else if (value instanceof Integer)
        {
            JobExtra node = newNode(path, parentPath, edgeKey, arrayIndex, TYPE_INT, false);
            // The int is widened into longValue; readNode narrows it back with intValue for
            // TYPE_INT.
            node.longValue = ((Integer) value).longValue();
            nodes.add(node);
        }
        else if (value instanceof Long)
        {
            JobExtra node = newNode(path, parentPath, edgeKey, arrayIndex, TYPE_LONG, false);
            node.longValue = (Long) value;
            nodes.add(node);
        }
        else if (value instanceof Double)
        {
            JobExtra node = newNode(path, parentPath, edgeKey, arrayIndex, TYPE_DOUBLE, false);
            node.doubleValue = (Double) value;
            nodes.add(node);
        }
        else if (value instanceof Boolean)
        {
            JobExtra node = newNode(path, parentPath, edgeKey, arrayIndex, TYPE_BOOLEAN, false);
            // A boolean is stored as 1 or 0 in longValue, and any non-zero value decodes as true.
            node.longValue = ((Boolean) value) ? 1L : 0L;
            nodes.add(node);
        }
        else if (value instanceof String[])
        {
            addArray(nodes, path, parentPath, edgeKey, arrayIndex, TYPE_STRING_ARRAY, value);
        }
        else if (value instanceof int[])
        {
            addArray(nodes, path, parentPath, edgeKey, arrayIndex, TYPE_INT_ARRAY, value);
        }
        else if (value instanceof long[])
        {
            addArray(nodes, path, parentPath, edgeKey, arrayIndex, TYPE_LONG_ARRAY, value);
        }
        else if (value instanceof double[])
        {
            addArray(nodes, path, parentPath, edgeKey, arrayIndex, TYPE_DOUBLE_ARRAY, value);
        }
        else if (value instanceof boolean[])
        {
            addArray(nodes, path, parentPath, edgeKey, arrayIndex, TYPE_BOOLEAN_ARRAY, value);
        }
        else
        {
            throw new UnsupportedValueException("Unsupported PersistableBundle value type: "
                    + value.getClass().getName());
        }
    }

    /**
     * Returns the highest child arrayIndex plus one, not the number of children. With no children
     * the result is -1 + 1 = 0. With children only at 0 and 3 it returns 4, and the reader then
     * fails on the missing "[1]" node. Each call scans every node in the map.
     */
    private static int countArrayElements(String path, Map<String, JobExtra> nodes)
    {
        int count = -1;
        for (JobExtra node : nodes.values())
        {
            if (path.equals(node.parentPath) && node.arrayIndex != null)
            {
                count = Math.max(count, node.arrayIndex);
            }
        }
        return count + 1;
    }

    public static PersistableBundle toPersistableBundle(List<JobExtra> nodes)
    {
        // A null or empty list gives null rather than an empty bundle.
        if (nodes == null || nodes.isEmpty())
        {
            return null;
        }
        Map<String, JobExtra> byPath = new HashMap<>();
        for (JobExtra node : nodes)
        {
            if (node != null && node.path != null)
            {
                // Nodes that are null or lack a path are skipped, and a later node with the same
                // path replaces an earlier one.
                byPath.put(node.path, node);
            }
        }
        JobExtra root = byPath.get("$");
        if (root == null || root.type != TYPE_BUNDLE)
        {
            throw new IllegalArgumentException("Job extras tree has no bundle root");
        }
        Object value = readNode("$", byPath);
        // If the root node has its flag set, readNode returns null, so null is returned here as
        // well.
        return value instanceof PersistableBundle ? (PersistableBundle) value : null;
    }

    private static boolean[] readBooleanArray(String path, Map<String, JobExtra> nodes)
    {
        int size = countArrayElements(path, nodes);
        boolean[] values = new boolean[size];
        for (int i = 0; i < size; i++)
        {
            Object value = readNode(path + "[" + i + "]", nodes);
            // A flagged (null) element becomes false. An element node of a non-boolean type fails
            // the cast.
            values[i] = value != null && (Boolean) value;
        }
        return values;
    }

    private static double[] readDoubleArray(String path, Map<String, JobExtra> nodes)
    {
        int size = countArrayElements(path, nodes);
        double[] values = new double[size];
        for (int i = 0; i < size; i++)
        {
            Object value = readNode(path + "[" + i + "]", nodes);
            // Casting to Number accepts int, long or double element nodes alike; a flagged element
            // becomes 0.
            values[i] = value == null ? 0D : ((Number) value).doubleValue();
        }
        return values;
    }

    private static int[] readIntArray(String path, Map<String, JobExtra> nodes)
    {
        int size = countArrayElements(path, nodes);
        int[] values = new int[size];
        for (int i = 0; i < size; i++)
        {
            Object value = readNode(path + "[" + i + "]", nodes);
            values[i] = value == null ? 0 : ((Number) value).intValue();
        }
        return values;
    }

    private static long[] readLongArray(String path, Map<String, JobExtra> nodes)
    {
        int size = countArrayElements(path, nodes);
        long[] values = new long[size];
        for (int i = 0; i < size; i++)
        {
            Object value = readNode(path + "[" + i + "]", nodes);
            values[i] = value == null ? 0L : ((Number) value).longValue();
        }
        return values;
    }

    private static Object readNode(String path, Map<String, JobExtra> nodes)
    {
        JobExtra node = nodes.get(path);
        if (node == null)
        {
            throw new IllegalArgumentException("Missing job extras node: " + path);
        }
        // The flag wins over type, so a flagged node of any type decodes to null.
        if (node.flag)
        {
            return null;
        }
        switch (node.type)
        {
            case TYPE_BUNDLE:
            {
                PersistableBundle bundle = new PersistableBundle();
                // Children are found by scanning every node for this parent path. Nodes with no
                // edge key, such as array elements, are ignored here, and put order follows
                // HashMap iteration.
                for (JobExtra child : nodes.values())
                {
                    if (path.equals(child.parentPath) && child.edgeKey != null)
                    {
                        putValue(bundle, child.edgeKey, readNode(child.path, nodes));
                    }
                }
                return bundle;
            }
            case TYPE_STRING:
                return node.stringValue;
            case TYPE_INT:
                // A missing longValue decodes as 0, and the same holds for the long and double
                // cases below.
                return node.longValue == null ? 0 : node.longValue.intValue();
            case TYPE_LONG:
                return node.longValue == null ? 0L : node.longValue;
            case TYPE_DOUBLE:
                return node.doubleValue == null ? 0D : node.doubleValue;
            case TYPE_BOOLEAN:
                return node.longValue != null && node.longValue != 0L;
            case TYPE_STRING_ARRAY:
                return readStringArray(path, nodes);
            case TYPE_INT_ARRAY:
                return readIntArray(path, nodes);
            case TYPE_LONG_ARRAY:
                return readLongArray(path, nodes);
            case TYPE_DOUBLE_ARRAY:
                return readDoubleArray(path, nodes);
            case TYPE_BOOLEAN_ARRAY:
                return readBooleanArray(path, nodes);
            default:
                throw new IllegalArgumentException("Unsupported job extras node type: " + node.type);
        }
    }

    private static String[] readStringArray(String path, Map<String, JobExtra> nodes)
    {
        int size = countArrayElements(path, nodes);
        String[] values = new String[size];
        for (int i = 0; i < size; i++)
        {
            Object value = readNode(path + "[" + i + "]", nodes);
            // A flagged element stays null; a non-string element node fails the cast.
            values[i] = value == null ? null : (String) value;
        }
        return values;
    }

    public static List<JobExtra> toNodes(PersistableBundle bundle)
    {
        List<JobExtra> nodes = new ArrayList<>();
        // The root has path "$", an empty parent path, and neither key nor index.
        addBundle(nodes, "$", "", null, null, bundle);
        return nodes;
    }

    // Escapes the characters used as path separators so keys stay unambiguous in node paths.
    private static String escapeKey(String key)
    {
        // The percent sign is escaped first so escapes already in a key stay distinct. For
        // example, "a.b" becomes "a%2Eb", while a literal "a%2Eb" becomes "a%252Eb".
        return key.replace("%", "%25")
                .replace(".", "%2E")
                .replace("[", "%5B")
                .replace("]", "%5D");
    }

    /**
     * Value fields are left unset; callers fill stringValue, longValue or doubleValue to match the
     * type.
     */
    private static JobExtra newNode(String path, String parentPath, String edgeKey, Integer arrayIndex,
            int type, boolean flag)
    {
        JobExtra node = new JobExtra();
        node.path = path;
        node.parentPath = parentPath;
        node.edgeKey = edgeKey;
        node.arrayIndex = arrayIndex;
        node.type = type;
        node.flag = flag;
        return node;
    }

    /**
     * Stores each decoded Java value with the typed put for its class; Integer goes to putInt
     * because readNode returns int for TYPE_INT. A null value is kept as a key holding a null
     * string.
     */
    private static void putValue(PersistableBundle bundle, String key, Object value)
    {
        if (value instanceof PersistableBundle)
        {
            bundle.putPersistableBundle(key, (PersistableBundle) value);
        }
        else if (value instanceof String)
        {
            ((BaseBundle) bundle).putString(key, (String) value);
        }
        else if (value instanceof Integer)
        {
            ((BaseBundle) bundle).putInt(key, (Integer) value);
        }
        else if (value instanceof Long)
        {
            ((BaseBundle) bundle).putLong(key, (Long) value);
        }
        else if (value instanceof Double)
        {
            ((BaseBundle) bundle).putDouble(key, (Double) value);
        }
        else if (value instanceof Boolean)
        {
            ((BaseBundle) bundle).putBoolean(key, (Boolean) value);
        }
        else if (value instanceof String[])
        {
            ((BaseBundle) bundle).putStringArray(key, (String[]) value);
        }
        else if (value instanceof int[])
        {
            ((BaseBundle) bundle).putIntArray(key, (int[]) value);
        }
        else if (value instanceof long[])
        {
            ((BaseBundle) bundle).putLongArray(key, (long[]) value);
        }
        else if (value instanceof double[])
        {
            ((BaseBundle) bundle).putDoubleArray(key, (double[]) value);
        }
        else if (value instanceof boolean[])
        {
            ((BaseBundle) bundle).putBooleanArray(key, (boolean[]) value);
        }
        else if (value == null)
        {
            ((BaseBundle) bundle).putString(key, null);
        }
        else
        {
            // Reached only if readNode returned a class outside this list.
            throw new IllegalArgumentException("Unsupported decoded job extras value: "
                    + value.getClass().getName());
        }
    }
}
