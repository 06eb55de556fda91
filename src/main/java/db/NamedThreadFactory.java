/*
 * ThreadFactory that gives each new thread the same fixed name and the daemon flag chosen at
 * construction; daemon threads do not keep the JVM running.
 */
package db;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
  public final String threadName;
  public final boolean daemon;

  public NamedThreadFactory(String name, boolean daemon) {
    this.threadName = name;
    this.daemon = daemon;
  }

  @Override public final Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, threadName);
    thread.setDaemon(daemon);
    return thread;
  }
}
