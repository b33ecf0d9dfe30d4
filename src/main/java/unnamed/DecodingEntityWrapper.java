/*
 * Wraps an HTTP entity so its body is read through a decoding stream that subclasses supply via
 * decodeStream. getContent opens the wrapped content and decodes it, keeping the decoded stream
 * for streaming entities, and writeTo copies that stream out; the decoded length is reported as
 * unknown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

abstract class DecodingEntityWrapper extends HttpEntityWrapper {

    private InputStream decodedStream;

    public DecodingEntityWrapper(HttpEntity wrapped) {
        super(wrapped);
    }

    abstract InputStream decodeStream(InputStream encoded) throws IOException;

    private InputStream openDecodedStream() throws IOException {
        InputStream encoded = null;

        try {
            // If decoding fails, for instance while reading a stream header, the raw stream is
            // closed before the exception is rethrown.
            encoded = wrappedEntity.getContent();
            return decodeStream(encoded);
        } catch (IOException e) {
            CloseUtils.closeQuietly(encoded);
            throw e;
        }
    }

    @Override
    public InputStream getContent() throws IOException {
        // A non-streaming entity can be read again, so each call gets a fresh decoded stream; a
        // streaming one can be read only once, so the first decoded stream is kept and returned on
        // later calls.
        if (!wrappedEntity.isStreaming()) {
            return openDecodedStream();
        }
        if (decodedStream == null) {
            decodedStream = openDecodedStream();
        }
        return decodedStream;
    }

    @Override
    public long getContentLength() {
        // -1 marks the decoded length as unknown, since it differs from the wrapped entity's
        // length.
        return -1;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        if (outputStream == null)
            throw new IllegalArgumentException("Output stream may not be null");

        InputStream inputStream = null;
        try {
            inputStream = getContent();
            byte[] tmp = new byte[4096];
            int l;
            while ((l = inputStream.read(tmp)) != -1) {
                outputStream.write(tmp, 0, l);
            }
            outputStream.flush();
        } finally {
            CloseUtils.closeQuietly(inputStream);
        }
    }
}
