/*
 * Source.Factory that ignores its LocalDataSource argument and returns the one Source given at
 * construction on every call.
 */
package db;

import cb.LocalDataSource;
import cb.Source;

public final class FixedSourceFactory implements Source.Factory {
  public final Source source;

  public FixedSourceFactory(Source source) {
    this.source = source;
  }

  @Override public Source provide(LocalDataSource localDataSource) {
    return source;
  }
}
