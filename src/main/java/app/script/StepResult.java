/*
 * Immutable pair of a step's result value and a byte tag, both fixed at construction.
 */
package app.script;

public class StepResult
{
	public final Object value;
	public final byte tag;

	public StepResult(Object value, byte tag)
	{
		super();
		this.value = value;
		this.tag = tag;
	}

	public byte getTag() {
		return tag;
	}
}
