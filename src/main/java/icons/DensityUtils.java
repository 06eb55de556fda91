/*
 * Defines seven scale constants, each pairing a short label with a factor, and scales a float size
 * by an instance's factor. The static block fills four maps in turn: one from each label to its
 * constant, and three from image file names to pairs of sizes held in short arrays.
 */
package icons;

import java.util.HashMap;

public class DensityUtils {
  /**
   * Static initializers run in textual order, so all seven constants exist before the static block
   * reads their labels; moving that block above them would make those reads throw
   * NullPointerException.
   */
  public static DensityUtils SCALE_48 = new DensityUtils("R0", (short) 48);
  public static DensityUtils SCALE_32 = new DensityUtils("R1", (short) 32);
  public static DensityUtils SCALE_20 = new DensityUtils("R2", (short) 20);
  public static DensityUtils SCALE_80 = new DensityUtils("R3", (short) 80);
  public static DensityUtils SCALE_240 = new DensityUtils("R4", (short) 240);
  public static DensityUtils SCALE_24 = new DensityUtils("R5", (short) 24);
  public static DensityUtils SCALE_35 = new DensityUtils("R6", (short) 35);

  // The lookup tables are built but not kept
  static {
    // Double-brace form: an anonymous HashMap subclass whose instance initializer calls put, so
    // the map is filled as soon as it is constructed.
    new HashMap<String, DensityUtils>() {
      {
        put(SCALE_48.label, SCALE_48);
        put(SCALE_32.label, SCALE_32);
        put(SCALE_20.label, SCALE_20);
        put(SCALE_80.label, SCALE_80);
        put(SCALE_240.label, SCALE_240);
        put(SCALE_24.label, SCALE_24);
        put(SCALE_35.label, SCALE_35);
      }
    };

    new HashMap<String, short[]>() {
      {
        // Every value is a fresh two-element short array; square images repeat the same number,
        // e.g. 64 and 64 for the icon files.
        put("app_icon.ico", new short[] { 64, 64 }); 
        put("app_icon_mac.png", new short[] { 1024, 1024 });
        put("msi_background.bmp", new short[] { 493, 312 });
        put("msi_header.bmp", new short[] { 493, 58 });
        put("splash.bmp", new short[] { 800, 600 });
        put("uninstall_icon.ico", new short[] { 64, 64 });
        put("case_insensitive.png", new short[] { 30, 30 });
        put("case_sensitive.png", new short[] { 30, 30 });
        put("height48.png", new short[] { 30, 30 });
        put("searchmode_contains.png", new short[] { 30, 30 });
        put("searchmode_endswith.png", new short[] { 30, 30 });
        put("searchmode_equals.png", new short[] { 30, 30 });
        put("searchmode_startswith.png", new short[] { 30, 30 });
        put("spacer.png", new short[] { 30, 30 });
        put("spacermode_all.png", new short[] { 30, 30 });
        put("spacermode_categories.png", new short[] { 30, 30 });
        put("spacermode_depending.png", new short[] { 30, 30 });
        put("spacermode_none.png", new short[] { 30, 30 });
      }
    };

    new HashMap<String, short[]>() {
      {
        // Suffixes @2x and @3x carry double and triple the base number: appicon-29 holds 29, @2x
        // holds 58 and @3x holds 87.
        put("appicon-29.png", new short[] { 29, 29 });
        put("appicon-29@2x.png", new short[] { 58, 58 });
        put("appicon-29@3x.png", new short[] { 87, 87 });
        put("appicon-40.png", new short[] { 40, 40 });
        put("appicon-40@2x.png", new short[] { 80, 80 });
        put("appicon-40@3x.png", new short[] { 120, 120 });
        put("appicon-50.png", new short[] { 50, 50 });
        put("appicon-50@2x.png", new short[] { 100, 100 });
        put("appicon-57.png", new short[] { 57, 57 });
        put("appicon-57@2x.png", new short[] { 114, 114 });
        put("appicon-60@2x.png", new short[] { 120, 120 });
        put("appicon-60@3x.png", new short[] { 180, 180 });
        put("appicon-72.png", new short[] { 72, 72 });
        put("appicon-72@2x.png", new short[] { 144, 144 });
        put("appicon-76.png", new short[] { 76, 76 });
        put("appicon-76@2x.png", new short[] { 152, 152 });
        put("appicon-83-5@2x.png", new short[] { 167, 167 });
        put("appStore-icon.png", new short[] { 1024, 1024 });
        put("launch-background.png", new short[] { 32, 32 });
        put("launch-img.png", new short[] { 320, 460 });
        put("launch-img@2x.png", new short[] { 640, 960 });
        put("launch-img-568h@2x.png", new short[] { 640, 1136 });
        put("launch-img-667h-Landscape.png", new short[] { 750, 1334 });
        put("launch-img-667h-Portrait.png", new short[] { 750, 1334 });
        put("launch-img-736h-Landscape.png", new short[] { 1242, 2208 });
        put("launch-img-736h-Portrait.png", new short[] { 1242, 2208 });
        // The iOS9 landscape entries list the larger number first, the reverse of the 667h and
        // 736h landscape entries above.
        put("launch-img-iOS9-667h-Landscape.png", new short[] { 1334, 750 });
        put("launch-img-iOS9-736h-Landscape.png", new short[] { 2208, 1242 });
        put("launch-img-Landscape~ipad.png", new short[] { 1024, 748 });
        put("launch-img-Landscape~ipad@2x.png", new short[] { 2048, 1496 });
        put("launch-img-Portrait~ipad.png", new short[] { 748, 1004 });
        put("launch-img-Portrait~ipad@2x.png", new short[] { 1536, 2008 });
        put("launch-logo.png", new short[] { 163, 163 });
        put("launch-logo@2x.png", new short[] { 326, 326 });
        put("launch-logo@3x.png", new short[] { 489, 489 });
      }
    };

    new HashMap<String, short[]>() {
      {
        put("splash.png", new short[] { 480, 800 });
      }
    };
  }
    
  /**
   * Key for this constant in the label map built by the static block.
   */
  public final String label;
  /**
   * Multiplier applied by scale.
   */
  public final short factor;

  public DensityUtils(String label, short factor) {
    this.label = label;
    this.factor = factor;
  }

  public short scale(float sourceSize) {
    // The product is computed as a float and narrowed to short, which drops any fraction and wraps
    // past 32767: SCALE_48.scale(1.01f) gives 48, while SCALE_240.scale(200f), 48000, becomes
    // -17536.
    return (short) (factor * sourceSize);
  }
  
}
