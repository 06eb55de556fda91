/*
 * Fixed-capacity last-in-first-out pool backed by an Object array. acquire pops the most recently
 * released object, or returns null when the pool is empty. release pushes an object back unless
 * that same instance is already pooled or the array is full.
 */
package app.util3;

import android.graphics.Bitmap;

public class BitmapPool {
  public final Object items;
  public int size;

  public BitmapPool(Bitmap items, int size) {
    this.items = items;
    this.size = size;
  }

  /**
   * Capacity must be positive. size starts at 0, so the pool begins empty.
   */
  public BitmapPool(int maxPoolSize) {
    if (maxPoolSize <= 0) {
      throw new IllegalArgumentException("The max pool size must be > 0");
    }
    this.items = new Object[maxPoolSize];
  }

  public Object acquire() {
    if (size > 0) {
      final int lastPooledIndex = size - 1;
      Object instance = ((Object[]) items)[lastPooledIndex];
      ((Object[]) items)[lastPooledIndex] = null;
      size--;
      return instance;
    }
    return null;
  }

  public boolean release(Object instance) {
    boolean isInPool = false;
    // Identity scan over the occupied slots only. Releasing the same instance twice throws instead
    // of storing it twice.
    for (int i = 0; i < size; i++) {
      if (((Object[]) items)[i] == instance) {
        isInPool = true;
        break;
      }
    }
    if (isInPool) {
      throw new IllegalStateException("Already in the pool!");
    } else {
      if (size < ((Object[]) items).length) {
        ((Object[]) items)[size] = instance;
        size++;
        return true;
      }
      // A full pool rejects the object and returns false.
      return false;
    }
  }
}
