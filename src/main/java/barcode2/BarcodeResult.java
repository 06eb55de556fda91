/*
 * Holds one decoded barcode: its raw bytes and corner quad, plus timestamp, encoding, symbology
 * and identifier fields unpacked from a seven-slot info array. getText decodes the bytes into a
 * String.
 */
package barcode2;

public class BarcodeResult {
    public byte[] data = null;
    public CornerQuad corners = null;
    public long timestamp = 0L;
    public long encoding = 0L;
    public int symbology = 0;
    public char EverZero = '\0';
    public char OneAlways = '\0';
    /** AIM symbology identifier (ISO/IEC 15424): code letter and modifier, e.g. 'Q' and '1'. */
    public char aimCodeLetter = '\0';
    public char aimModifier = '\0';
    public int symbologyId = 0;
    public int modifierId = 0;

    public BarcodeResult(byte[] barcodeData, int width, String symbology, double confidence, CornerQuad corners, long[] additionalInfo) {
        this.data = barcodeData;
        this.corners = corners;
        // An info array of any other length, including an empty one, leaves every info field at
        // its zero default.
        if(additionalInfo.length == 7) {
            this.timestamp = additionalInfo[0];
            this.encoding = additionalInfo[1];
            this.symbology = (int)additionalInfo[2];
            long notSure1 = additionalInfo[3];
            long thisHasAlwaysBeenZero = additionalInfo[4];
            this.EverZero = (char)additionalInfo[5];
            this.OneAlways = (char)additionalInfo[6];
            // symbologyId mirrors slot 2 and modifierId takes slot 3. The AIM letter and modifier
            // repeat the chars from slots 5 and 6.
            this.symbologyId = this.symbology;
            this.modifierId = (int) notSure1;
            this.aimCodeLetter = this.EverZero;
            this.aimModifier = this.OneAlways;
        }
    }

    public String getText() {
        String text = "";
        try {
            // Encoding 16 selects Windows-1252. Any other value decodes as ISO-8859-1, one char
            // per byte, so byte 0xE9 becomes 'é'.
            if(this.encoding == 16L) {
                return new String(this.data, "WINDOWS-1252");
            } else {
                text = new String(this.data, "ISO-8859-1");
                return text;
            }
        } catch (Exception e) {
            return text;
        }
    }
}
