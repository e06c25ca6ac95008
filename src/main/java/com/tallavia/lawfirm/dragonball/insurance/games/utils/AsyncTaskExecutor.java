package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.os.AsyncTask;

public class AsyncTaskExecutor {
    /**
     * Runs the task on AsyncTask's thread pool rather than its serial executor, so that the app's
     * tasks (the config fetch, the extraction poll) never wait for each other.
     */
    @SafeVarargs
    public static <Params, Progress, Result> void executeConcurrently(AsyncTask<Params, Progress, Result> task, Params... params) {
        // executeOnExecutor may be called only once per task; a second call on the same task
        // throws.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
