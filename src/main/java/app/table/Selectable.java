/*
 * Declares a list of selectable rows: a count, two selection tests, and default methods that turn
 * the inherited readers into the per-row reads a screen uses.
 */
package app.table;

import accessor.ByteKeyReader;
import accessor.ByteStringValueReader;
import accessor.IntByteReader;
import accessor.ValueReader;
import app.style.EdgeInsets;
import app.style.Point2;
import events.Model;

public interface Selectable extends ValueReader, ByteStringValueReader
,IntByteReader,ByteKeyReader,Model, BlockNavigable
{
	int getCount();
	boolean isRowSelected(int idx);
	boolean isIndexSelected(int idx);

	// The rows as app.screen.InfoScreen reads them: 9 marks a header, item style 2 stacks the
	// label above the value.
	default byte getItemType(int idx) { return getKeyByte(idx); }
	/**
	 * Each default only forwards to one inherited reader at the same index. To change a result,
	 * override either the underlying reader or the default itself.
	 */
	default byte getItemStyle(int idx) { return getEntryByte(idx); }
	default EdgeInsets getMargins(int idx) { return getInsets(idx); }
	default EdgeInsets getPadding(int idx) { return getSecondInsets(idx); }
	/**
	 * The label comes from the entry string and the value from the value string, and each has its
	 * own style point.
	 */
	default String getLabel(int idx) { return getEntryString(idx); }
	default Point2 getLabelStyle(int idx) { return getEntryPoint(idx); }
	default String getValue(int idx) { return getValueString(idx); }
	default Point2 getValueStyle(int idx) { return getValuePoint(idx); }
}
