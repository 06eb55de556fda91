package app.table;

import accessor.ByteKeyReader;
import accessor.ByteStringValueReader;
import accessor.IntByteReader;
import accessor.ValueReader;
import events.Model;

/**
 * Combines the value reader interfaces with Model and block navigation, adding row and index
 * selection queries.
 */
public interface Selectable extends ValueReader, ByteStringValueReader
,IntByteReader,ByteKeyReader,Model, BlockNavigable
{
	int getCount();
	boolean isRowSelected(int idx);
	boolean isIndexSelected(int idx);
}
