/*
 * Reads two EdgeInsets per item index; PrimitiveReader uses them as margin and padding.
 */
package accessor;

import app.style.EdgeInsets;

public interface ObjectRefReader { EdgeInsets getInsets(int idx); EdgeInsets getSecondInsets(int idx); }
