// Stand-in for the job scheduler client (com.firebase.jobdispatcher.FirebaseJobDispatcher),
// written from the app's calls: a job runs at once, by starting its JobService, and a recurring job
// runs again each time a run ends.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The trigger, lifetime and retry strategy of a job are kept but not acted on: a scheduled job
 * starts now. A job built with setRecurring(true) runs again, at once, when a run ends through
 * jobFinished or onStartJob returning false, as a new run of its JobService that starts once the
 * ended service is destroyed. A job stopped by cancelAll, or replaced by a newer one, is not run
 * again.
 */
public class FirebaseJobDispatcher {

    private static final String TAG = "FirebaseJobDispatcher";

    /**
     * Services of jobs scheduled by any dispatcher of this process, for cancelAll, each with the
     * number of its current scheduling: only the current job of a service runs again.
     */
    private static final Map<Class<? extends JobService>, Integer> scheduledServices = new LinkedHashMap<>();
    private static int schedulings;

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
     * otherwise, so it does not become the service's current job either.
     */
    public void mustSchedule(Job job) {
        Integer scheduling;
        synchronized (scheduledServices) {
            scheduling = scheduledServices.get(job.service);
            if (scheduling == null || job.replaceCurrent) {
                scheduling = ++schedulings;
                scheduledServices.put(job.service, scheduling);
            }
        }
        Intent intent = new Intent(context, job.service);
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        intent.putExtra(JobService.EXTRA_REPLACE_CURRENT, job.replaceCurrent);
        intent.putExtra(JobService.EXTRA_RECURRING, job.recurring);
        intent.putExtra(JobService.EXTRA_SCHEDULING, scheduling);
        start(context, intent);
    }

    /**
     * Starts the job of this start intent again, unless it was cancelled or replaced since.
     */
    static void runAgain(Context context, Class<? extends JobService> service, Intent intent) {
        synchronized (scheduledServices) {
            Integer scheduling = scheduledServices.get(service);
            if (scheduling == null || scheduling != intent.getIntExtra(JobService.EXTRA_SCHEDULING, 0)) {
                return;
            }
        }
        start(context, new Intent(intent));
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Could not start job " + intent.getStringExtra(JobService.EXTRA_TAG) + ": " + e.getMessage());
        }
    }

    /**
     * Stops the service of every job scheduled in this process, which stops the job it runs.
     */
    public void cancelAll() {
        synchronized (scheduledServices) {
            for (Class<? extends JobService> service : scheduledServices.keySet()) {
                context.stopService(new Intent(context, service));
            }
            scheduledServices.clear();
        }
    }
}
