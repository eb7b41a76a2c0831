/*
 * Wraps an OkHttp response body so that every read of its bytes also reports the running total to
 * a listener. Type and length come straight from the wrapped body. The source is wrapped once, on
 * first use, and the same buffered source is returned each time, so the count never restarts.
 */
package com.elrevex.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** A response body that reports its download progress as it is read. */
public class ProgressResponseBody extends ResponseBody {
    public interface ProgressResponseListener {
        void onResponseProgress(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody body;
    private final ProgressResponseListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressResponseListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // The end of the stream returns -1, which must not be added: reads of 8192 and
                    // then -1 leave the total at 8192.
                    bytesRead += read == -1 ? 0 : read;
                    // Runs on the reading thread for every read, including the last one, where
                    // done is true. contentLength is -1 when the length is unknown.
                    listener.onResponseProgress(bytesRead, body.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
