/*
 * A single no-argument callback; having one method, it can be implemented by a lambda.
 */
package listeners;

public interface TriggerListener
{
    void onTrigger();
}
