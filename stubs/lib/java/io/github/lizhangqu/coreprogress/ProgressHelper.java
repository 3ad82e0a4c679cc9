// Stand-in for the unserved CoreProgress library: wraps an okhttp3 RequestBody, counting the bytes written and posting progress to the main looper.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Each write through the wrapping sink adds to a running byte count and posts the count, total,
 * fraction (1 when the length is unknown or zero) and average bytes per second to the main thread.
 */
public class ProgressHelper {

    public static RequestBody withProgress(RequestBody requestBody, ProgressUIListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                final long start = SystemClock.elapsedRealtime();
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final long done = written;
                        final float percent = total > 0 ? (float) done / total : 1f;
                        final float speed = done * 1000f / Math.max(1, SystemClock.elapsedRealtime() - start);
                        mainHandler.post(() -> listener.onUIProgressChanged(done, total, percent, speed));
                    }
                });
                requestBody.writeTo(countingSink);
                countingSink.flush();
            }
        };
    }
}
