/*
 * Enumerates three communication method values: NONE, RS232 and BTLE.
 */
package com.honeywell.dexjar;

public enum CommunicationMethod {
    NONE,
    RS232,
    BTLE
}
