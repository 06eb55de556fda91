/*
 * Concatenates a value's string form with a unit name, putting the unit before the value when
 * pPrefix is true and after it otherwise.
 */
package app.listitem;

public class TextJoiner
{
    public static String join( Object pText, String pUnitName, boolean pPrefix )
    {
        StringBuilder builder;
        if( pPrefix ){
            builder = new StringBuilder();
            builder.append( pUnitName );
            builder.append( pText );
        }else {
            builder = new StringBuilder();
            builder.append( pText );
            builder.append( pUnitName );
        }
        return builder.toString();
    }
}
