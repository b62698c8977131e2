package io.github.lizhangqu.coreprogress;

/**
 * Stand-in for coreprogress's listener, which is not served here: the progress of a transfer,
 * reported on the main thread.
 */
public interface ProgressUIListener {
    void onUIProgressStart(long totalBytes);

    void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    void onUIProgressFinish();
}
