package com.example.guest;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/** The guest app's job service (guest.apk's manifest names it): it logs the job it runs. */
public class GuestJobService extends JobService {
    public static String ran;

    @Override
    public boolean onStartJob(JobParameters params) {
        ran = "Guest job ran: id=" + params.getJobId() + " note=" + params.getExtras().getString("note")
                + " package=" + getApplicationInfo().packageName;
        Log.i("GuestJobService", ran);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
