package android.app.job; parcelable JobInfo;
