package app.velrora;

/**
 * Holds a trigger together with the content that replaces it. Used by {@link VelroraScreen}.
 */
public class TriggerObject {

	// trigger image or location trigger dependent on the first object that was added.
	public final String trigger;
	
	// the type of content: 55 image, 56 text, 57 video
	public final byte type;
	
	// the image or video filename or the text depending on the type
	public final String content;
	
	// the scale of the content
	public final double scale;
	
	public final int id;
	
	/**
	 * Fields are stored as given; id is expected to be unique per question, which parseAnswers
	 * enforces before constructing.
	 */
	public TriggerObject(byte type, String trigger, String content, double scale, int id) {
		super();
		this.trigger = trigger;
		this.type = type;
		this.content = content;
		this.scale = scale;
		this.id = id;
	}
	
	public String toString() {
		StringBuffer rVal = new StringBuffer();
		rVal.append("Trigger: "+trigger);
		
		// Only the type codes 55, 56 and 57 add a content part; any other type yields just the
		// trigger text.
		if ( type == 55 ) {
			rVal.append(" | Image: "+content+", scale="+scale+", id="+id);
		} else if ( type == 56 ) {
			rVal.append(" | Text: "+content+", scale="+scale+", id="+id);
		} 
		
		if ( type == 57 ) {
			rVal.append(" | Video: "+content+", scale="+scale+", id="+id);
		}
		
		return rVal.toString();
	}
	
}
