package app.dispatch;

/**
 * The Startup listener
 */
public interface Listener
{

	void onFinished();
}
