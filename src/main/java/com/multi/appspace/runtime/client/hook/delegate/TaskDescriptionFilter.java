/*
 * Contract that takes an original task description and returns the one to use instead.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.app.ActivityManager;

public interface TaskDescriptionFilter {
	public ActivityManager.TaskDescription transformTaskDescription(ActivityManager.TaskDescription origin);
}
