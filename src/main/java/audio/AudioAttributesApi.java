/*
 * Marker type for audio attribute holders that are also parcelable items.
 */
package audio;

import parcel.ParcelableItem;

public interface AudioAttributesApi extends ParcelableItem {
  
}
