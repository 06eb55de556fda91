package app.pricing;

import app.script.ScriptInterpreter;
import java.util.Hashtable;

/**
 * RangeLoader
 * 
 */
public class RangeLoader extends PricingEngine {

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
  public RangeLoader(ScriptInterpreter sc, String usage,
      String procedure, String stepNumber, Hashtable values, Hashtable input, Hashtable access,
      Hashtable table) {
    super(sc, usage, procedure, stepNumber, input, access);
  }

  /**
   * @throws IllegalStateException
   * 
   * @see app.pricing.PricingEngine#loadDescriptors()
   */
  @Override
  public void loadDescriptors() throws IllegalStateException {
    super.loadDescriptors();

    // Read V:mpe_stunrRangeMap keyFields descriptor
    this.keyFields = (Hashtable) PricingUtils.loadMpeValue(this.session, "mpe_stunrRangeMap");
    // Replaces the key fields from the base loader with the step range map, with blank and zero
    // entries removed.
    PricingUtils.removeEmptyValues(this.keyFields, true);
  }

}
