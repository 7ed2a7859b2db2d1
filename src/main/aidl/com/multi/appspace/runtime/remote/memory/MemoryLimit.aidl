package com.multi.appspace.runtime.remote.memory; parcelable MemoryLimit;
