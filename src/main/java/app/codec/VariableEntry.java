/*
 * Builds a Variable by passing name and value to the superclass.
 */
package app.codec;

import app.masterdata.Variable;

public class VariableEntry extends Variable {

	public VariableEntry(String name, byte[] value) {
		super(name, value);
	}

}
