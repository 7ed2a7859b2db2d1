package com.example.guest;

import android.app.Activity;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.TextView;

import com.multi.appspace.runtime.client.ipc.JobSchedulerClient;

/**
 * The guest app's launcher activity (guest.apk's manifest names it): it shows a text and
 * schedules its job 7. The job-scheduler proxy routes a guest's IJobScheduler calls to the space's
 * job client, but Robolectric's JobScheduler never reaches the binder, so the guest calls the
 * client itself.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from the guest app");
        setContentView(text);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("note", "from the guest");
        JobSchedulerClient jobs = JobSchedulerClient.getInstance();
        jobs.schedule(new JobInfo.Builder(7, new ComponentName("com.example.guest", GuestJobService.class.getName()))
                .setMinimumLatency(60000).setExtras(extras).build());
        Log.i("MainActivity", "Guest jobs pending: " + jobs.getAllPendingJobs().size());
        GuestReceiver.ping(this);
        GuestProvider.readRow(this);
        GuestService.startAndBind(this);
    }
}
