/*
 * Callback interface for the end of a cache upload, reached on every outcome.
 */
package com.cm.base.infoc;

/**
 * Told once when a cache upload (or a whole chain of them) has ended, whatever its outcome.
 */
public interface BulkUploadCallback {
    void onComplete();
}
