/*
 * Walks the buffer by logical position, so elements stored across the end of the array still come
 * out in order.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a ring buffer from its oldest element to its newest.
 */
class RingBufferIterator<T> implements Iterator<T> {
    private final RingBuffer<T> buffer;
    private int index = 0;

    RingBufferIterator(RingBuffer<T> buffer) {
        this.buffer = buffer;
    }

    @Override
    public boolean hasNext() {
        return index < buffer.size;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Position i maps to slot (head + i) mod length: with 4 slots, head 3 and size 2, the
        // reads hit slot 3, then slot 0.
        T element = buffer.elements[(buffer.head + index) % buffer.elements.length];
        index++;
        return element;
    }
}
