package app.util;

import java.io.Serializable;

/** Immutable container for a pair of objects. */
public final class Pair<F, S>
	implements Serializable
{
	/** First object in the pair. */
	public final F first;

	/** Second object in the pair. */
	public final S second;

	/**
	 * Create pair.
	 * @param first First object in the pair.
	 * @param second Second object in the pair.
	 */
	public Pair(final F first, final S second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		// Type arguments are not checked, so pairs with equal members compare equal whatever they
		// were declared as.
		if (obj instanceof Pair)
		{
			final Pair that = (Pair)obj;
			if (this.first == null)
			{
				if (that.first != null)
					return false;
			}
			else
			{
				if (!this.first.equals(that.first))
					return false;
			}
			if (this.second == null)
			{
				if (that.second != null)
					return false;
			}
			else
			{
				if (!this.second.equals(that.second))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Null members count as zero, and the sum ignores order, so (a, b) and (b, a) share a hash.
	 * Pairs that are equal always hash alike.
	 */
	@Override
	public int hashCode()
	{
		int hash = 0;
		if (first != null)
			hash += first.hashCode();
		if (second != null)
			hash += second.hashCode();
		return hash;
	}

	@Override
	public String toString()
	{
		return "ObjectPair(first=" + first +
			", second=" + second + ')';
	}
}
