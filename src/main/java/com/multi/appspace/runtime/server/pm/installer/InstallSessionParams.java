/*
 * Holds an install-session parameter set as plain public fields so it can travel through a Parcel
 * and be turned back into a PackageInstaller.SessionParams. fromSessionParams copies thirteen
 * values out of a platform object through the SessionParamFields accessors. toSessionParams builds
 * a new platform object from mode and writes the other twelve back the same way. writeToParcel and
 * the Parcel constructor carry the same thirteen fields in one fixed order.
 */
package com.multi.appspace.runtime.server.pm.installer;

import android.annotation.TargetApi;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import mirror.PackageInstallerMirror.SessionParamFields;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InstallSessionParams implements Parcelable
{
    public static final int MODE_UNSPECIFIED = -1;

    public static final int LOCATION_INTERNAL_ONLY = 1;

    public static final int LOCATION_PREFER_EXTERNAL = 2;

    /**
     * Rebuilds instances through the Parcel constructor, so it depends on that constructor reading
     * in exactly the order writeToParcel writes.
     */
    public static final Creator<InstallSessionParams> CREATOR = new Creator<InstallSessionParams>()
    {
        @Override
        public InstallSessionParams createFromParcel(Parcel in)
        {
            return new InstallSessionParams(in);
        }

        @Override
        public InstallSessionParams[] newArray(int size)
        {
            return new InstallSessionParams[size];
        }
    };

    /**
     * Both constructors assign mode, so this initializer is always replaced.
     */
    public int mode = MODE_UNSPECIFIED;

    public int installFlags;

    public int installLocation = LOCATION_INTERNAL_ONLY;

    /**
     * The -1 defaults here and on appIconLastModified survive only for objects built with the int
     * constructor; the Parcel constructor and fromSessionParams overwrite every field.
     */
    public long sizeBytes = -1;

    public String appPackageName;

    public Bitmap appIcon;

    public String appLabel;

    public long appIconLastModified = -1;

    public Uri originatingUri;

    public Uri referrerUri;

    public String abiOverride;

    public String volumeUuid;

    public String[] grantedRuntimePermissions;

    public InstallSessionParams(int mode)
    {
        this.mode = mode;
    }

    /**
     * Each read must line up with the matching write in writeToParcel. If one readString moved one
     * slot earlier, every later field would be read from the wrong position, and the long and
     * parcelable reads would misread the stream.
     */
    protected InstallSessionParams(Parcel in)
    {
        mode = in.readInt();
        installFlags = in.readInt();
        installLocation = in.readInt();
        sizeBytes = in.readLong();
        appPackageName = in.readString();
        // Bitmap's class loader is given so readParcelable can instantiate the icon; a null icon
        // written by writeParcelable comes back as null.
        appIcon = in.readParcelable(Bitmap.class.getClassLoader());
        appLabel = in.readString();
        appIconLastModified = in.readLong();
        originatingUri = in.readParcelable(Uri.class.getClassLoader());
        referrerUri = in.readParcelable(Uri.class.getClassLoader());
        abiOverride = in.readString();
        volumeUuid = in.readString();
        // createStringArray pairs with writeStringArray, so a null permission array round-trips as
        // null rather than as an empty array.
        grantedRuntimePermissions = in.createStringArray();
    }

    public static InstallSessionParams fromSessionParams(PackageInstaller.SessionParams params)
    {
        // Mode is read first because the constructor needs it; the remaining fields are copied one
        // by one afterwards.
        InstallSessionParams s = new InstallSessionParams(SessionParamFields.mode.get(params));

        s.installFlags = SessionParamFields.installFlags.get(params);
        s.installLocation = SessionParamFields.installLocation.get(params);
        s.sizeBytes = SessionParamFields.sizeBytes.get(params);
        s.appPackageName = SessionParamFields.appPackageName.get(params);
        s.appIcon = SessionParamFields.appIcon.get(params);
        s.appLabel = SessionParamFields.appLabel.get(params);
        s.appIconLastModified = SessionParamFields.appIconLastModified.get(params);
        s.originatingUri = SessionParamFields.originatingUri.get(params);
        s.referrerUri = SessionParamFields.referrerUri.get(params);
        s.abiOverride = SessionParamFields.abiOverride.get(params);
        s.volumeUuid = SessionParamFields.volumeUuid.get(params);
        s.grantedRuntimePermissions = SessionParamFields.grantedRuntimePermissions.get(params);
        return s;
    }

    public PackageInstaller.SessionParams toSessionParams()
    {
        // The platform constructor takes only mode. Every other field is then set explicitly,
        // replacing whatever defaults that constructor chose.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(mode);

        SessionParamFields.installFlags.set(params, installFlags);
        SessionParamFields.installLocation.set(params, installLocation);
        SessionParamFields.sizeBytes.set(params, sizeBytes);
        SessionParamFields.appPackageName.set(params, appPackageName);
        SessionParamFields.appIcon.set(params, appIcon);
        SessionParamFields.appLabel.set(params, appLabel);
        SessionParamFields.appIconLastModified.set(params, appIconLastModified);
        SessionParamFields.originatingUri.set(params, originatingUri);
        SessionParamFields.referrerUri.set(params, referrerUri);
        SessionParamFields.abiOverride.set(params, abiOverride);
        SessionParamFields.volumeUuid.set(params, volumeUuid);
        SessionParamFields.grantedRuntimePermissions.set(params, grantedRuntimePermissions);
        return params;
    }

    @Override
    public int describeContents()
    {
        // Returns 0, so no special content flags are reported for the nested Bitmap or Uri values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mode);
        dest.writeInt(installFlags);
        dest.writeInt(installLocation);
        dest.writeLong(sizeBytes);
        dest.writeString(appPackageName);
        // The same flags are handed to each nested parcelable so they are written under the
        // caller's write mode.
        dest.writeParcelable(appIcon, flags);
        dest.writeString(appLabel);
        dest.writeLong(appIconLastModified);
        dest.writeParcelable(originatingUri, flags);
        dest.writeParcelable(referrerUri, flags);
        dest.writeString(abiOverride);
        dest.writeString(volumeUuid);
        dest.writeStringArray(grantedRuntimePermissions);
    }
}
