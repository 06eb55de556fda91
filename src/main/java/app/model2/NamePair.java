/*
 * Mutable pair of a name and a value string, set by the constructor.
 */
package app.model2;

public class NamePair {
    public NamePair(String str1, String str2) {
        this.name = str1;
        this.value = str2;
    }

    public String name;
    public String value;
}
