package thread;

import java.util.concurrent.ThreadFactory;

//Creates threads with a fixed name and daemon flag.
public final class DaemonThreadFactory implements ThreadFactory {

    public final String name;
    public final boolean daemon;

    public DaemonThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable r) {
        //Creates a new thread with the specified name and runnable
        //Sets the thread's daemon status based on the constructor argument
        Thread thread = new Thread(r, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
