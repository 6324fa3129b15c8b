/*
 * Job service that uploads the report cache and ends the job when the upload chain calls back.
 */
package com.cm.base.infoc.base;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.cm.base.infoc.BulkUploadCallback;

/**
 * The scheduled job (id 345): uploads the report cache and finishes when the upload chain ends.
 */
public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        InfocClient.getInstance().reportCacheData(new BulkUploadCallback() {
            @Override
            public void onComplete() {
                jobFinished(params, false);
            }
        });
        // True keeps the job running after this returns, until jobFinished, because the upload
        // completes asynchronously.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
