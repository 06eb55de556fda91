package app.pricing;

import app.script.ScriptInterpreter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs a campaign determination on a document.
 */
public class CampaignCalculator extends PricingEngine
{
	/**
	 * Creates the campaign calculator object
	 */
	public CampaignCalculator(
		final ScriptInterpreter document, // The document object
		final String appShortcut,
		final String procedure,
		final String combineFlag,
		final Hashtable joins,
		final Hashtable tabs,
		final Hashtable conds,
		final Hashtable tables)
	{
		super(document, appShortcut, procedure, combineFlag, tabs, conds);
	}

	@Override
	public void calculateConditions() throws PricingException
	{
		// do nothing
	}

	@Override
	public void evaluateItems() throws PricingException
	{
		/* Loop through all items */
		final String[] posnrs = this.document.posnrs;
		final Hashtable resultList = new Hashtable();

		// Publishes the map early, so scripts see it fill up while the items run.
		PricingUtils.setMpeValue(session, "mpe_campaigns", resultList);
		
		for(int p=0; p<posnrs.length; p++){
			final String posnr = posnrs[p];
			String result = null;

			PricingUtils.setMpeValue(session, "mpe_posnr", posnr);

			final Hashtable position = this.document.getSubTable(posnr);

			final String table = PricingUtils.getString(position, "CMPGN_ID", null);
			
			// Items that already carry a campaign ID are skipped.
			if (table != null && table.length() > 0) continue;
				
			// Loop through procedure steps
			for(int i=0; i<stepKeys.length; i++){
				final String currentKey = stepKeys[i];
				PricingUtils.setMpeValue(session, "mpe_stunr", currentKey);
				final Hashtable step = (Hashtable) procedures.get(currentKey);
			
				if (!isItemAccessible(posnr, step)) continue;
					
				// Loop through all records
				final Hashtable docKey = findMatchingRecords(posnr, currentKey, step, false);

				if (docKey == null) continue; // no match found

				// Iterate through the keys
				final Enumeration keyIter = docKey.keys();
				while(keyIter.hasMoreElements()){
					final Object rowKey = keyIter.nextElement();
					final Hashtable row = PricingUtils.getTable(docKey, rowKey);
										
					final String campaignCode= PricingUtils.getString(row, "CMPGN_ID", ""); 
					
					// Run the campaign exit script, if any
					boolean result2 = true;
					// Without an exit script, every match counts as accepted.
					if(exit.campaignScript != null){
						final Object[] params = {row, Boolean.TRUE};
						final Object rc = PricingUtils.runCompiled(exit.document, exit.campaignScript, params);
						if (rc instanceof Boolean) result2 = ((Boolean) rc).booleanValue();
						else if (rc instanceof String){
							final String sRes = (String) rc;
							if ("true".equalsIgnoreCase(sRes)) result2 = true;
							if ("false".equalsIgnoreCase(sRes)) result2 = false;
						}
					}
					
					// Builds a list like "C1;-C2;", where a leading minus marks a campaign the
					// exit refused.
					if(result==null){
						if(result2) result = campaignCode+";";
						if(!result2) result = "-"+campaignCode+";";
					}
					else{
						if(result2) result += campaignCode+";";
						if(!result2) result += "-"+campaignCode+";";
					}
					
					// Wir müssen hier alle Campaign-Datensätze intern speichern, also auch die
					// die bei Exit false sind.
					if(!resultList.containsKey(campaignCode)){
						final Hashtable campaignRow = new Hashtable();
						final Object txt = row.get("TEXT");
						final Object extid = row.get("CMPGN_EXTID");
						if(txt != null) campaignRow.put("TEXT", txt);
						if(extid != null) campaignRow.put("CMPGN_EXTID", extid);
						resultList.put(campaignCode, campaignRow);
					}
				}
			}
			
			// ";" marks an item that was checked without a match, so later runs skip it.
			if(result==null || result.length()==0) result = ";";
			
			// Throws when the item has no sub-table.
			position.put("CMPGN_ID", result);
		}

		// store the collected campaigns with the document values
		final Hashtable documentValues = this.document.values;
		
		if (documentValues != null) documentValues.put("CMPGN_ID", resultList);
	}

	@Override
	public void resetCalculation()
	{
		// Clears buffered rule results and condition flags before a new run.
		exit.initBuffer();
		conditionFlags = new Hashtable();
		PricingUtils.setMpeValue(session, "mpe_error", Boolean.FALSE);
	}	
}
