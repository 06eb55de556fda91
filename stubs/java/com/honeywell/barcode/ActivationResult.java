package com.honeywell.barcode;

/**
 * Stand-in for the results of Honeywell's decoder licence activation (the SDK is not served):
 * the code that DecodeManager.activateDecoder returns, 1 when activated.
 */
public enum ActivationResult {
    REFUSED(0),
    SUCCESS(1);

    private final int value;

    ActivationResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
