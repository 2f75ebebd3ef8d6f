// Replacement for the maker's utils.ProcessThread, which can't be had: a named worker whose thread
// calls process() in a loop between start() and stop().
package utils;

public abstract class ProcessThread {

    private final String threadName;
    private volatile Thread thread;

    public ProcessThread(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return threadName;
    }

    protected abstract void process();

    public void start() {
        final Thread worker = new Thread(threadName) {
            public void run() {
                while (thread == this) {
                    process();
                }
            }
        };
        thread = worker;
        worker.start();
    }

    /**
     * The loop ends after its current pass; a wait in it is interrupted.
     */
    public void stop() {
        Thread worker = thread;
        thread = null;
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
        }
    }
}
