/*
 * Holds the compiled scripts and lookup tables for one document and runs them through
 * PricingUtils.runCompiled. evaluateCondition and evaluateFilter turn the result of an optional
 * script into a boolean. checkBuffered runs rule scripts from cache and keeps their Boolean
 * results in buffer, by rule table and rule ID. calculatePrice runs a script from prices and
 * converts its result to a Double.
 */
package app.pricing;

import app.script.ScriptInterpreter;

import java.util.Hashtable;

public class ScriptRunner
{
	public ScriptInterpreter document;

	/** Pre-compiled scripts */
	public Object pricingScript, filterScript, conditionScript, campaignScript;

	/** Hashtable of Rules */
	public Hashtable rules;

	/** Compiled rules by rule ID */
	public Hashtable cache;

	/** Buffered rule results */
	public Hashtable buffer;

	public Hashtable filters;

	public Hashtable lookups;

	public Hashtable caseTables;

	/**
	 * Hashtables for prices
	 */
	public Hashtable prices;

	/**
	 * Creates a <code>ScriptRunner</code> object for a given
	 * <code>ScriptInterpreter</code> real document object
	 * @param ip A <code>ScriptInterpreter</code> object
	 */
	public ScriptRunner(final ScriptInterpreter ip)
	{
		this.document = ip;
	}

	public void initBuffer()
	{
		/* Init the buffer for the execution */
		buffer = new Hashtable();

		// Publishing the new table under mpe_kobedBuffer lets scripts reach the same buffer, and
		// each call drops all earlier buffered rule results.
		PricingUtils.setMpeValue(document, "mpe_kobedBuffer", buffer);
	}

	/**
	 * A Boolean result wins. A String counts only if it is "true" or "false" in any case, so
	 * "FALSE" gives false, while "yes" or a number keeps def.
	 */
	public boolean evaluateCondition(final Object table, final Object values, final boolean def)
	{
		boolean result = def;
		if(conditionScript != null){
			final Object[] params = {table, values, def};
			Object rc = PricingUtils.runCompiled(document, conditionScript, params);
			if (rc instanceof Boolean) result = ((Boolean) rc).booleanValue();
			else if (rc instanceof String){
				final String sRes = (String) rc;
				if ("true".equalsIgnoreCase(sRes)) result = true;
				if ("false".equalsIgnoreCase(sRes)) result = false;
			}
		}
		return result;
	}

	/**
	 * Converts the result the same way as evaluateCondition, but runs filterScript.
	 */
	public boolean evaluateFilter(final Object table, final Object values, final boolean def)
	{
		boolean result = def;
		if(filterScript != null){
			final Object[] params = {table, values, def};
			Object rc = PricingUtils.runCompiled(document, filterScript, params);
			if (rc instanceof Boolean) result = ((Boolean) rc).booleanValue();
			else if (rc instanceof String){
				final String sRes = (String) rc;
				if ("true".equalsIgnoreCase(sRes)) result = true;
				if ("false".equalsIgnoreCase(sRes)) result = false;
			}
		}
		return result;
	}

	public boolean checkBuffered(Object ruleID, final String ruleTable, final Hashtable values)
	{
		// Long IDs become strings so they match the cache keys; null, "000", "0" and IDs absent
		// from cache all pass as true.
		if(ruleID instanceof Long) ruleID = ruleID.toString();

		if (ruleID == null) return true;
		if ("000".equals(ruleID)) return true;
		if ("0".equals(ruleID)) return true;
		
		if (!cache.containsKey(ruleID)) return true;

		boolean result = true;

		// check if in buffer
		String[] keyPath = {ruleTable, ruleID.toString()};

		// buffer has two levels, rule table then rule ID, and initBuffer must have created it
		// before this runs.
		final Object bufferRes = PricingUtils.getNested(buffer, keyPath, 0);
		if (bufferRes != null && (bufferRes instanceof Boolean)) return ((Boolean)bufferRes).booleanValue();

		// The flag is set before the rule runs, and the result is buffered only if the flag is
		// still TRUE afterwards, so anything the rule calls can keep its result out of the buffer
		// by changing the flag.
		PricingUtils.setMpeValue(document, "mpe_kobedBufferActive", Boolean.TRUE);

		// not buffered, so we run it
		final Object rule = cache.get(ruleID);
		final Object[] params = {ruleTable, values};
		final Object bufferable = PricingUtils.runCompiled(document, rule, params);

		// A non-Boolean result leaves result at true and is never buffered.
		if (bufferable instanceof Boolean) {
			result = ((Boolean) bufferable).booleanValue();

			final  Object stillActive = PricingUtils.loadMpeValue(document, "mpe_kobedBufferActive");

			if (stillActive instanceof Boolean && ((Boolean) stillActive).booleanValue()){
				PricingUtils.putNested(buffer, keyPath, bufferable, 0);
			}
		}
		return result;
	}

	public Double calculatePrice(Object pricingKey, final Hashtable values, final Hashtable arrayValues)
	{
		if(pricingKey == null) return null;
		
		// Keys follow the rule-ID handling: a Long becomes a String, and "000", "0" or an unknown
		// key gives null.
		if(pricingKey instanceof Long) pricingKey = pricingKey.toString();
		
		if (pricingKey == null) return null;
		if ("000".equals(pricingKey)) return null;
		if ("0".equals(pricingKey)) return null;

		if (!prices.containsKey(pricingKey)) return null;

		final Object pricingScript = prices.get(pricingKey);

		final Object[] params = {values, arrayValues};
		final Object pricingResult = PricingUtils.runCompiled(document, pricingScript, params);

		// A Long is widened, and anything else is parsed from its text, e.g. "12.5" gives 12.5 and
		// "n/a" gives null. A null result fails every check and gives null.
		if (pricingResult instanceof Double) return (Double) pricingResult;
		if (pricingResult instanceof Long) return (double)((Long) pricingResult).longValue();
		if (pricingResult instanceof Object){
			try{
				return new Double(pricingResult.toString());
			}
			catch(NumberFormatException e){}
		}

		return null;
	}
}
