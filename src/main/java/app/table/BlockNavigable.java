/*
 * Adds first and last block reads, both as EdgeInsets, to ObjectRefReader.
 */
package app.table;

import accessor.ObjectRefReader;
import app.style.EdgeInsets;

public interface BlockNavigable extends ObjectRefReader
{
	EdgeInsets getFirstBlock();
	EdgeInsets getLastBlock();
}
