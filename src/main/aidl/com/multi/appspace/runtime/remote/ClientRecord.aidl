package com.multi.appspace.runtime.remote; parcelable ClientRecord;
