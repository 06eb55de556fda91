package barcode;

import java.util.Hashtable;

/**
 * Defines a set of barcode symbol types.
 *
 */
public class BarcodeSymbolType {

    /** name->object mapping of all symbols */
    public static final Hashtable registry = new Hashtable();

    /** Start character */
    public static final BarcodeSymbolType START_CHAR =
            new BarcodeSymbolType("start-char");

    /** Stop character */
    public static final BarcodeSymbolType STOP_CHAR =
            new BarcodeSymbolType("stop-char");

    /** Message character */
    public static final BarcodeSymbolType MSG_CHAR =
            new BarcodeSymbolType("msg-char");

    /** UPC/EAN guard bars */
    public static final BarcodeSymbolType UPC_EAN_GUARD =
            new BarcodeSymbolType("upc-ean-guard");

    /** UPC/EAN lead character */
    public static final BarcodeSymbolType UPC_EAN_LEAD = 
            new BarcodeSymbolType("upc-ean-lead");
    
    /** UPC/EAN group */
    public static final BarcodeSymbolType UPC_EAN_GROUP =
            new BarcodeSymbolType("upc-ean-group");

    /** UPC/EAN check digit */
    public static final BarcodeSymbolType UPC_EAN_CHECK =
            new BarcodeSymbolType("upc-ean-check");

    /** UPC/EAN supplemental barcode */
    public static final BarcodeSymbolType UPC_EAN_SUPP =
            new BarcodeSymbolType("upc-ean-supp");

    /**
     * Initializes a new symbol with the given name.
     * @param name the symbol name
     */
    public BarcodeSymbolType(String name) {
        // Every new instance, including each constant above, is stored under its name; a second
        // instance with the same name replaces the earlier entry. The table is static and shared,
        // so all callers see every instance ever created.
        registry.put(name, this);
    }
}
