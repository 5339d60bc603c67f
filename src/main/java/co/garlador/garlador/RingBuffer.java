/*
 * Stores up to a fixed number of elements in an array, with head at the oldest element and tail at
 * the next free slot, both wrapping at the capacity, so tail always equals (head + size) %
 * capacity.
 */
package co.garlador.garlador;

import java.util.Iterator;

/**
 * Fixed-capacity ring buffer that overwrites the oldest element when full.
 *
 * @param <T> the type of the elements
 */
final class RingBuffer<T> implements Iterable<T> {

    final T[] elements;
    int size = 0;
    int head = 0;
    private int tail = 0;

    @SuppressWarnings("unchecked")
    RingBuffer(int capacity) {
        // Capacity must be positive: add and remove take indices modulo the array length.
        this.elements = (T[]) new Object[capacity];
    }

    boolean isEmpty() {
        return size == 0;
    }

    public int getSize() {
        return size;
    }

    public void add(T element) {
        elements[tail] = element;
        tail = (tail + 1) % elements.length;
        // Full case, capacity 3 holding a, b, c: adding d overwrites a at index 0 and moves head
        // to 1, so b becomes the oldest and size stays 3.
        if (size == elements.length) {
            head = (head + 1) % elements.length;
        }
        size = Math.min(size + 1, elements.length);
    }

    T remove() {
        if (isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        }
        T ret = elements[head];
        // Clears the slot so the buffer no longer references the removed element.
        elements[head] = null;
        size -= 1;
        head = (head + 1) % elements.length;
        return ret;
    }

    T[] toArray() {
        @SuppressWarnings("unchecked")
        T[] array = (T[]) new Object[size];
        int index = 0;
        for (T element : this) {
            array[index] = element;
            ++index;
        }
        return array;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        return new RingBufferIterator(this);
    }
}
