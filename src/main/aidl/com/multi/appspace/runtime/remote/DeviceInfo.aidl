package com.multi.appspace.runtime.remote; parcelable DeviceInfo;
