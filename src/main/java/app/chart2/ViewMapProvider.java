package app.chart2;

import java.util.Hashtable;

/**
 * Holds the entry-to-view map that CombinedLabelRenderer reads when placing overlay views.
 */
public class ViewMapProvider implements CombinedLabelRenderer.ViewMapSource {

	/** hashtable mapping entries to their views */
	public final Hashtable viewMap;

	public ViewMapProvider(Hashtable viewMap) {
		this.viewMap = viewMap;
	}

}
