/*
 * Builds label lines from ';'-separated spec text. The first line names the spec. Unless width and
 * height are both zero, the name is followed by module-width and height lines in millimetres.
 * Every spec segment then follows in order.
 */
package config;

import callback.DbNames;
import app.util3.StringUtils2;

public class ModuleSpec {

    public final String[] labelLines;

    public ModuleSpec(String specText, double moduleWidthMm, double totalHeightMm, String spec, String moduleType) {
        String[] specLines = StringUtils2.split(specText, ";");
        if (moduleWidthMm == 0 && totalHeightMm == 0) {
            this.labelLines = new String[specLines.length + 1];
            this.labelLines[0] = DbNames.concat("name=", spec);
            int i = 0;
            while (i < specLines.length) {
                this.labelLines[i + 1] = specLines[i];
                i++;
            }
        } else {
            // The three leading slots hold the name, width and height lines. For example, a width
            // of 10, a height of 20 and the text "a;b" give five lines: the name, module-width,
            // height, a, b.
            this.labelLines = new String[specLines.length + 3];
            this.labelLines[0] = DbNames.concat("name=", spec);
            this.labelLines[1] = new StringBuffer().append("module-width=").append(StringUtils2.formatNumber(moduleWidthMm)).append("mm").toString();
            this.labelLines[2] = new StringBuffer().append("height=").append(StringUtils2.formatNumber(totalHeightMm)).append("mm").toString();
            int i2 = 0;
            while (i2 < specLines.length) {
                this.labelLines[i2 + 3] = specLines[i2];
                i2++;
            }
        }
    }
}
