package com.multi.appspace.runtime.server.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.example.guest.GuestJobService;
import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.core.InvocationStubManager;
import com.multi.appspace.runtime.client.hook.proxies.job.JobSchedulerProxy;
import com.multi.appspace.runtime.client.ipc.JobSchedulerClient;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HJobSchedulerServiceTest {

    /** The launched guest schedules its job; it is listed, runs in its process through the stub, and cancel removes it. */
    @Test
    public void guestJobIsScheduledListedRunAndCancelled() throws Exception {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", "launch").putExtra("pkg", "com.example.guest"));
        host.run(1000);
        List<JobInfo> jobs = JobSchedulerClient.getInstance().getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(7, jobs.get(0).getId());
        assertEquals("from the guest", jobs.get(0).getExtras().getString("note"));
        JobScheduler device = host.app.getSystemService(JobScheduler.class);
        assertTrue(device.getPendingJob(1).getService().getClassName().endsWith("StubJobService$C0"));

        host.runJob(1);
        assertEquals("Guest job ran: id=7 note=from the guest package=com.example.guest", GuestJobService.ran);

        // The guest's cancel, through its process's job-scheduler proxy.
        IJobScheduler proxy = (IJobScheduler) InvocationStubManager.getInstance()
                .getInvocationStub(JobSchedulerProxy.class).getProxyInterface();
        assertEquals(7, proxy.getPendingJob(null, 7).getId());
        proxy.cancel(null, 7);
        assertTrue(JobSchedulerClient.getInstance().getAllPendingJobs().isEmpty());
        assertNull(device.getPendingJob(1));
    }
}
