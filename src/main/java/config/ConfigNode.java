/*
 * Builds a tree of named configuration nodes, each with an optional string value and a Hashtable
 * of children keyed by name. A node can be filled from "key=value" entries. Its value can be read
 * as text, boolean, double or int, some of these with a fallback and some throwing when the value
 * is null.
 */
package config;

import app.util3.StringUtils2;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Ein Knoten bei der Konfiguration.
 */
public class ConfigNode {
    public String name;
    public String value;
    public Hashtable children = new Hashtable();

    /**
     * Returns the stored child for the name. Otherwise it returns a fresh node with a null value
     * when createIfMissing is set, and null when it is not.
     */
    public ConfigNode getChild(String cN, boolean createIfMissing) {
        if (children.containsKey(cN)) {
            ConfigNode n = (ConfigNode) children.get(cN);
            return n;
        }
        if (createIfMissing) {
            // the new child is not added to this node
            ConfigNode newChild = new ConfigNode(cN, (String) null);
            return newChild;
        }
        return null;
    }

    /**
     * The array follows the Hashtable's key enumeration order, which need not match insertion
     * order.
     */
    public ConfigNode[] getChildren() {
        ConfigNode[] r;

        Enumeration ekeys = this.children.keys();
        int i = 0;

        r = new ConfigNode[children.size()];
        while (ekeys.hasMoreElements()) {
            String key = (String) ekeys.nextElement();
            r[i] = (ConfigNode) children.get(key);
            i++;
        }
        return r;
    }

    public ConfigNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Entries that do not split into exactly two parts on '=' are skipped, so "a=1" becomes child
     * a with value 1 while a bare "a" is dropped. A later entry with the same key replaces the
     * earlier child. The node's own value stays null.
     */
    public ConfigNode(String name, String[] entries) {
        this.name = name;
        for (int i = 0; i < entries.length; i++) {
            String[] nodes = StringUtils2.split(entries[i], "=");
            if (nodes.length != 2) {
                continue;
            }
            ConfigNode temp = new ConfigNode(nodes[0], nodes[1]);
            this.children.put(temp.name, temp);
        }
    }

    /**
     * returns a value or 'def' for more convenient code
     *
     * @param def
     * @return the value or the default value
     */
    public String valueOrDefault(Object def) {
        return (this.value == null ? (def == null ? null : def.toString()) : this.value);
    }


    /**
     * Boolean.valueOf yields true only for "true" in any letter case, so any other text gives
     * false. A null value throws instead.
     */
    public boolean getBooleanValue() {
        if (this.value != null) {
            Boolean ret = Boolean.valueOf(this.value);
            return ret.booleanValue();
        }
        throw new RuntimeException("Value is empty!");
    }

    /**
     * Returns def when the value is null or when StringUtils2.parseBoolean throws.
     */
    public boolean getBooleanOr(boolean def) {
        try {
            if (this.value != null) {
                return StringUtils2.parseBoolean(this.value);
            }
        } catch (Throwable t) {

        }
        return def;
    }

    /**
     * The first comma is replaced by a dot before parsing, so "3,5" parses as 3.5. A null or
     * unparsable value returns def, widened to double.
     */
    public double getDoubleValue(float def) {
        try {
            if (this.value != null) {
                return Double.parseDouble(this.value.replaceFirst(",", "."));
            }
        } catch (Throwable t) {
            return def;
        }
        return def;
    }

    public int getIntValue() {
        if (this.value != null) {
            return Integer.parseInt(this.value.replaceFirst(",", "."));
        }
        throw new RuntimeException("Value is empty!");
    }

}
