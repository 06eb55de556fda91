package app.license;

import java.util.Hashtable;

import app.model4.Sortable;
import app.util3.StringUtils2;

public class LicenseInfo implements Sortable {

  /**
   * Licenses by license code. Each entry holds:
   * <li>the short name of the license, such as ALv2</li>
   * <li>the title of the license, such as Apache License Version 2.0</li>
   * <li>the license link.</li>
   */
  public static Hashtable licenses = new Hashtable();

static {
    // Keys are Byte objects, so lookups must use a byte key; an Integer key finds nothing.
    licenses.put((byte) 1, new String[] {"ALv2",
            "Apache License Version 2.0",
            "http://www.apache.org/licenses/LICENSE-2.0"});
    licenses.put((byte) 2, new String[] {"MIT",
            "The MIT License",
            "https://opensource.org/licenses/MIT"});
    // The BSD entry repeats its title in the link slot.
    licenses.put((byte) 3, new String[] {"BSD",
            "Berkeley Software Distribution License",
            "Berkeley Software Distribution License"});
}

    /**
     * Natural key the license
     */
    public final String name;
    /**
     * Title string
     */
    public final String title;
    /**
     * The license URL.
     */
    public final String url;
    /**
     * The license code.
     */
    public final byte id;

  /**
   * Creates a license info object to store key and related information
   *
   * @param name  the natural key
   * @param title the title
   * @param url   the pointing URL
   * @param id    the license code.
   */
  public LicenseInfo(String name, String title, String url, byte id){
    this.name = name;
    this.title = title;
    this.url = url;
    this.id = id;
  }

  /**
   * Compares by name, ignoring case.
   * @param o {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  public int compareTo(Object o)  {
    int result = 0;
    // A null or foreign object compares as equal (0), so ordering is only meaningful among
    // LicenseInfo values.
    if (o != null && o instanceof LicenseInfo){
      LicenseInfo other = (LicenseInfo)o;
      // Lower-casing both names gives a case-insensitive order; a null name throws here.
      result =
          StringUtils2.compare(name.toLowerCase(), other.name.toLowerCase());
    }
    return result;
  }

}
