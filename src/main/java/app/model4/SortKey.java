/*
 * Wraps a record index and its text value so records can be sorted by that value. compareTo first
 * orders by groupKey when numeric is set, then compareValue picks a comparison by the type code:
 * whole numbers, decimals, times, dates, timestamps or plain text, with unparsable numbers falling
 * back to text. The ascending flag sets the direction of value comparisons and descending sets the
 * direction of group key comparisons.
 */
package app.model4;

import app.imagecodec.DateParser;

import app.util3.StringUtils2;

public class SortKey implements Sortable
{

	public final int    index;
	public final String value;
	public final boolean     ascending;
	public final byte        type;
	public final boolean     descending;
	public final boolean     numeric;
	public final String      groupKey;

	public SortKey(int index, String value, boolean checked, byte type,
		boolean numeric, String groupKey, boolean expended)
	{
		this.index     = index;
		this.value     = value;
		// ascending is the negation of checked, and descending below is the negation of expended.
		this.ascending = !checked;

		this.numeric = numeric;

		this.groupKey   = groupKey;

		this.descending = !expended;
		this.type       = type;

	}

	/**
	 * Compares the values of two instances of this class. Null values come first
	 * when sorting ascending and last otherwise. Values are compared after converting
	 * them to the data type given by the type code.
	 * 
	 * */
	public int compareValue(SortKey item)
	{
		if (value == null)
		{
			if (item == null || item.value == null){
				return 0;
			}else {
				return ascending ?  -1 :1;
			}
				
		}

		if (item == null || item.value == null)
		{
			return !ascending  ?  -1 :1;
		}

		// Any type code not listed here is compared as text.
		switch (type)
		{
			case 2 :
			case 16 :
			case 20 :
			case 21 :
			case 35 :
			case 36 :
				return compareNumeric(item);
			case 5 :
			case 15 :
				return compareDecimal(item);
			
			case 26 :
			case 65 :
				return compareTime(item);
			case 27 :
			case 66 :
				return compareDate(item);
			case 25 :
			case 67 :
				return compareTimeStamp(item);
			
			default :
				return compareString(item);
		}
	}

	@Override
	public int compareTo(Object object)
	{
		// The argument must be a SortKey; any other type throws ClassCastException.
		SortKey item = (SortKey)object;

		if (numeric)
		{
			// A null group key sorts before a non-null one whatever the direction; keys that
			// StringUtils2.compare reports equal fall through to the value comparison.
			if (groupKey == null && item.groupKey != null)
			{
				return -1;
			}
			else if (groupKey != null && item.groupKey == null)
			{
				return 1;
			}
			else
			{
				int difference = StringUtils2.compare(groupKey, item.groupKey);
				if (difference != 0)
				{
					if (descending)
						return -difference;
					else
						return difference;
				}
				return compareValue(item);
			}
		}
		else
		{
			return compareValue(item);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("Index: ").append(index)
		.append(", value: ").append(value);

		return buffer.toString();
	}

	private int compareString(SortKey item)
	{
		int difference;

		difference = value.compareTo(item.value);

		if (difference != 0)
		{
			// With ascending true the natural String order is reversed: for "b" against "a"
			// compareTo gives 1 and this returns -1, so "b" sorts first.
			return  ascending ? -difference :difference;
		}
		return 0;
	}

	private int compareDecimal(SortKey item)
	{
		float first;
		float second;

		try
		{
			// A comma decimal separator is accepted, so "2,5" parses as 2.5; if either value fails
			// to parse the pair is compared as text.
			first  = Float.parseFloat(value.replace(",", "."));
			second = Float.parseFloat(item.value.replace(",", "."));
		}
		catch (NumberFormatException e)
		{
			return  compareString(item);
		}

		// Example: 2.5 against 10 with ascending true returns 1.
		if (first < second)
		{
			return ascending ? 1 :-1;
		}
		else if (first > second)
		{
			return ascending ? -1 :1;
		}
		return 0;
	}

	private int compareDate(SortKey item)
	{
		int difference;

		boolean firstDate = DateParser.isDate(value);
		boolean secondDate = DateParser.isDate(item.value);

		// A value that is not a date sorts before a date regardless of direction; two non-dates
		// are equal.
		if (!firstDate && !secondDate)
			return 0;

		if (!firstDate)
			return -1;
		
		if (!secondDate)
			return 1;
		
		String firstDateStr = DateParser.formatDate(value, true);
		String secondDateStr = DateParser.formatDate(item.value, true);
		// Dates are compared as the strings DateParser.formatDate returns, not as parsed values.
		difference = firstDateStr.compareTo(secondDateStr);

		if (difference != 0)
		{
			return ascending ? -difference :difference;
		}
		return 0;
	}

	private int compareTimeStamp(SortKey item)
	{
		int difference;

		boolean firstTimeStamp = DateParser.isTimestamp(value);
		boolean secondTimeStamp = DateParser.isTimestamp(item.value);

		// Unlike dates, an invalid timestamp sorts after a valid one regardless of direction; two
		// invalid ones are equal.
		if (!firstTimeStamp && !secondTimeStamp)
			return 0;
		
		if (!firstTimeStamp)
			return 1;
		
		if (!secondTimeStamp)
			return -1;
		
		String firstTimeStampStr = DateParser.formatTimestamp(value, true);
		String secondTimeStampStr = DateParser.formatTimestamp(item.value, true);
		difference = firstTimeStampStr.compareTo(secondTimeStampStr);

		if (difference != 0)
		{
			return ascending ? -difference :difference;
		}
		return 0;
	}

	private int compareTime(SortKey item)
	{
		int difference;

		boolean firstTime = DateParser.isTime(value);
		boolean secondTime = DateParser.isTime(item.value);
		
		// Invalid times sort after valid ones regardless of direction, as with timestamps.
		if (!firstTime && !secondTime)
			return 0;
		
		if (!firstTime)
			return 1;
		
		if (!secondTime)
			return -1;
		
		String firstTimeStr = DateParser.formatTime(value, true);
		String secondTimeStr = DateParser.formatTime(item.value, true);
		difference = firstTimeStr.compareTo(secondTimeStr);

		if (difference != 0)
		{
			return ascending ? -difference :difference;
		}
		return 0;
	}

	/**
	 * Compares the values as whole numbers. For the types 35 and 36 the absolute
	 * values are compared first and the signed values decide a tie.
	 */
	private int compareNumeric(SortKey item)
	{
		long first;
		long second;
		boolean abs = type == 35 || type == 36;

		try
		{
			if (abs) {
				first  = Math.abs(Long.parseLong(value));
			} else {
				first = Long.parseLong(value);
			}
			// Each side uses its own type to decide whether to take the absolute value.
			abs = item.type == 35 || item.type == 36;

			if (abs) {
				second = Math.abs(Long.parseLong(item.value));
			} else {
				second = Long.parseLong(item.value);
			}
		}
		catch (NumberFormatException e)
		{
			// Return string comparison if parsing failed
			return compareString(item);
		}

		if (first < second) 
		{
			return ascending ? 1 : -1;
		}
		else if (first > second)
			{
			return ascending ? -1 : 1;
		}
			else if (type == 35 || type == 36)
			{
				first = Long.parseLong(value);
				second = Long.parseLong(item.value);
				if (first < second) 
				{
					return ascending ? 1 : -1;
				}
				else if (first > second)
				{
					return ascending ? -1 : 1;
				}
					else return 0;
			}
			else return 0;
	}

}
