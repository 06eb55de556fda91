/*
 * Bundles a synevel with its variables and locale, for resolving its texts.
 */
package app.context;

import java.util.Hashtable;

import app.masterdata.Synevel;

/**
 * What a synevel's texts (title, subtitle, group, hotkey) are resolved against: the synevel, the
 * variables given for it (none when null) and the session's locale.
 */
public class SynevelContext {
    public final Synevel synevel;
    public final Hashtable variables;
    public final String locale;

    public SynevelContext(Synevel synevel, Hashtable variables, String locale) {
        this.synevel = synevel;
        // A null table is replaced by an empty one, so the variables field is never null and
        // lookups need no null check.
        this.variables = variables == null ? new Hashtable() : variables;
        this.locale = locale;
    }
}
