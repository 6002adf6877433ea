// Stand-in for the job scheduler client (com.firebase.jobdispatcher.FirebaseJobDispatcher),
// written from the app's calls: a job runs at once, by starting its JobService.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The trigger, lifetime, retry strategy and recurrence of a job are kept but not acted on: a
 * scheduled job starts now and is not run again after it finishes.
 */
public class FirebaseJobDispatcher {

    private static final String TAG = "FirebaseJobDispatcher";

    /**
     * Services of jobs scheduled by any dispatcher of this process, for cancelAll.
     */
    private static final Set<Class<? extends JobService>> scheduledServices = new LinkedHashSet<>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context.getApplicationContext() != null
                ? driver.context.getApplicationContext() : driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Starts the job's service with the job's tag. If that service runs a job already, the running
     * job is stopped first when the new one replaces current jobs, and the new one is dropped
     * otherwise.
     */
    public void mustSchedule(Job job) {
        synchronized (scheduledServices) {
            scheduledServices.add(job.service);
        }
        Intent intent = new Intent(context, job.service);
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        intent.putExtra(JobService.EXTRA_REPLACE_CURRENT, job.replaceCurrent);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Could not start job " + job.tag + ": " + e.getMessage());
        }
    }

    /**
     * Stops the service of every job scheduled in this process, which stops the job it runs.
     */
    public void cancelAll() {
        synchronized (scheduledServices) {
            for (Class<? extends JobService> service : scheduledServices) {
                context.stopService(new Intent(context, service));
            }
            scheduledServices.clear();
        }
    }
}
