// Stand-in for com.firebase.jobdispatcher.JobService, written from the app's calls: an Android
// Service, started by FirebaseJobDispatcher, that runs one job at a time.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * onStartCommand calls onStartJob. The job ends, and the service stops, when onStartJob returns
 * false or jobFinished is called. If the service is stopped while a job runs, onDestroy calls
 * onStopJob.
 */
public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_REPLACE_CURRENT = "com.firebase.jobdispatcher.REPLACE_CURRENT";

    private JobParameters runningJob;

    public abstract boolean onStartJob(JobParameters job);

    /**
     * The return value (reschedule or not) is not acted on by the stand-in.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG));
        JobParameters replaced;
        synchronized (this) {
            replaced = runningJob;
            if (replaced != null && !intent.getBooleanExtra(EXTRA_REPLACE_CURRENT, false)) {
                return START_NOT_STICKY;
            }
            runningJob = job;
        }
        if (replaced != null) {
            onStopJob(replaced);
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends the job and stops the service. Calls for a job that is no longer running are ignored.
     * needsReschedule is not acted on.
     */
    public void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (this) {
            if (job == null || job != runningJob) {
                return;
            }
            runningJob = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JobParameters stopped;
        synchronized (this) {
            stopped = runningJob;
            runningJob = null;
        }
        if (stopped != null) {
            onStopJob(stopped);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
