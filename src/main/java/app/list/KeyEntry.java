/*
 * Captures a Synevel's id, decoded path parts, title and archived flag for listing. With an
 * ActionResolver it decodes parts and title and joins the parts with hyphens; without one it
 * stores fixed placeholder text and no parts.
 */
package app.list;

import cipher.ActionResolver;
import app.masterdata.ExtendedSynevel;

public class KeyEntry {
    public final int index;
    public final String[] parts;
    public final String name;
    public final String joined;
    public boolean secret;

    public KeyEntry(final ExtendedSynevel synevel, final ActionResolver imageParser) {
        index = synevel.muid;
        if (imageParser != null) {
            parts = synevel.decodeParts(imageParser);
            name = synevel.decodeTitle(imageParser);
            final StringBuffer b = new StringBuffer();
            // Parts ["a","b","c"] give "a-b-c"; a single part is kept unchanged, and no parts give
            // an empty string.
            for (int i = 0; i < parts.length; i++) {
                b.append(parts[i]);
                if (i + 1 != parts.length) {
                    b.append("-");
                }
            }
            joined = b.toString();
        } else {
            parts = new String[0];
            name = "ENCRYPTED";
            joined = "ENCRYPTED";
        }
        secret = synevel.archived;
    }
}
