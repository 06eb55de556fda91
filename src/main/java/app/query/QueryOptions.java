/*
 * Parses a request's option table into what to fetch, the sort order and paging. The constructor
 * reads the keys "result", "order", "limit" and "offset" in that order and stores the outcome in
 * public fields. Offset must be read after limit, because it requires the hasPaging flag that only
 * a limit sets. Rejected values raise IllegalArgumentException, and isFilterSet gives 1-based
 * access to the filter flags.
 */
package app.query;

import java.util.Enumeration;
import java.util.Hashtable;

public class QueryOptions {

	/**
	 * Fiter1 to filter6 supported.
	 */
	public final boolean[] filterFlags = new boolean[6];
	/**
	 * Index 0 is filter1; a "result" of "filter3" sets index 2.
	 */
	public boolean fetchAll = false;
	public boolean fetchCount = false;

	/**
	 * Stays -1 unless a limit is given.
	 */
	public int limit = -1;
	public int offset = 0;

	public boolean fetchDescription = false;
	public boolean hasPaging = false;
	public String[][] order;
	
	public QueryOptions(Hashtable options) {
		
		// result
		if (options.containsKey("result")) {
			String ds = (String)options.get("result");
			// A null, empty or "all" result selects everything; other values are compared in lower
			// case.
			if (ds == null || ds.equals("") || ds.equalsIgnoreCase("all"))
				fetchAll = true;
			else {
				ds = ds.toLowerCase();
				if (ds.equals("count"))
					fetchCount = true;
				else if (ds.equals("description"))
					fetchDescription = true;
				else if (ds.startsWith("filter")){
					// Strips the six letters of "filter", e.g. "filter3" gives "3"; a non-number,
					// or a number outside 1 to 6, ends in the same error from the catch.
					String col = ds.substring(6);
					
					try {
						int index = Integer.parseInt(col);
						if (index < 1 || index > 6)
							throw new IllegalArgumentException("Unkown column '" + ds + "'. Must be one of 'all', 'count', 'description', 'filter1', ..., 'filter6'");
						filterFlags[index-1] = true;
					} catch (Throwable t) {
						throw new IllegalArgumentException("Unkown column '" + ds + "'. Must be one of 'all', 'count', 'description', 'filter1', ..., 'filter6'");
					}
				}
			}
				
		} // end if -- result
		
		// order
		if (options.containsKey("order")) {
			// Maps index strings to one-entry tables of column and direction, e.g. {"0": {"key":
			// "desc"}, "1": {"filter4": ""}} gives order[0] = {"key", "desc"} and order[1] =
			// {"filter4", ""}; the table size fixes the array length.
			Hashtable orders = (Hashtable)options.get("order");
			order = new String[orders.size()][2];
			for (Enumeration ke =  orders.keys(); ke.hasMoreElements(); ) {
				String ix = (String)ke.nextElement();
				// This local shadows the field, which is why the result is stored through
				// this.order.
				Hashtable order = (Hashtable)orders.get(ix);
				int idx = Integer.parseInt(ix);
				String[] entry = new String[2];
				
				// each order entry holds exactly one column with its direction
				Enumeration ee = order.keys();
				if (!ee.hasMoreElements())
					throw new IllegalArgumentException("Wrong column specification.");
				String name = (String)ee.nextElement();
				String ord = (String)order.get(name);
				if (!isOrderColumn(name))
					throw new IllegalArgumentException("Unkown column '" + name + "'. Must be one of 'key', 'description', 'filter1', ..., 'filter6'");
				// The direction may be null, empty, or asc or desc in any letter case.
				if (ord != null && !ord.equals("") && !ord.equalsIgnoreCase("asc") && !ord.equalsIgnoreCase("desc"))
					throw new IllegalArgumentException("Wrong order direction '" + ord + "' for column '" + name + "'. Must be 'asc' or 'desc'");
				entry[0]  =name;
				entry[1] = ord;
				if (ee.hasMoreElements())
					throw new IllegalArgumentException("Wrong column specification: " + ee.nextElement());
				this.order[idx] = entry;
			}
		} // end if -- order
	
		if (options.containsKey("limit")) {
			try {
				Object oval = options.get("limit");
				// Accepts a Long or a numeric String, e.g. "20" gives 20; hasPaging becomes true
				// whenever the key is present.
				if (oval != null && oval instanceof Long)
					limit = ((Long)oval).intValue();
				else if (oval != null && oval instanceof String)
					limit = Integer.parseInt((String)oval); 
			} catch (Throwable t) {
				throw new IllegalArgumentException("Illegal limit specified - '" + options.get("limit")
						+"'. In must be integer value");
			}
			hasPaging = true;
		} // end if -- limit
		
		if (options.containsKey("offset")) {
			// hasPaging is set only by the limit block above, so this throws when there is no
			// limit key.
			if (!hasPaging)
				throw new IllegalArgumentException("Cannot use offset without limit.");
			
			try {
				Object oval = options.get("offset");
				if (oval != null && oval instanceof Long)
					this.offset = ((Long)oval).intValue();
				else if (oval != null && oval instanceof String)
					this.offset = Integer.parseInt((String)oval);
			} catch (Throwable t) {
				throw new IllegalArgumentException("Illegal offset specified - '" 
								+ (String)options.get("offset") + "'. In must be integer value");
			}
		}// end if -- offset
		
	} // end constructor

	/**
	 * Case-insensitive check against the same eight columns that ColumnCondition accepts; null is
	 * rejected.
	 */
	private static boolean isOrderColumn(String name) {
		if (name == null)
			return false;
		String[] columns = {"key", "description", "filter1", "filter2", "filter3", "filter4", "filter5", "filter6"};
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	public boolean isFilterSet(int filterNumber) {
		// Numbers outside 1 to 6 return false rather than raising an index error.
		if (filterNumber >= 1 && filterNumber <= 6)
		return filterFlags[filterNumber - 1];
		return false;
	}
	
	@Override
	public String toString() {
		String flags;
		if (filterFlags != null) {
			StringBuffer buffer = new StringBuffer("[");
			for (int i = 0; i < filterFlags.length; i++) {
				if (i > 0)
					buffer.append(", ");
				buffer.append(filterFlags[i]);
			}
			flags = buffer.append("]").toString();
		} else {
			flags = null;
		}
		// Renders the flags as a bracketed list such as "[false, true, ...]" followed by the other
		// settings.
		return new StringBuilder().append("Result [")
				.append("fetchFilter=").append(flags).append(
				", fetchAll=").append(fetchAll).append(
				", fetchCount=").append(fetchCount).append(
				", limit=").append(limit).append(
				", offset=").append(offset).append(
				", fetchDescription=").append(fetchDescription).append(
				", hasPaging=").append(hasPaging)
				.append("]").toString();
	}
}
