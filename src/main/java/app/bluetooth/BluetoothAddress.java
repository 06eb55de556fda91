/*
 * Parses a Bluetooth connection URL of the btspp or btl2cap scheme into public fields: a
 * 12-character MAC with separators removed, an optional service port, four boolean flags and an
 * optional PIN. The constructor splits the URL on semicolons, takes the first token that starts
 * with a supported scheme as the address part, and reads the other settings from key=value tokens
 * through getParam and getBooleanParam. formatMac rebuilds a display form from the stored mac, so
 * it relies on the constructor having left exactly 12 characters there. A malformed part raises a
 * plain Exception, and most messages quote the URL.
 */
package app.bluetooth;

import app.util3.StringUtils2;

public class BluetoothAddress
{
    /**
     * Text after the last ':' of the address part, or null when the address carried no port
     * suffix.
     */
    public String servicePort;
    public String mac;
    public boolean authenticate = false;
    public boolean authorize    = false;
    public boolean encrypt      = false;
    public boolean master       = false;
    /**
     * Stays -1 when no pin parameter is present.
     */
    public int pin              = -1;

    public final String url;

    public BluetoothAddress(String Url) throws Exception
    {
        // Assigned before any check, so the later error messages can quote this.url.
        url = Url;

        if (StringUtils2.isEmpty(Url))
            throw new Exception("Invalid Bluetooth address format "+Url);

        if ((!Url.startsWith("btspp://")) && (!Url.startsWith("btl2cap://")))
            throw new Exception("Invalid Bluetooth address format - protocol not supported: "+Url);

        String[] tArray = StringUtils2.split(Url,";");

        if ((tArray == null) || (tArray.length == 0))
            throw new Exception("Invalid Bluetooth address format ");

        String macSpec = null;
        for (int i=0; i < tArray.length; i++)
        {
            if ((tArray[i].startsWith("btspp://")) || (tArray[i].startsWith("btl2cap://")))
            {
                macSpec = tArray[i];
                break;
            }
        }

        int startIndex = macSpec.startsWith("btspp://") ? 8 : (macSpec.startsWith("btl2cap://") ? 10 : -1);
        String macValue = macSpec.substring(startIndex,macSpec.length());

        if (macValue.length() < 12)
            throw new Exception("Invalid Bluetooth address format - mac address format not valid: "+macValue + " in Url: " + url);

        // More than 12 characters means separators or a port suffix: "001122334455:1" has one ':'
        // and "00:11:22:33:44:55:1" has six, and in both cases the text after the last ':' becomes
        // servicePort. "00:11:22:33:44:55" has five and is 17 characters long, so it passes
        // through unchanged.
        if (macValue.length() > 12)
        {
            // count the ':' separators
            int nValueSep = 0;
            for (int i=0; i < macValue.length(); i++)
            {
                if (macValue.charAt(i) == ':')
                    ++nValueSep;
            }

            // For "00:11:22:33:44:55:1" the last ':' is at index 17, so servicePort is "1" and
            // macValue is cut back to the 17-character form.
            if ((nValueSep == 1) || (nValueSep == 6))
            {
                int index = StringUtils2.lastIndexOf(macValue, ':');
                if (index < 0)
                    throw new Exception("Invalid Bluetooth address format - separator for serviceport invalid: "+macValue + " in Url: " + url);

                servicePort = macValue.substring(index+1, macValue.length());
                macValue    = macValue.substring(0, index);
            }
            else if (macValue.length() > 17)
                throw new Exception("Invalid Bluetooth address format - separator character for service port invalid: "+macValue + " in Url: " + url);

        }
        // MAC must now have 17 or 12 characters
        if (macValue.length() >= 17)
        {
            // first 6 duplets should contain al valid mac address!
            StringBuffer macBuf = new StringBuffer();
            // Takes the two characters at offsets 0, 3, 6, 9, 12 and 15, so "00:11:22:33:44:55"
            // becomes "001122334455". Any single-character separator works, and characters after
            // offset 16 are dropped.
            for (int i=0; i < 6; i++)
            {
                int start = 3 * i;
                String macDuplet = macValue.substring(start, start + 2);
                macBuf.append(macDuplet);
            }
            macValue = macBuf.toString();
        }
        else if (macValue.length() != 12)
            throw new Exception("Invalid Bluetooth address format - mac address format invalid: "+macValue + " in Url: " + url);

        // At this point mac always has exactly 12 characters, which formatMac depends on.
        mac = macValue;

        getParam("name",tArray);

        // Each flag is false unless its parameter is present and set to true.
        authenticate = getBooleanParam("authenticate",tArray);

        authorize = getBooleanParam("authorize",tArray);

        encrypt = getBooleanParam("encrypt",tArray);

        master = getBooleanParam("master",tArray);

        String strPin = getParam("pin",tArray);
        if (strPin != null)
        {
            try
            {
                // The value after '=' must have exactly four characters; the length check runs
                // first, and the catch gives non-numeric text the same message.
                if (strPin.length() != 4)
                    throw new Exception("Invalid Bluetooth address format - PIN must consist of 4 digits: "+this.url);

                this.pin = Integer.parseInt(strPin);
            }
            catch (NumberFormatException ex)
            {
                throw new Exception("Invalid Bluetooth address format - PIN must consist of 4 digits: "+this.url);
            }
        }
    }

