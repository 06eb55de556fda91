/*
 * Immutable, non-empty list that views a window of a shared Object array, where list element i is
 * array[offset + i] for i from 0 to size - 1. Every read method turns a list index into an array
 * index by adding offset. That lets subList return a new instance over the same array with a
 * shifted offset and smaller size instead of copying. Elements are assumed non-null, since lookups
 * call equals and hashCode on them directly.
 */
package com.google.common.collect;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

@GwtCompatible(serializable = true)
@SuppressWarnings("serial")
class RegularImmutableList<E> extends ImmutableList<E> {
  private final transient int offset;
  /**
   * Number of elements in the window; isEmpty and toString rely on it being at least 1.
   */
  private final transient int size;
  private final transient Object[] array;

  public RegularImmutableList(Object[] array) {
    this(array, 0, array.length);
  }

  public RegularImmutableList(Object[] array, int offset, int size) {
    this.offset = offset;
    this.size = size;
    this.array = array;
  }

  public Object[] array() {
    return array;
  }

  @Override public boolean isEmpty() {
    return false;
  }

  @Override public boolean contains(Object target) {
    return indexOf(target) != -1;
  }

  @SuppressWarnings("unchecked")
  @Override public UnmodifiableIterator<E> iterator() {
    return (UnmodifiableIterator<E>) Iterators.forArray(array, offset, size);
  }

  @Override public Object[] toArray() {
    Object[] newArray = new Object[size()];
    Platform.unsafeArrayCopy(array, offset, newArray, 0, size());
    return newArray;
  }

  @Override public <T> T[] toArray(T[] other) {
    // Follows the List contract: a too-small array is replaced by a new one of the same component
    // type, and a larger one gets null right after the last element, e.g. size 3 into length 5
    // sets other[3] to null.
    if (other.length < size) {
      other = ObjectArrays.newArray(other, size);
    } else if (other.length > size) {
      other[size] = null;
    }
    Platform.unsafeArrayCopy(array, offset, other, 0, size);
    return other;
  }

  @SuppressWarnings("unchecked")
  @Override public E get(int index) {
    // Checks against size, not array length, so an index past the window throws even when the
    // array has more slots.
    Preconditions.checkElementIndex(index, size);
    return (E) array[index + offset];
  }

  @Override public int indexOf(Object target) {
    // A null target is never found because elements are non-null; a match is mapped back with i -
    // offset, e.g. offset 4 and a match at array[6] returns 2.
    if (target != null) {
      for (int i = offset; i < offset + size; i++) {
        if (array[i].equals(target)) {
          return i - offset;
        }
      }
    }
    return -1;
  }

  @Override public int lastIndexOf(Object target) {
    if (target != null) {
      for (int i = offset + size - 1; i >= offset; i--) {
        if (array[i].equals(target)) {
          return i - offset;
        }
      }
    }
    return -1;
  }

  @Override public ListIterator<E> listIterator() {
    return listIterator(0);
  }

  @SuppressWarnings("unchecked")
  @Override public ListIterator<E> listIterator(final int start) {
    Preconditions.checkPositionIndex(start, size);
    return new ListIterator<E>() {
      // Cursor in list coordinates, from 0 to size; get adds offset.
      int index = start;

      @Override public boolean hasNext() {
        return index < size;
      }

      @Override public boolean hasPrevious() {
        return index > 0;
      }

      @Override public int nextIndex() {
        return index;
      }

      @Override public int previousIndex() {
        return index - 1;
      }

      @Override public E next() {
        try {
          // get does the bounds check, its IndexOutOfBoundsException becomes the
          // NoSuchElementException iterators must throw, and index moves only after a successful
          // read.
          Object result = get(index);
          index++;
          return (E) result;
        } catch (IndexOutOfBoundsException e) {
          throw new NoSuchElementException();
        }
      }

      @Override public E previous() {
        try {
          Object result = get(index - 1);
          index--;
          return (E) result;
        } catch (IndexOutOfBoundsException e) {
          throw new NoSuchElementException();
        }
      }

      @Override public void set(E element) {
        throw new UnsupportedOperationException();
      }

      @Override public void add(E element) {
        throw new UnsupportedOperationException();
      }

      @Override public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override public ImmutableList<E> subList(int fromIndex, int toIndex) {
    // An empty range yields the shared empty list, which keeps every instance of this class
    // non-empty; otherwise the view shares the array, e.g. offset 2 with subList(1, 4) gives
    // offset 3 and size 3.
    Preconditions.checkPositionIndexes(fromIndex, toIndex, size);
    return (fromIndex == toIndex) ? ImmutableList.<E>of()
        : new RegularImmutableList<E>(array, offset + fromIndex, toIndex - fromIndex);
  }

  @Override public int size() {
    return size;
  }

  @Override public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof List)) {
      return false;
    }
    List<?> that = (List<?>) obj;
    if (this.size() != that.size()) {
      return false;
    }
    int index = offset;
    // Fast path for another view: compares the two backing arrays slot by slot without creating an
    // iterator.
    if (obj instanceof RegularImmutableList) {
      RegularImmutableList<?> other = (RegularImmutableList<?>) obj;
      int otherIndex = other.offset;
      while (otherIndex < other.offset + other.size) {
        if (!array[index++].equals(other.array[otherIndex++])) {
          return false;
        }
      }
    } else {
      for (Object element : that) {
        if (!array[index++].equals(element)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override public int hashCode() {
    // Same formula as List.hashCode, so equal lists of any implementation hash alike, e.g. a
    // single element e gives 31 + e.hashCode().
    int hashCode = 1;
    for (int i = offset; i < offset + size; i++) {
      hashCode = 31 * hashCode + array[i].hashCode();
    }
    return hashCode;
  }

  @Override public String toString() {
    // Presizes for about 16 characters per element; array[offset] is appended unconditionally
    // because size is at least 1.
    StringBuilder sb = new StringBuilder(size() * 16);
    sb.append('[').append(array[offset]);
    for (int i = offset + 1; i < offset + size; i++) {
      sb.append(", ").append(array[i]);
    }
    return sb.append(']').toString();
  }

  public int offset() {
    return offset;
  }
}
