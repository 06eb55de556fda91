package app.pricing;

/**
 * PricingException
 * 
 */
public class PricingException extends Exception {

  /**
   * PricingException Constructor
   * 
   * @param message
   */
  public PricingException(String message) {
    // Checked exception for pricing data problems such as a failed unit conversion.
    super(message);
  }

}
