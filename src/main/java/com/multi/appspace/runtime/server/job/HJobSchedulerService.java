package com.multi.appspace.runtime.server.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.PersistableBundle;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.helper.utils.ReflectHelper;
import com.multi.appspace.runtime.server.IJobScheduler;
import com.multi.appspace.runtime.server.am.HActivityManagerService;
import com.multi.appspace.runtime.server.state.JobExtrasCodec;
import com.multi.appspace.runtime.server.state.LegacySnapshot;
import com.multi.appspace.runtime.server.state.StateStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Job scheduler of the runtime server for guest jobs, registered as "job". A guest's job is kept
 * in runtime_state.db's jobs tables under the guest's virtual uid, package and own job id, and
 * scheduled on the device under its virtual job id for the stub job service of the slot of the
 * guest's process, which runs it there. The device's pending job holds the constraints; the
 * guest sees it under its own id, service and extras.
 */
public class HJobSchedulerService extends IJobScheduler.Stub {
    private static final String TAG = "HJobSchedulerService";
    private static final String STUB_JOB = "com.multi.appspace.runtime.client.stub.StubJobService$C";
    private static final HJobSchedulerService INSTANCE = new HJobSchedulerService();

    private HJobSchedulerService() {
    }

    public static HJobSchedulerService get() {
        return INSTANCE;
    }

    /** Schedules a job of the calling guest process; a caller that is no guest process fails. */
    @Override
    public synchronized int schedule(int vuid, JobInfo job) {
        HActivityManagerService activityManager = HActivityManagerService.get();
        int slot = activityManager != null ? activityManager.getVpidByPid(Binder.getCallingPid()) : -1;
        if (slot < 0) {
            LogHelper.w(TAG, "schedule from no guest process: " + job.getService());
            return JobScheduler.RESULT_FAILURE;
        }
        LegacySnapshot.JobEntry entry = new LegacySnapshot.JobEntry();
        entry.userId = vuid;
        entry.packageName = job.getService().getPackageName();
        entry.jobId = job.getId();
        entry.serviceName = job.getService().getClassName();
        entry.extras.addAll(JobExtrasCodec.toNodes(job.getExtras()));
        store().saveJob(entry);
        Context context = SpaceRuntime.get().getContext();
        return scheduler().schedule(copy(job, entry.uid, new ComponentName(context, STUB_JOB + slot),
                job.getExtras()));
    }

    @Override
    public synchronized void cancel(int vuid, String packageName, int jobId) {
        for (LegacySnapshot.JobEntry entry : store().loadJobs()) {
            if (entry.userId == vuid && entry.packageName.equals(packageName) && entry.jobId == jobId) {
                store().removeJob(entry.uid);
                scheduler().cancel(entry.uid);
            }
        }
    }

    /** The guest's jobs that the device still has pending. */
    @Override
    public synchronized List<JobInfo> getAllPendingJobs(int vuid, String packageName) {
        List<JobInfo> jobs = new ArrayList<>();
        for (LegacySnapshot.JobEntry entry : store().loadJobs()) {
            if (entry.userId == vuid && entry.packageName.equals(packageName)) {
                JobInfo job = guestView(entry);
                if (job != null) {
                    jobs.add(job);
                }
            }
        }
        return jobs;
    }

    /** The job pending under a virtual job id, as its guest scheduled it; null if none. */
    @Override
    public synchronized JobInfo getJob(int virtualJobId) {
        for (LegacySnapshot.JobEntry entry : store().loadJobs()) {
            if (entry.uid == virtualJobId) {
                return guestView(entry);
            }
        }
        return null;
    }

    private JobInfo guestView(LegacySnapshot.JobEntry entry) {
        JobInfo pending = scheduler().getPendingJob(entry.uid);
        return pending == null ? null : copy(pending, entry.jobId,
                new ComponentName(entry.packageName, entry.serviceName),
                JobExtrasCodec.toPersistableBundle(entry.extras));
    }

    /** A copy of a job with the other id, service and extras. */
    private static JobInfo copy(JobInfo job, int id, ComponentName service, PersistableBundle extras) {
        Parcel parcel = Parcel.obtain();
        try {
            job.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            JobInfo copy = JobInfo.CREATOR.createFromParcel(parcel);
            ReflectHelper target = ReflectHelper.on(copy);
            target.setField("jobId", id);
            target.setField("service", service);
            target.setField("extras", extras);
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private static StateStore store() {
        return new StateStore(SpaceRuntime.get().getContext());
    }

    private static JobScheduler scheduler() {
        return SpaceRuntime.get().getContext().getSystemService(JobScheduler.class);
    }
}
