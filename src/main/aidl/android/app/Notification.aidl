package android.app; parcelable Notification;
