/*
 * Writes a Bundle's entries to a Parcel as a plain map and reads them back, carrying string values
 * only.
 */
package com.multi.appspace.runtime.helper;

import android.os.Bundle;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BundleParcelUtil {
    /**
     * Reads the map written by writeBundle. Any key or value that is not a String makes its cast
     * throw ClassCastException.
     */
    public static Bundle readBundle(Parcel parcel) {
        Bundle bundle = new Bundle();
        Iterator iterator = parcel.readHashMap(String.class.getClassLoader()).entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            bundle.putString((String) entry.getKey(), (String) entry.getValue());
        }

        return bundle;
    }

    /**
     * A null bundle is written as an empty map. Non-string values come back from getString as
     * null, so their keys are kept with null values.
     */
    public static void writeBundle(Parcel parcel, Bundle bundle) {
        HashMap map = new HashMap();
        if(bundle != null) {
            Iterator iterator = bundle.keySet().iterator();
            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                map.put(key, bundle.getString(key));
            }
        }

        parcel.writeMap(((Map)map));
    }
}
