package com.multi.appspace.runtime.client.ipc;

import android.app.job.JobInfo;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.server.IJobScheduler;

import java.util.List;

/**
 * Client of the "job" service: the guest bound in this process schedules, lists and cancels its
 * jobs (the calls the job-scheduler proxy makes for the guest's JobScheduler), and the stub job
 * service reads the job it runs.
 */
public final class JobSchedulerClient {
    private static final JobSchedulerClient INSTANCE = new JobSchedulerClient();

    private JobSchedulerClient() {
    }

    public static JobSchedulerClient getInstance() {
        return INSTANCE;
    }

    private static IJobScheduler getService() {
        return IJobScheduler.Stub.asInterface(ServiceFetcher.get("job"));
    }

    public int schedule(JobInfo job) {
        try {
            return getService().schedule(HClientImpl.get().getVUid(), job);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public void cancel(int jobId) {
        try {
            getService().cancel(HClientImpl.get().getVUid(), HClientImpl.get().getCurrentPackage(), jobId);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public List<JobInfo> getAllPendingJobs() {
        try {
            return getService().getAllPendingJobs(HClientImpl.get().getVUid(),
                    HClientImpl.get().getCurrentPackage());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** The job the device runs under this virtual job id, as its guest scheduled it; null if none. */
    public JobInfo getJob(int virtualJobId) {
        try {
            return getService().getJob(virtualJobId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }
}
