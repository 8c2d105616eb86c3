/*
 * Wraps a stream so that skip(n) loops until n bytes are passed or the stream ends, and returns
 * the count actually skipped.
 */
package tv.dyndns.piet5211.rempotatoclient.playlist;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkippingInputStream extends FilterInputStream {
    public SkippingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long count = in.skip(n-skipped);
            // A zero skip need not mean end of stream, so one byte is read to find out.
            if (count == 0) {
                if (read() < 0)  // EOF
                    break;
                count=1;   // read() consumed one byte
            }
            skipped += count;
        }
        return skipped;
    }
}