    /**
     * Finds the first token that starts with param (a prefix match) and takes the text after its
     * last '='. The result is true only if that text, trimmed, equals "true" in any case, so
     * "encrypt=TRUE " gives true. A missing parameter gives false, and a matching token without
     * '=' throws.
     */
    public final boolean getBooleanParam(String param, String[] tArray) throws Exception
    {
        boolean isTrue = false;

        for (int i=0; i < tArray.length; i++)
        {
            if (tArray[i].startsWith(param))
            {
                int start = StringUtils2.lastIndexOf(tArray[i],'=');
                if (start == -1)
                    throw new Exception("Illegal parameter format: "+tArray[i]);

                String argName = tArray[i].substring(start+1,tArray[i].length());
                isTrue = ((argName != null) && (argName.trim().equalsIgnoreCase("true"))) ? true : false;
                break;
            }
        }
        return isTrue;
    }


    /**
     * Uses the same prefix lookup but returns the raw text after the last '=', so "pin=1234" gives
     * "1234". Returns null when no token starts with param.
     */
    public final String getParam(String param,String[] tArray) throws Exception
    {
        String arg = null;
        for (int i=0; i < tArray.length; i++)
        {
            if (tArray[i].startsWith(param))
            {
                int start = StringUtils2.lastIndexOf(tArray[i],'=');
                if (start == -1)
                    throw new Exception("Invalid Bluetooth address format - invalid format for parameter: "+param+" : "+this.url);

                arg = tArray[i].substring(start+1,tArray[i].length());
                break;
            }
        }
        return arg;
    }

    /**
     * Cuts the 12-character mac into six pairs, adds the separator after every pair except the
     * sixth, and then sets the case. For example, "a1b2c3d4e5f6" with ":" and uppercase gives
     * "A1:B2:C3:D4:E5:F6", while an empty separator joins the pairs directly.
     */
    public String formatMac(String separator, boolean uppercase)
    {
        StringBuffer newMac = new StringBuffer();

        for (int i=0; i < 6; i++)
        {
            String duplet = this.mac.substring(2*i,(2*i)+2);

            if (!StringUtils2.isEmpty(separator) && (i != 5))
                duplet += separator;

            newMac.append(duplet);
        }

        String newMacAddress = (uppercase ? newMac.toString().toUpperCase() : newMac.toString().toLowerCase());

        return newMacAddress;
    }

    @Override
    public String toString()
    {
        // Multi-line dump of every parsed field; the mac appears raw and in two formatMac
        // variants.
        String info = "BluetoothAddress:\n";

        info += "  MAC: " + this.mac + "\n";
        info += "  MAC(:): " + formatMac("-", true) + "\n";
        info += "  MAC(-): " + formatMac(":", false) + "\n";
        info += "  ServicePort: " + this.servicePort + "\n";
        info += "  Authenticate: " + this.authenticate + "\n";
        info += "  Authorize: " + this.authorize + "\n";
        info += "  Encrypt: " + this.encrypt + "\n";
        info += "  Master: " + this.master + "\n";
        info += "  Pin: " + this.pin + "\n";

        return info;

    }
}
