/*
 * Runs file deletions off the caller's thread and reports each result on the main looper, so
 * AudioCacheMap can delete evicted files without blocking.
 */
package com.zaldaria;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleteTask {
    public interface DeleteResultCallback {
        void onDeleteResult(boolean deleted);
    }

    /**
     * One thread is shared by every task, so deletions run one at a time in the order requested.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        // The handler is bound to the main looper, not the caller's, so execute may be called from
        // any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // delete returns false when the file is absent or cannot be removed; no exception
                // reaches the callback.
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleteResult(deleted);
                    }
                });
            }
        });
    }
}
