package app.status;

/**
 * this interface is used for any processing in the app that needs to
 * check an external status until this status is ready
 *
 */
public interface ReadyCheck {

	/** 
	 * check whether the external status is ready for further processing
	 * 
	 * @return true if status is ready
	 */
	public boolean isReady();
}
