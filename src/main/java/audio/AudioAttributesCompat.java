/*
 * Wraps a platform AudioAttributes object with a legacy stream type, comparing, hashing and
 * printing instances by the wrapped attributes alone.
 */
package audio;

import android.annotation.TargetApi;
import android.media.AudioAttributes;

@TargetApi(21)
public class AudioAttributesCompat implements AudioAttributesApi {

  public AudioAttributes attributes;
  /**
   * Starts at minus one; equals, hashCode and toString ignore this field.
   */
  public int legacyStreamType = -1;

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioAttributesCompat)) {
      return false;
    }

    AudioAttributesCompat that = (AudioAttributesCompat) o;
    return attributes.equals(that.attributes);
  }

  @Override
  public int hashCode() {
    return (attributes).hashCode();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AudioAttributesCompat: audioattributes=");
    sb.append(attributes);
    return sb.toString();
  }
}
