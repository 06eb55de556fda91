/*
 * Combines child conditions with and (0), or (1) or not (2) into one parenthesized SQL fragment,
 * and gathers their bind values in the same child order so the placeholders and values line up.
 */
package app.query;


import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.util2.ValueUtils;

public class LogicalCondition extends Condition {
	
	public final byte operator;
	public final Condition[] conditions;

	public LogicalCondition(byte operator, Hashtable conditions) {
		this.operator = operator;
	
		// 2 is the NOT operation
		if (operator == 2) {
			// For not, building the children is left wholly to ValueUtils.parseConditions.
			this.conditions = ValueUtils.parseConditions(conditions);
		} else {
			Enumeration enumeration = conditions.keys();
		
			if (conditions.size() <= 0) 
				throw new IllegalArgumentException("Logical operation should contain at least one column condition.");
			this.conditions = new Condition[conditions.size()];
			while (enumeration.hasMoreElements()) {
				// Keys must be the indexes "0" to size minus one, and each child lands at its
				// parsed index, so order follows the numbers, not the enumeration; e.g. keys "1"
				// and "0" put the "0" child first.
				String ix = (String)enumeration.nextElement();
				int index = 0;
				try {
					index = Integer.parseInt(ix);
				} catch (Throwable t) {
					throw new IllegalArgumentException("Expected enumerated logical or column conditions, but found key '" + ix + "'");
				}
				if (index < 0 || index >= conditions.size())
					throw new IllegalArgumentException("Illegal index " + index + " out of bounds (0, " + (conditions.size() - 1) + ")");
				this.conditions[index] = ValueUtils.parseSingleCondition(ix,(Hashtable)conditions.get(ix));
			}
		}
	}

	@Override
	public void h(Vector vals) {
		for (int i=0; i<conditions.length; i++)
			conditions[i].h(vals);
	}

	@Override
	public String j(boolean toString) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<conditions.length; i++) {
			if (i != 0) {
				// Only and and or insert a joiner between children.
				switch (operator) {
					case 0: { // and
						sb.append(" and ");
						break;
					}
					case 1: { // or
						sb.append(" or ");
						break;
					}
				}
			}
			sb.append(conditions[i].j(toString));
		}
		
		switch (operator) {
			case 1: { // or
				// The parentheses keep a nested group's precedence, e.g. and over children a and b
				// gives " ( a and b ) ".
				return " ( "+sb.toString()+" ) ";
			} 
			case 0: { // and
				return " ( "+sb.toString()+" ) ";
			}
			case 2: // not
				return " not ( "+sb.toString()+" ) ";
		}

		return "";
	}
	
} // end class LogicalCondition
