package network;

import android.content.Context;

import volley.CacheDispatcher;
import volley.NetworkDispatcher;
import volley.RequestQueue;

public class Volley {
  /**
   * Creates a request queue backed by a disk cache and starts its dispatchers.
   *
   * @param context A {@link Context} to use for creating the cache dir.
   * @param stack An {@link HttpStack} to use for the network, or null for default.
   * @return A started {@link RequestQueue} instance.
   */
  public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
    BasicNetwork network;
    // A null stack selects HurlStack as the default.
    if (stack == null) {
      network = new BasicNetwork(new HurlStack());
    } else {
      network = new BasicNetwork(stack);
    }

    RequestQueue queue = new RequestQueue(
            new DiskBasedCache(new CacheDirFactory(context.getApplicationContext())),
            network);

    // Any dispatchers the queue already has are told to quit and interrupted before replacements
    // start, so one set serves the queues.
    CacheDispatcher cd = queue.cacheDispatcher;
    if (cd != null) {
      cd.quit = true;
      cd.interrupt();
    }
    for (NetworkDispatcher nd: queue.dispatchers) {
      if (nd != null) {
        nd.quit = true;
        nd.interrupt();
      }
    }
    queue.cacheDispatcher = new CacheDispatcher(queue.cacheQueue, queue.networkQueue,
            queue.cache, queue.delivery);
    // The cache dispatcher starts before the network dispatchers.
    queue.cacheDispatcher.start();

    // Create network dispatchers (and corresponding threads) up to the pool size.
    for (int i = 0; i < queue.dispatchers.length; i++) {
      NetworkDispatcher networkDispatcher = new NetworkDispatcher(queue.networkQueue, queue.network,
              queue.cache, queue.delivery);
      // One thread per slot, so the array length sets the pool size.
      queue.dispatchers[i] = networkDispatcher;
      networkDispatcher.start();
    }
    return queue;
  }
}
