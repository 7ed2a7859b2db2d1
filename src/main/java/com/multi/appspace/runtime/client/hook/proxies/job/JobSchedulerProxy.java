package com.multi.appspace.runtime.client.hook.proxies.job;

import android.app.job.IJobScheduler;
import android.app.job.JobInfo;

import com.multi.appspace.runtime.client.hook.base.RouteMethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;
import com.multi.appspace.runtime.client.ipc.JobSchedulerClient;

import app.hook.JobSchedulerHooks;

/**
 * Hooks the "jobscheduler" service with the contracts of JobSchedulerHooks. The guest's jobs are
 * the space's: schedule, cancel and the pending job go to the space's job service
 * (JobSchedulerClient), which schedules them on the device for the stub of this process's slot;
 * enqueue goes out with the host's package.
 */
public class JobSchedulerProxy extends ServiceHook {

    public JobSchedulerProxy() {
        super(IJobScheduler.Stub.class, "jobscheduler");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        JobSchedulerClient jobs = JobSchedulerClient.getInstance();
        addContractWithHandler(JobSchedulerHooks.scheduleHook, registerHandler(new RouteMethodHook("schedule",
                args -> jobs.schedule((JobInfo) args[1]))));
        addContractWithHandler(JobSchedulerHooks.cancelHook, registerHandler(new RouteMethodHook("cancel", args -> {
            jobs.cancel((Integer) args[1]);
            return null;
        })));
        addContractWithHandler(JobSchedulerHooks.getPendingJobHook, registerHandler(new RouteMethodHook("getPendingJob",
                args -> pendingJob(jobs, (Integer) args[1]))));
        SimpleMethodHook.bindContracts(this, JobSchedulerHooks.enqueueHook);
    }

    private static JobInfo pendingJob(JobSchedulerClient jobs, int jobId) {
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return job;
            }
        }
        return null;
    }
}
