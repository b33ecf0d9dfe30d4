/*
 * Wraps the platform ICU charset detector. detectCharset feeds it the stream and turns its ranked
 * matches into plain names. detectCharsetSafe calls detectCharset, logs any failure and returns an
 * empty array instead. Neither method closes the stream; the caller still owns it.
 */
package unnamed;

import android.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses the charset of a text stream with the platform's ICU detector. The names come best
 * match first.
 */
public class CharsetDetector {
    private static final String TAG = "CharsetDetector";

    /**
     * The charset names that fit the start of the stream, best first; empty when none fits.
     * The stream is read from its current position.
     */
    public String[] detectCharset(InputStream in) throws IOException {
        // The ICU detector marks the stream, reads a sample and resets it, so a stream without
        // mark support is wrapped first. The buffer reads ahead from the given stream.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        android.icu.text.CharsetDetector detector = new android.icu.text.CharsetDetector();
        detector.setText(in);
        CharsetMatch[] matches = detector.detectAll();
        if (matches == null) {
            return new String[0];
        }
        String[] names = new String[matches.length];
        for (int i = 0; i < matches.length; i++) {
            names[i] = matches[i].getName();
        }
        return names;
    }

    /**
     * Like detectCharset, but a read error gives an empty list instead of an exception.
     */
    public String[] detectCharsetSafe(InputStream in) {
        try {
            return detectCharset(in);
        } catch (IOException | RuntimeException e) {
            // A null stream fails at markSupported with a NullPointerException, lands here and
            // gives an empty array.
            LogUtil.logException(TAG, e);
            return new String[0];
        }
    }
}
