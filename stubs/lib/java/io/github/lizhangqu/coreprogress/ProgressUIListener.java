// Stand-in for the unserved CoreProgress library: receives upload progress on the main thread.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {

    /** percent is a fraction from 0 to 1; speed is in bytes per second. */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
