/*
 * Named data that also hands callers a runner and a sync manager.
 */
package lorvemex;

import app.dataaccess.SynevelMelRunner;
import app.sync.SyncManager;

public interface Context2 extends Named {

  SynevelMelRunner getRunner();

  SyncManager getSyncManager();
}
