package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile with a 64 KB read buffer. The underlying pointer stays at the buffer start and
 * bufferPosition is the offset into it.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
    private int bufferSize = 64 * 1024;
    private int bufferPosition = 0;
    private byte buffer[] = new byte[bufferSize];
    private int bufferLength = 0;
    
    /**
     * The starting "0" is removed before each line is read, so it never appears in output.
     */
    private StringBuilder lineBuilder = new StringBuilder("0");

    public BufferedRandomAccessFile(File file, String s) throws FileNotFoundException {
        super(file, s);
    }

    @Override
    public int read() throws IOException {
        // An exhausted buffer is refilled from the logical position, and -1 from the refill means
        // end of file.
        if (bufferPosition >= bufferLength) {
            bufferLength = fillBuffer();
            if (bufferLength == -1) {
                return -1;
            }
        }
        bufferPosition++;
        // The mask returns 0 to 255, so byte 0xFF is not confused with -1 for end of file.
        return buffer[bufferPosition - 1] & 0xFF;
    }

    public String readBufferedLine() throws IOException {
        lineBuilder.delete(0, lineBuilder.length());
        boolean lastFound = false;
        int ch = -1;
        while (!lastFound) {
            ch = read();
            if (ch == -1 || ch == '\n') {
                lastFound = true;
                continue;
            }
            // A lone CR ends the line, and a following LF is taken with it. Otherwise the seek
            // steps back so the next byte is not lost.
            if (ch == '\r') {
                long pos = getFilePointer();
                if (read() != '\n') {
                    seek(pos);
                }
                lastFound = true;
                continue;
            }

            // Each byte becomes one char, so multi-byte encodings such as UTF-8 are split per
            // byte.
            lineBuilder.append((char) ch);
        }
        // Null only at end of file with nothing read; an empty line before EOF returns "".
        if ((ch == -1) && (lineBuilder.length() == 0)) {
            return null;
        }
        return lineBuilder.toString();
    }

    // get the real file pointer that includes buffer position
    @Override
    public long getFilePointer() throws IOException {
        // The logical position is the buffer start plus the offset into it.
        return super.getFilePointer() + bufferPosition;
    }

    // if it's within buffer length, we could seek it from buffer
    // otherwise we do a fill buffer, which would set position to specific position
    @Override
    public void seek(long pos) throws IOException {
        // it would just fill the buffer if the pos is not in buffer
        if (bufferLength == -1 || pos >= super.getFilePointer() + bufferLength || pos <= super.getFilePointer()) {
            bufferPosition = 0;
            super.seek(pos);
            bufferLength = fillBuffer();
        } else {
            // Inside the buffer only the offset moves. For example, a block starting at 1000 and a
            // seek to 1010 gives offset 10.
            Long subPos = pos - super.getFilePointer();
            if (subPos >= Integer.MAX_VALUE) {
                throw new IOException("something wrong w/ seek");
            }
            bufferPosition = subPos.intValue();
        }
    }

    // reads a block at the current position, then rewinds the file pointer to the block start
    private int fillBuffer() throws IOException {
        // The refill starts at the logical position. After the read the pointer goes back to the
        // block start, which keeps the invariant that the pointer marks the buffer start.
        long pos = super.getFilePointer() + bufferPosition;
        super.seek(pos);
        int sz = super.read(buffer);
        super.seek(pos);
        bufferPosition = 0;
        return sz;
    }
}
