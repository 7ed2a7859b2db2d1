package com.multi.appspace.runtime.remote.vloc; parcelable Location;
