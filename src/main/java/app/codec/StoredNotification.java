/*
 * Builds an ExtendedSynevel by storing each constructor argument in an inherited field; parameter
 * and field names differ, so the assignments below define the mapping.
 */
package app.codec;

import app.masterdata.ExtendedSynevel;

/**
 * Implementing a stored notification
 */
public class StoredNotification extends ExtendedSynevel {

	public StoredNotification(int alarmId, byte priority,
							  boolean value, boolean gpsEnabled, boolean nfcActionType,
							  boolean alarmType, byte[] notification) {
		this.muid = alarmId;
		this.tier = priority;
		this.locked = value;
		this.pinned = gpsEnabled;
		this.archived = nfcActionType;
		this.compressed = alarmType;
		this.packed = notification;
	}
	
}
