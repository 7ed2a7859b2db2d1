/*
 * Registers a periodic JobScheduler job that, each time it fires, calls
 * PackageManagerHub.onPeriodicJob and finishes at once. schedule builds and submits the job under
 * the fixed JOB_ID, so a later call replaces the earlier registration instead of adding a second
 * job. onStartJob runs on the main thread, does its work synchronously and reports no pending
 * work.
 */
package com.multi.appspace.runtime.client.stub;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.server.pm.PackageManagerHub;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DaemonJobService extends JobService {
    private static final String TAG = "SpaceRuntimeDaemonJob";
    static final int JOB_ID = 1213219914;

    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Without a scheduler service the call does nothing and logs nothing.
            if (scheduler == null) {
                return;
            }
            // Fifteen minutes is the shortest period JobScheduler accepts for a periodic job. No
            // network and no charging are required, so only the period gates each run.
            JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, DaemonJobService.class))
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                    .build();
            // The result is RESULT_SUCCESS or RESULT_FAILURE; it is only logged, so callers never
            // learn whether the job was accepted.
            int result = scheduler.schedule(jobInfo);
            LogHelper.info(TAG, "schedule jobId=%d result=%d", JOB_ID, result);
        } catch (Exception e) {
            LogHelper.error(TAG, "schedule failed error=%s:%s", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A null params logs -1 as the id.
        LogHelper.info(TAG, "onStartJob jobId=%d", params != null ? params.getJobId() : -1);
        PackageManagerHub.onPeriodicJob();
        // Returning false tells the scheduler the work finished within this call, so no
        // jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped run is not retried; the periodic schedule still brings the next
        // run.
        return false;
    }

    @Override
    public void onNetworkChanged(JobParameters params) {
    }
}
