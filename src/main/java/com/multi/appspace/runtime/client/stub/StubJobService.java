package com.multi.appspace.runtime.client.stub;

import android.app.ActivityThread;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.ipc.JobSchedulerClient;
import com.multi.appspace.runtime.helper.utils.ReflectHelper;

/**
 * The stub job service of a guest process slot: Android runs a guest's job here, in the slot's
 * process ":pN" that the job was scheduled from, under its virtual job id. It binds the guest app
 * in the process, creates the guest's job service and hands it the job under the guest's own id
 * and extras. Starts, results and blocked jobs go to {@link StubJobMonitorStore}. The run ends
 * when the guest's onStartJob returns: a guest's jobFinished would name its own job id to the
 * device, so no work is kept running after it.
 */
public abstract class StubJobService extends JobService {
    private static int starts;

    @Override
    public boolean onStartJob(JobParameters params) {
        int virtualJobId = params.getJobId();
        JobInfo job = JobSchedulerClient.getInstance().getJob(virtualJobId);
        if (job == null) {
            StubJobMonitorStore.recordJobBlocked(this, null, -1, null, "unknown virtual job " + virtualJobId);
            return false;
        }
        String packageName = job.getService().getPackageName();
        String serviceName = job.getService().getClassName();
        StubJobMonitorStore.recordJobStart(this, virtualJobId, packageName, job.getId(), serviceName, ++starts);
        HClientImpl client = HClientImpl.get();
        client.bindApplication(packageName, null);
        if (!packageName.equals(client.getCurrentPackage())) {
            StubJobMonitorStore.recordJobBlocked(this, packageName, job.getId(), serviceName,
                    "process runs " + client.getCurrentPackage());
            return false;
        }
        long start = SystemClock.uptimeMillis();
        JobService service;
        try {
            service = (JobService) client.getClassLoader(client.getCurrentApplicationInfo())
                    .loadClass(serviceName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            StubJobMonitorStore.recordJobResult(this, virtualJobId, packageName, job.getId(), serviceName,
                    false, SystemClock.uptimeMillis() - start);
            return false;
        }
        Application application = client.getCurrentApplication();
        service.attach(application, ActivityThread.currentActivityThread(), serviceName, new Binder(),
                application, null);
        service.onCreate();
        StubJobMonitorStore.recordJobResult(this, virtualJobId, packageName, job.getId(), serviceName,
                true, SystemClock.uptimeMillis() - start);
        service.onStartJob(guestParameters(params, job));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /** The device's parameters under the guest's job id and extras. */
    private static JobParameters guestParameters(JobParameters params, JobInfo job) {
        Parcel parcel = Parcel.obtain();
        try {
            params.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            JobParameters guest = JobParameters.CREATOR.createFromParcel(parcel);
            ReflectHelper.on(guest).setField("jobId", job.getId());
            ReflectHelper.on(guest).setField("extras", job.getExtras());
            return guest;
        } finally {
            parcel.recycle();
        }
    }

    public static class C0 extends StubJobService {
    }

    public static class C1 extends StubJobService {
    }

    public static class C2 extends StubJobService {
    }

    public static class C3 extends StubJobService {
    }

    public static class C4 extends StubJobService {
    }

    public static class C5 extends StubJobService {
    }

    public static class C6 extends StubJobService {
    }

    public static class C7 extends StubJobService {
    }

    public static class C8 extends StubJobService {
    }

    public static class C9 extends StubJobService {
    }

    public static class C10 extends StubJobService {
    }

    public static class C11 extends StubJobService {
    }

    public static class C12 extends StubJobService {
    }

    public static class C13 extends StubJobService {
    }

    public static class C14 extends StubJobService {
    }

    public static class C15 extends StubJobService {
    }

    public static class C16 extends StubJobService {
    }

    public static class C17 extends StubJobService {
    }

    public static class C18 extends StubJobService {
    }

    public static class C19 extends StubJobService {
    }

    public static class C20 extends StubJobService {
    }

    public static class C21 extends StubJobService {
    }

    public static class C22 extends StubJobService {
    }

    public static class C23 extends StubJobService {
    }

    public static class C24 extends StubJobService {
    }

    public static class C25 extends StubJobService {
    }

    public static class C26 extends StubJobService {
    }

    public static class C27 extends StubJobService {
    }

    public static class C28 extends StubJobService {
    }

    public static class C29 extends StubJobService {
    }

    public static class C30 extends StubJobService {
    }

    public static class C31 extends StubJobService {
    }

    public static class C32 extends StubJobService {
    }

    public static class C33 extends StubJobService {
    }

    public static class C34 extends StubJobService {
    }

    public static class C35 extends StubJobService {
    }

    public static class C36 extends StubJobService {
    }

    public static class C37 extends StubJobService {
    }

    public static class C38 extends StubJobService {
    }

    public static class C39 extends StubJobService {
    }

    public static class C40 extends StubJobService {
    }

    public static class C41 extends StubJobService {
    }

    public static class C42 extends StubJobService {
    }

    public static class C43 extends StubJobService {
    }

    public static class C44 extends StubJobService {
    }

    public static class C45 extends StubJobService {
    }

    public static class C46 extends StubJobService {
    }

    public static class C47 extends StubJobService {
    }

    public static class C48 extends StubJobService {
    }

    public static class C49 extends StubJobService {
    }
}
