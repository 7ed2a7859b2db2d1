package com.multi.appspace.runtime.server;

import android.app.job.JobInfo;

/**
 * Binder "job" of the runtime server: the jobs that guest apps schedule, each kept under the
 * guest's virtual uid, package and own job id and scheduled on the device under a virtual job id
 * for the stub job service of the guest's process slot.
 */
interface IJobScheduler {
    int schedule(int vuid, in JobInfo job);

    void cancel(int vuid, String packageName, int jobId);

    List<JobInfo> getAllPendingJobs(int vuid, String packageName);

    JobInfo getJob(int virtualJobId);
}
