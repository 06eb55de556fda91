/*
 * Aim settings that ScannerController.setAimMode maps to decoder property values 0, 2 and 3.
 */
package barcode2;

public enum AimMode {
    OFF,
    CENTERING,
    WINDOWING
}
