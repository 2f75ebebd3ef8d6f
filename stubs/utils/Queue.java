// Replacement for the maker's utils.Queue, which can't be had: a first-in first-out queue that
// answers null when empty.
package utils;

import java.util.LinkedList;

public class Queue {

    protected final LinkedList<Object> items = new LinkedList<Object>();

    public synchronized void enqueue(Object item) {
        items.addLast(item);
        notifyAll();
    }

    public synchronized Object dequeue() {
        return items.isEmpty() ? null : items.removeFirst();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized String toString() {
        return items.toString();
    }
}
