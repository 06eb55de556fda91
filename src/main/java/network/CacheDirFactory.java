/*
 * Supplies the disk cache's directory, a subfolder named volley inside the app cache directory.
 */
package network;

import android.content.Context;

import java.io.File;

public class CacheDirFactory implements DiskBasedCache.DiskCacheFactory {
  public final Context context;
  public File cacheDir;

  public CacheDirFactory(Context c) {
    context = c;
    cacheDir = null;
  }

  @Override
  public File getCacheDirectory() {
    // Built on the first call and reused afterwards. This only forms the path and creates nothing
    // on disk.
    if (cacheDir == null) {
      cacheDir = new File(context.getCacheDir(), "volley");
    }
    return cacheDir;
  }
}
