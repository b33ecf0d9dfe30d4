/*
 * A fixed-capacity FIFO ring over an Object array. push writes at head and, when the ring is full,
 * first evicts and returns the oldest item. pop reads at tail and clears that slot. One spare slot
 * separates full from empty, so head equals tail only when the ring is empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class CircularBuffer<T> {
    int head = 0;
    int tail = 0;
    Object[] buffer = null;
    int capacity = 0;

    private CircularBuffer() {}

    public CircularBuffer(int size) {
        if (size < 1) {
            throw new Error("can't construct a circlearray less than 1 elements");
        }
        //额外多申请一个存储空间，用于区分满和空
        buffer = new Object[size + 1];
        // Example: new CircularBuffer(3) gives capacity 4, which holds at most three items.
        capacity = size + 1;
        head = tail = 0;
    }



    public List<T> toList() {
        if (buffer == null || buffer.length == 0) {
            return null;
        }
        int count = size();
        List<T> ret = new ArrayList<T>(count);
        for(int i=0; i<count; i++) {
            ret.add((T)buffer[(tail + i) % capacity]);
        }
        return ret;
    }

    public int size() {
        if (head >= tail) {
            return head - tail;
        } else {
            // Wrapped case: with capacity 4, head 1 and tail 3, the count is 1 - 3 + 4 = 2 items.
            return head - tail + capacity;
        }
    }

    public boolean isFull() {
        return ((head + 1) % capacity) == tail;
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public T push(T item) {
        T ret = null;
        if (isFull()) {
            ret = pop();
        }
        advanceHead();
        // The item lands in the slot head held before advancing. With capacity 4 and head 3, head
        // becomes 0 and previousHeadIndex yields 3.
        buffer[previousHeadIndex()] = item;
        return ret;
    }

    public T pop() {
        if (isEmpty()) {
            return null;
        }
        T ret = (T)(buffer[tail]);
        buffer[tail] = null;
        advanceTail();
        return ret;
    }

    private void advanceHead() {
        head = (head + 1) % capacity;
    }

    private void advanceTail() {
        tail = (tail + 1) % capacity;
    }

    private int previousHeadIndex() {
        return head == 0 ? (capacity - 1) : (head - 1);
    }
}
