package accessor;

import app.style.Point2;

/**
 * Seven indexed getters covering byte, flag, float, two texts, state and point.
 */
public interface MultiTypeReader { byte getMultiByte(int idx); boolean getMultiFlag(int idx); float getMultiFloat(int idx); String getMultiText(int idx); String getMultiLabel(int idx); boolean getMultiState(int idx); Point2 getMultiPoint(int idx); }
