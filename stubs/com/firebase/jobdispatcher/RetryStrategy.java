// Stand-in for com.firebase.jobdispatcher.RetryStrategy, written from the app's calls.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();

    private RetryStrategy() {}
}
