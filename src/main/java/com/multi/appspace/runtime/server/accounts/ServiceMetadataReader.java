package com.multi.appspace.runtime.server.accounts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the xml that a guest service's meta-data names, from the guest's own APK, as
 * ServiceInfo.loadXmlMetaData does for apps of the device.
 */
public class ServiceMetadataReader {
    /** The xml resource of the meta-data entry, or null when the service has none. */
    public XmlPullParser openXmlMetadata(Context context, ServiceInfo info, String metaDataName) {
        Bundle metaData = info.metaData;
        int resourceId = metaData != null ? metaData.getInt(metaDataName) : 0;
        return resourceId != 0 ? getResources(context, info.applicationInfo).getXml(resourceId) : null;
    }

    /** The resources of the guest's APK, which the ApplicationInfo points at in the space. */
    public Resources getResources(Context context, ApplicationInfo info) {
        try {
            return context.createApplicationContext(info, 0).getResources();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no resources for " + info.packageName, e);
        }
    }
}
