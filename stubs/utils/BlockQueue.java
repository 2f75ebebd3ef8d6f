// Replacement for the maker's utils.BlockQueue, which can't be had: a Queue whose dequeue waits a
// short time for an item.
package utils;

public class BlockQueue extends Queue {

    private static final long WAIT_MS = 500;

    /**
     * Returns null when no item came within the wait, or when the wait is interrupted.
     */
    public synchronized Object dequeue() {
        if (items.isEmpty()) {
            try {
                wait(WAIT_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return super.dequeue();
    }
}
