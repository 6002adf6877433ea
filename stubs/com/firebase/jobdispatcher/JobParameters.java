// Stand-in for com.firebase.jobdispatcher.JobParameters, written from the app's calls: identifies
// the job a JobService runs.
package com.firebase.jobdispatcher;

public final class JobParameters {

    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
