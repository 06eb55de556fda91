/*
 * Represents one comparison on one of eight fixed columns and renders it as an SQL predicate,
 * either with values inlined or with "?" placeholders plus a matching list of bind values. The
 * constructors validate the column, operator and value through checkColumn, which also records
 * whether the column is numeric. h and j then branch on the same operator codes, so each
 * placeholder j emits corresponds to one value h appends, in the same order. Operator 9 binds
 * nothing, and operator 14 binds one value per table element.
 */
package app.query;


import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ColumnCondition extends Condition {
	
	public final String column;
	public Hashtable values;
	/**
	 * Set by checkColumn: true for filter4 to filter6, whose values h binds as Long.
	 */
	public boolean numeric;
	
	public final byte operator;
	public final String value;
	
	public ColumnCondition(String column, byte operator, String value) {
		this.column = column;
		this.operator = operator;
		
		// checkColumn reads the fields rather than its first two arguments, so column and operator
		// must be assigned before this call.
		checkColumn(column, operator, (Object)value);
		
		this.value = value;
		if (this.value == null)
			throw new IllegalArgumentException("Value cannot be a null value!");
		
	}
	
	public ColumnCondition(String column, byte operator, Hashtable values) {
		this.column = column;
		this.operator = operator;
		
		// 14 is the IN operation
		if (operator != 14)
			throw new IllegalArgumentException("Table of values are allowed only with IN operation.");

		// Passing a Hashtable skips the numeric parse in checkColumn, so IN elements on numeric
		// columns are not parsed there.
		checkColumn(column, operator, (Object)values);
		
		this.values = values;
		this.value = "";
	}
	
	/**
	 * Column names match case-insensitively: key, description and filter1 to filter3 are text;
	 * filter4 to filter6 are numeric and reject operators 6 to 8 and 10 to 13, plus any value
	 * Long.parseLong cannot read, e.g. "12" passes and "1.5" throws. Any other name throws.
	 */
	public final void checkColumn(String column2, byte operator2, Object value) {
		if (column.equalsIgnoreCase("key") ||
			column.equalsIgnoreCase("description")||
			column.equalsIgnoreCase("filter1") ||
			column.equalsIgnoreCase("filter2") ||
			column.equalsIgnoreCase("filter3") 
		) {
			numeric = false;
		} else if (	column.equalsIgnoreCase("filter4") ||
					column.equalsIgnoreCase("filter5") ||
					column.equalsIgnoreCase("filter6")
		) {
			numeric = true;
			// like, starts with, ends with and all the lower case operations
			if (operator == 6 || operator == 7 || operator == 8 || operator == 10 ||
					operator == 12 || operator == 13 || operator == 11)
				throw new IllegalArgumentException(
						"String operations are not allowed for numeric column '" + this.column + "'");
			// 9 is "is null", which takes no value
			if (operator != 9 && value !=null &&  !(value instanceof Hashtable)) {
				try {
					String v = value.toString();
					Long.parseLong(v);
				} catch (Throwable t) {
					throw new IllegalArgumentException("Expected numeric value, buf found '" + value + "' for column " + this.column);
				}
			}
		} else {
			throw new IllegalArgumentException("Unkown column '" + column2 + "'. Should be one of " +
					"'key', 'description', 'filter1', 'filter2', 'filter3', 'filter4', 'filter5', 'filter6'."
					);
		}
	}

	@Override
	public void h(Vector vals) {
		// Appends the bind values for the placeholders that j(false) produces. Wildcards for
		// starts and ends with are added here, e.g. "ab" with operator 7 or 12 binds "ab%", and
		// with 8 or 13 binds "%ab". For the lower-case operators the raw string is bound, since j
		// wraps the placeholder in lower(?).
		switch (this.operator) {
			case 9: { // is null
				return;
			}
			case 0: // =
			case 1: // <>
			case 10: { // = in lower case
				if (numeric)
					vals.add(new Long(this.value));
				else
					vals.add(this.value);
			}
			break;
			case 2: // >
			case 3: // >=
			case 4: // <
			case 5: { // <=
				if (numeric)
					vals.add(new Long(this.value));
				else
					vals.add(this.value);
			}
			break;
			case 6: // like
			case 11: { // like in lower case
				vals.add(this.value);
			}
			break;
			case 7: // starts with
			case 12: { // starts with in lower case
				vals.add(this.value+"%");
			}
			break;
			case 8: // ends with
			case 13: { // ends with in lower case
				vals.add("%" + this.value);
			}
			break;
			case 14: { // in
				// This loop and the one in j both walk values.elements(), so placeholders and
				// bound elements line up while the table is unchanged.
				for (Enumeration e=values.elements(); e.hasMoreElements(); ) {
					vals.add(e.nextElement());
				}
			}
			break;
		}
	}

	@Override
	public String j(boolean toString) {
		StringBuffer sb = new StringBuffer();
		String op = "";
		String value = "";
		String column = this.column;
		
		// With toString the value is inlined, and text equality and like cases add quotes below;
		// otherwise a " ? " placeholder is used, which the lower-case cases replace with lower(?).
		if (toString) {
			value = this.value.toString();
		} else
			value = " ? ";
		
		switch (operator) {
		case 9: // is null
			op = " is null ";
			// is null takes no value, matching h, which binds nothing for it.
			value = "";
			break;
		case 0: // =
			op = " = ";
			if (!numeric && toString)
					value = "'" + this.value + "'";
			break;
		case 1: // <>
			op = " <> ";
			if (!numeric && toString)
				value = "'" + this.value + "'";
			break;
		case 3: // >=
			op = " >= ";
			break;
		case 2: // >
			op = " > ";
			break;
		case 5: // <=
			op = " <=";
			break;
		case 4: // <
			op = " < ";
			break;
		case 6: // like
			op = " like ";
			if (toString)
				value = "'" + this.value.toString() + "'";
			// Like patterns declare backslash as the escape character, so a literal % or _ in the
			// value can be written as \% or \_.
			value += " ESCAPE '\\'";
			break;
		case 7: // starts with
			op = " like ";
			if (toString)
				value = "'" + this.value.toString() + "%'";
			value += " ESCAPE '\\'";
			break;
		case 8: // ends with
			op = " like ";
			if (toString)
				value = "'%" + this.value.toString() + "'";
			value += " ESCAPE '\\'";
			break;
		case 10: // = in lower case
			op = " = ";
			if (toString) 
				value = "lower('" + this.value.toString() + "')";
			else
				value = "lower(?)";
			// Lower-casing both sides makes the comparison case-insensitive, e.g. column key with
			// toString false renders "lower(key) = lower(?)".
			column = "lower("+column + ")";
			break;
		case 11: // like in lower case
			op = " like ";
			if (toString) 
				value = "lower('" + this.value.toString() + "')";
			else
				value = "lower(?)";
			column = "lower("+column + ")";
			value += " ESCAPE '\\'";
			break;
		case 12: // starts with in lower case
			op = " like ";
			if (toString) 
				value = "lower('" + this.value.toString() + "%')";
			else
				value = "lower(?)";
			column = "lower("+column + ")";
			value += " ESCAPE '\\'";
			break;
		case 13: // ends with in lower case
			op = " like ";
			if (toString) 
				value = "lower('%" + this.value.toString() + "')";
			else
				value = "lower(?)";
			column = "lower("+column + ")";
			value += " ESCAPE '\\'";
			break;
		case 14: // in
			op = " in ";
			boolean wasFirst = true;
			String v = " (";
			// Builds a parenthesized list; two elements rendered as placeholders give " ( ?, ? )",
			// so filter4 renders as "filter4 in  ( ?, ? )".
			for (Enumeration e=values.elements(); e.hasMoreElements(); ) {
				if (!wasFirst) v = v + ",";
				wasFirst = false;
				Object obj = e.nextElement();
				if (!numeric && toString) {
					v = v+ " '" + obj + "'";
				} else {
					v = v + " ?";
				}
			}
			
			value = v + " )";
			break;
		}
		sb.append(column).append(op).append(value);
		return sb.toString();
	}

}
