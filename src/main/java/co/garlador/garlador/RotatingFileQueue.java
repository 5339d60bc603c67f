/*
 * Stores frames in a ring of numbered files in one directory, overwriting the oldest slot once the
 * capacity is reached, and lists the stored files oldest first.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RotatingFileQueue extends FrameFileStorage {

    int capacity;
    int writeCount;

    public RotatingFileQueue(File directory, int capacity) {
        super(directory);
        this.capacity = capacity;
        writeCount = 0;
    }

    /**
     * This creates a queue with the capacity of a default recording's max frames.
     */
    public static RotatingFileQueue create(File directory) {
        return new RotatingFileQueue(directory, new ImmutableRecordingConfig().getMaxFrames());
    }

    @Override
    public void write(FrameSink sink, int index) {
        // The caller's index is ignored and the running write count picks the slot, so the
        // capacity must be positive or the modulo throws ArithmeticException.
        super.write(sink, writeCount++ % capacity);
    }

    @Override
    List<File> files() {
        List<File> output = new ArrayList<File>();
        // Before the ring wraps, slots 0 to writeCount-1 are already in write order.
        if (writeCount <= capacity) {
            for (int idx = 0; idx < writeCount; idx += 1) {
                output.add(fileAt(idx % capacity));
            }
        } else {
            // Once wrapped, the oldest slot is next in line. For example, with capacity 3 and 5
            // writes, slots fill as 0,1,2,0,1, so listing starts at 5 % 3 = 2 and gives 2,0,1.
            int idx = writeCount % capacity;
            int untilFull = capacity;
            while (untilFull > 0) {
                output.add(fileAt(idx));
                idx = (idx + 1) % capacity;
                untilFull -= 1;
            }
        }
        return output;
    }

    /**
     * Slot files are named by their decimal index.
     */
    private File fileAt(int idx) {
        return new File(directory, Integer.toString(idx));
    }
}
