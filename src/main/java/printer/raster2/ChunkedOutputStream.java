/*
 * Groups bytes written to another stream into chunks of up to 4096 bytes. Small writes collect in
 * a shared buffer and go to the target when the buffer fills or flush() is called. Before each
 * chunk the same extra write call is made on the target.
 */
package printer.raster2;

import java.io.IOException;
import java.io.OutputStream;

class ChunkedOutputStream extends OutputStream {
    final JpegPrintDriver owner;
    final OutputStream target;
    final byte[] buffer = new byte[4096];
    int count = 0;

    ChunkedOutputStream(JpegPrintDriver owner, OutputStream target) {
        this.owner = owner;
        this.target = target;
    }

    /**
     * Passes the buffered bytes to the target and resets count, so the buffer always holds only
     * bytes not yet sent; an empty buffer sends nothing.
     */
    private void flushBuffer() throws IOException {
        if (this.count > 0) {
            target.write(new byte[] {});
            target.write(this.buffer, 0, this.count);
            this.count = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Data that does not fit in the space left is not split: the buffered bytes go first to
        // keep order, then the whole array goes straight to the target, even if it is small.
        if (this.count + length > this.buffer.length) {
            flushBuffer();
            target.write(new byte[] {});
            target.write(buffer, offset, length);
        } else {
            System.arraycopy(buffer, offset, this.buffer, this.count, length);
            this.count += length;
            if (this.count == this.buffer.length) {
                flushBuffer();
            }
        }
    }

    @Override
    public void write(int c) throws IOException {
        // No bounds check is needed because every path that fills the buffer flushes at once, so
        // count stays below 4096 between calls.
        this.buffer[this.count++] = (byte) c;
        if (this.count == this.buffer.length) {
            flushBuffer();
        }
    }
}
