/*
 * Receives a name as a string and, in a separate call, an int array.
 */
package listeners;

public interface NameListener
{
    void onName(String paramString);

    void onValues(int[] paramArrayOfInt);
}
