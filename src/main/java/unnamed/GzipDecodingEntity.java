/*
 * Decodes a gzip-compressed HTTP body by wrapping the raw stream in GZIPInputStream, and reports
 * no content encoding so the body it yields is treated as plain.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GzipDecodingEntity extends DecodingEntityWrapper {

    public GzipDecodingEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    public Header getContentEncoding() {
        // Returning null drops the wrapped Content-Encoding header, since the content handed out
        // is already decompressed.
        return null;
    }

    @Override
    InputStream decodeStream(InputStream encoded) throws IOException {
        return new GZIPInputStream(encoded);
    }
}
