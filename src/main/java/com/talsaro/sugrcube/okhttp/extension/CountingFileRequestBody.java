/*
 * Supplies OkHttp with a file-backed request body; writeTo pulls segments from an Okio source
 * straight into the sink's buffer and flushes each one before the listener hears the running
 * count.
 */
package com.talsaro.sugrcube.okhttp.extension;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file as a request body and reports the bytes written so far after every chunk.
 */
public class CountingFileRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 8192;

    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // total is the file's length when writing starts; for a 20000-byte file read in full
        // segments, the listener gets 8192, 16384 and 20000.
        long total = contentLength();
        Source source = null;
        try {
            source = Okio.source(file);
            long num = 0;
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                num += read;
                // Flushing each segment makes the count follow bytes passed on by the sink rather
                // than bytes waiting in its buffer.
                sink.flush();
                if (listener != null) {
                    listener.transferred(num, total);
                }
            }
        } finally {
            // The source is closed even when reading or flushing throws.
            if (source != null) {
                source.close();
            }
        }
    }

    public interface ProgressListener {
        void transferred(long num, long total);
    }
}
