// Stand-in for com.firebase.jobdispatcher.JobService, written from the app's calls: an Android
// Service, started by FirebaseJobDispatcher, that runs one job at a time.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * onStartCommand calls onStartJob. The job ends, and the service stops, when onStartJob returns
 * false or jobFinished is called; a recurring job that ended so is started again once the service
 * is destroyed. If the service is stopped while a job runs, onDestroy calls onStopJob.
 */
public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_REPLACE_CURRENT = "com.firebase.jobdispatcher.REPLACE_CURRENT";
    static final String EXTRA_RECURRING = "com.firebase.jobdispatcher.RECURRING";
    static final String EXTRA_SCHEDULING = "com.firebase.jobdispatcher.SCHEDULING";

    private JobParameters runningJob;
    private Intent runningIntent;
    private Intent runAgain;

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
            runningIntent = intent;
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
     * Ends the job and stops the service; a recurring job runs again after the service is
     * destroyed, whatever needsReschedule says. Calls for a job that is no longer running are
     * ignored.
     */
    public void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (this) {
            if (job == null || job != runningJob) {
                return;
            }
            runningJob = null;
            if (runningIntent.getBooleanExtra(EXTRA_RECURRING, false)) {
                runAgain = runningIntent;
            }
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
        final Intent again = runAgain;
        if (again != null) {
            // Posted, so that the new run starts after the whole of this service's onDestroy.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FirebaseJobDispatcher.runAgain(getApplicationContext(), JobService.this.getClass(), again);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
