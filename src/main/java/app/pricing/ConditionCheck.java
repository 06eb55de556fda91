package app.pricing;

import app.script.ScriptInterpreter;
import java.util.Hashtable;

/**
 * ConditionCheck
 * 
 */
public class ConditionCheck extends PricingEngine {

  /**
   * @param sc
   * @param usage
   * @param procedure
   * @param stepNumber
   * @param values
   * @param input
   * @param access
   * @param table
   */
  public ConditionCheck(ScriptInterpreter sc, String usage, String procedure,
      String stepNumber, Hashtable values, Hashtable input, Hashtable access, Hashtable table) {
    super(sc, usage, procedure, stepNumber, input, access);
  }

  /**
   * @see app.pricing.PricingEngine#isItemAccessible(String, Hashtable)
   */
  @Override
  public boolean isItemAccessible(String posnr, Hashtable item) {
    // Accessible unless KOBED is present and the check below fails.
    Boolean accessible = Boolean.valueOf(true);

    // Check the requirement of the condition type
    if (item.containsKey("KOBED")) {
      Object recordKobed = item.get("KOBED");

      // Obtain condition flag
      Boolean sceConditionType = PricingUtils.getBoolean(conditionFlags, recordKobed.toString(),
          accessible);

      if (!sceConditionType.booleanValue()) {
        accessible = Boolean.valueOf(false);
      } else if (!this.exit.checkBuffered(recordKobed, posnr, item)) {
        accessible = Boolean.valueOf(false);
      }
    }

    return accessible.booleanValue();
  }

  /**
   * @throws IllegalStateException
   * @see app.pricing.PricingEngine#loadDescriptors()
   */
  @Override
  public void loadDescriptors() throws IllegalStateException {
    super.loadDescriptors();
  }

  /**
   * Resets the condition evaluator, the error flag and the condition flags.
   * 
   * @see app.pricing.PricingEngine#resetCalculation()
   */
  @Override
  public void resetCalculation() {
    this.exit.initBuffer();

    PricingUtils.setMpeValue(this.session, "mpe_error", Boolean.valueOf(false));

    // Empty condition flags
    this.conditionFlags = new Hashtable();
  }

  /**
   * @throws PricingException
   * 
   * @see app.pricing.PricingEngine#evaluateItems()
   */
  @Override
  public void evaluateItems() throws PricingException {

    // Set when a pricing prerequisite fails for the item
    boolean prsok = false;
    String stunr;
    Object matches;
    boolean isKalli = false, isKalau = false;
    boolean errorCondition = false;

    // Determine Pricing Type Prerequisites (KALLI, KALAU)
    if (this.stepId.equals((this.document.values == null) ? null : this.document.values
        .get("KALLI"))) {
      isKalli = true;

      if (this.document != null) {
        // Get the AUART value from the document header
        Object auart = (this.document.values == null) ? null : this.document.values.get("AUART");

        if (auart instanceof String) {
          // Get the TVAK table
          Object itemCategories = PricingUtils.loadMpeValue(this.session, "mpe_tvak");

          if (itemCategories instanceof Hashtable) {
            // Look up VERLI value; the result is not used
            Object value = PricingUtils.getNested((Hashtable) itemCategories, new String[] {
                auart.toString(), "VERLI" }, 0);

            "C".equals(value);
          }
        }
      }
    } else if (this.stepId.equals((this.document.values == null) ? null : this.document.values
        .get("KALAU"))) {
      isKalau = true;
    }

    String posnr;

    // Loop through each item in the document
    for (int cntA = 0; cntA < this.document.posnrs.length; ++cntA) {
      posnr = this.document.posnrs[cntA];
      // The failure state is per item, so one failing item does not mark the next.
      prsok = false;

      // Set current item processing
      PricingUtils.setMpeValue(this.session, "mpe_posnr", posnr);

      // Get the line item
      Hashtable item = this.document.getSubTable(posnr);

      Double mgame = PricingUtils.toDouble(item.get("MGAME"));

      // Continue with next item, if MGAME is 0
      if ((mgame != null) && (mgame.doubleValue() == 0)) {
        // Skipped items keep whatever PRSOK they had before.
        continue;
      }

      // Loop through each procedure record (stunr)
      for (int cntB = 0; cntB < this.stepKeys.length; ++cntB) {
        stunr = this.stepKeys[cntB];

        // Set current step processing
        PricingUtils.setMpeValue(this.session, "mpe_stunr", stunr);

        // Get the procedure table
        Hashtable procedureRecord = (Hashtable) this.procedures.get(stunr);

        // Check KOBED
        if (isItemAccessible(posnr, procedureRecord)) {

          // Set prereq if KALLI is flagged
          if (isKalli) {
            // KALLI fails when the true-flagged lookup finds records but the normal lookup finds
            // none.
            matches = findMatchingRecords(posnr, stunr, procedureRecord, true);

            // Found match
            if ((matches instanceof Hashtable) && (((Hashtable) matches).size() > 0)) {
              matches = findMatchingRecords(posnr, stunr, procedureRecord, false);

              // No match found
              if ((matches == null) || (((Hashtable) matches).size() == 0)) {
                prsok = true;
              }
              // Match found
              else {
                prsok = false;
              }
            }
          }

          // Set prereq if KALAU is flagged
          if (isKalau) {
            // KALAU fails as soon as any record matches.
            matches = findMatchingRecords(posnr, stunr, procedureRecord, false);

            // Found match
            if ((matches instanceof Hashtable) && (((Hashtable) matches).size() > 0)) {
              prsok = true;
            }
          }
        }

        if (prsok) {
          // The first failing step decides; later steps are not checked.
          break;
        }
      }

      if (prsok) {
        // PRSOK is the inverse of prsok: false marks an item that failed the prerequisite.
        item.put("PRSOK", Boolean.valueOf(false));
        errorCondition = true;
      } else {
        item.put("PRSOK", Boolean.valueOf(true));
      }
    }

    if (errorCondition) {
      // Only ever set to true here; resetCalculation clears it.
      PricingUtils.setMpeValue(this.session, "mpe_error", Boolean.valueOf(true));
    }
  }

  /**
   * Empty method.
   * 
   * @see app.pricing.PricingEngine#calculateConditions()
   */
  @Override
  public void calculateConditions() throws PricingException {
  }

}
