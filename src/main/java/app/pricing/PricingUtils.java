package app.pricing;

import app.script.CacheEntry;
import app.script.ScriptInterpreter;
import app.util3.StringUtils2;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PricingUtils
 * 
 */
public class PricingUtils {

  /** Type name to use for MPE variables */
  public static String mpeType = null;

  /**
   * Returns the string form of the object, or null if the object is null
   * 
   * @param value - Object value to return as a string
   * @return String - the provided value as a String
   */
  public static String toStringOrNull(Object value) {
    // Numbers are formatted with String.valueOf; other objects use their toString.
    if (value == null) {
      return null;
    } else if (value instanceof String) {
      return (String) value;
    } else if (value instanceof Long) {
      return String.valueOf(value);
    } else if (value instanceof Double) {
      return String.valueOf(value);
    }

    return value.toString();
  }

  /**
   * @param value
   * @param padding
   * @param length
   * @param leftPad
   * @return String
   */
  public static String padString(String value, String padding, double length, boolean leftPad) {
    if (padding.length() == 0) {
      return value;
    }

    // Only whole copies of padding are added. Value "7", padding "0", length 3 gives "007"; value
    // "x", padding "ab", length 4 gives "abx".
    int len = (int) (length - (double) value.length());

    if (len <= 0) {
      return value;
    }

    StringBuffer sb = new StringBuffer();

    for (int cntPad = 0; cntPad < (len / padding.length()); ++cntPad) {
      sb.append(padding);
    }

    if (leftPad) {
      value = sb.toString() + value;
    } else {
      value += sb.toString();
    }

    return value;
  }

  /**
   * Returns null if the table is null. Returns the default value if the key
   * does not exist or the value is not boolean.
   * 
   * @param table
   * @param key
   * @return Boolean for key, default value if key does not exist or value is
   *         invalid.
   */
  public static Boolean getBoolean(Hashtable table, Object key, Boolean defaultValue) {
    if (table == null) {
      // A null table gives null, not the default, so callers unboxing the result need a table.
      return null;
    }

    Object value = table.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }

    return defaultValue;
  }

  /**
   * Returns null if the table is null. Returns the default value if the key
   * does not exist or the value is no valid double.
   * 
   * @param table
   * @param key
   * @return Double for key, default value if key does not exist or value is
   *         invalid.
   */
  public static Double getDouble(Hashtable table, Object key, Double defaultValue) {
    if (table == null) {
      return null;
    }

    Object value = table.get(key);

    if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof Long) {
      // Long, Double and numeric strings are accepted; anything else gives the default.
      return ((Long) value).doubleValue();
    } else if (value instanceof String) {
      try {
        return Double.valueOf((String) value);
      } catch (NumberFormatException value2) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * @param table
   * @param keys
   * @param position
   * @return Object
   */
  public static Object getNested(Hashtable table, Object[] keys, int position) {
    if (table == null) {
      return null;
    }

    // The last key returns its value directly. Any non-Hashtable on the path gives null.
    if (keys.length == (position + 1)) {
      return table.get(keys[position]);
    }

    if ((keys.length >= position) && (table.get(keys[position]) instanceof Hashtable)) {
      return getNested((Hashtable) table.get(keys[position]), keys, position + 1);
    }

    return null;
  }

  /**
   * Reads the specified MPE variable, using the name and the MPE type name if
   * one is set.
   * 
   * @param sc
   * @param name - name of the MPE variable.
   * @return Object - resulting MPE slot, if found, null otherwise.
   */
  public static Object loadMpeValue(ScriptInterpreter sc, String name) {
    if (sc == null) {
      return null;
    }

    // With mpeType set, the slot is made under that type instead of being looked up by name alone.
    return CacheEntry.unwrap(((mpeType == null) ? sc.getGlobalVariable(name) : sc.getNamedVariable(name,
        mpeType)));
  }

  /**
   * @param table
   * @param key
   * @return Hashtable
   */
  public static Hashtable getTable(Hashtable table, Object key) {
    if (table == null) {
      return null;
    }

    Object value = table.get(key);
    if (value instanceof Hashtable) {
      return (Hashtable) value;
    }

    return null;
  }

  /**
   * Returns null if the table is null. Returns the default value if the key
   * does not exist or the value is no valid integer.
   * 
   * @param table
   * @param key
   * @return Integer for key, default value if key does not exist or value is
   *         invalid.
   */
  public static Integer getInteger(Hashtable table, Object key, Integer defaultValue) {
    if (table == null) {
      return null;
    }

    Object value = table.get(key);

    if (value instanceof Integer) {
      // Typed integer
      return (Integer) value;
    } else if (value instanceof Long) {
      // A Long outside int range wraps through intValue.
      return Integer.valueOf(((Long) value).intValue());
    } else if (value instanceof String) {
      // Untyped integer
      try {
        return Integer.valueOf((String) value);
      } catch (NumberFormatException value2) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * Returns null if the table is null. Returns the default value if the key
   * does not exist or the value is no valid long.
   * 
   * @param table
   * @param key
   * @return Long for key, default value if key does not exist or value is
   *         invalid.
   */
  public static Long getLong(Hashtable table, String key, Long defaultValue) {
    if (table == null) {
      return null;
    }
    Object value = table.get(key);

    if (value instanceof Long) {
      return (Long) value;
    } else if (value instanceof String) {
      try {
        return Long.valueOf((String) value);
      } catch (NumberFormatException value2) {
        // Like the other getters, bad or missing values give the default value.
        return defaultValue;
      }
    }

    // No long value, return default value
    return defaultValue;
  }

  /**
   * Returns null if the table is null. Returns the default value if the key
   * does not exist, the string form of the value otherwise.
   * 
   * @param table
   * @param key
   * @return String for key, default value if key does not exist.
   */
  public static String getString(Hashtable table, String key, String defaultValue) {
    if (table == null) {
      return null;
    }

    Object value = table.get(key);
    if (value == null) {
      return defaultValue;
    }

    // Any non-null value is returned in its toString form.
    return value.toString();
  }

  /**
   * @param table
   * @param includeChildTables
   */
  public static void removeEmptyValues(Hashtable table, boolean includeChildTables) {
    if (table == null) {
      return;
    }

    // A snapshot of the keys lets entries be removed while iterating.
    Enumeration keys = StringUtils2.snapshot(table.keys());

    Object key;
    Object value;

    while (keys.hasMoreElements()) {
      key = keys.nextElement();

      // Mode keys are kept even when blank or zero.
      if ("ACCESS_MODE".equals(key) || "EVAL_MODE".equals(key) || "VALID_MODE".equals(key)) {
        continue;
      }

      value = table.get(key);

      if (value instanceof String) {
        if (((String) value).trim().length() == 0) {
          table.remove(key);
        }
      } else if (value instanceof Long) {
        if (((Long) value).longValue() == 0) {
          table.remove(key);
        }
      } else if (value instanceof Double) {
        if (((Double) value).doubleValue() == 0.0) {
          table.remove(key);
        }
      } else if (includeChildTables && (value instanceof Hashtable)) {
        removeEmptyValues((Hashtable) value, true);
      }
    }
  }

  /**
   * @param decimals Number of decimal places to round to
   * @param number Number to round if necessary
   * @return Number rounded as specified
   */
  public static double roundTo(int decimals, double number) {
    // Rounds to 10 places first, then to decimals with half-up: roundTo(2, 1.005) gives 1.01.
    return BigDecimal.valueOf(number).setScale(10, BigDecimal.ROUND_HALF_UP)
        .setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
  }

  /**
   * @param sc
   * @param script
   * @param arguments
   * @return Object
   * @throws IllegalStateException
   */
  public static Object runCompiled(ScriptInterpreter sc, Object script, Object[] arguments)
      throws IllegalStateException {
    try {
      return sc.callFunction((byte[]) script, arguments);
    } catch (Exception ex) {
      // Any script failure surfaces as an unchecked IllegalStateException carrying the cause.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Sets the specified MPE variable, using the name and the MPE type name if
   * one is set.
   * 
   * @param name - name of the MPE variable
   */
  public static void setMpeValue(ScriptInterpreter sc, String name, Object data) {
    if (sc == null) {
      return;
    }

    if (mpeType == null) {
      sc.setGlobalVariable(name, data);
    } else {
      // The same naming rule as loadMpeValue, so values written here are found there.
      sc.setNamedVariable(name, data, mpeType);
    }
  }

  /**
   * @param table
   * @param keys
   * @param value
   * @param position
   */
  public static void putNested(Hashtable table, Object[] keys, Object value, int position) {
    if (table == null) {
      return;
    }

    // Final key, put value (or null to remove value)
    if (keys.length == (position + 1)) {
      // A null value removes the last key instead of storing null, which Hashtable would reject.
      if (value != null) {
        table.put(keys[position], value);
      } else {
        table.remove(keys[position]);
      }

      return;
    }

    // Position beyond the keys: Return
    if (keys.length < position) {
      return;
    }

    // Get next table
    Hashtable nextTable = getTable(table, keys[position]);

    // No next table, create new table
    if (nextTable == null) {
      // Missing intermediate tables are created, so the path always exists afterwards.
      nextTable = new Hashtable();
      table.put(keys[position], nextTable);
    }

    // Put nested value
    putNested(nextTable, keys, value, position + 1);
  }

  /**
   * @param value
   * @return double
   */
  public static Double toDouble(Object value) {
    if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof String) {
      try {
        return Double.valueOf((String) value);
      } catch (NumberFormatException ex) {
      }
    }

    if (value instanceof Long) {
      return ((Long) value).doubleValue();
    }
    // Null, unparseable and other types all give 0.0, never null.
    return Double.valueOf(0.0);
  }

  /**
   * Method converts unit of measure.
   * 
   * @param quantity Source quantity to be converted.
   * @param sourceUom Source unit of measure
   * @param targetUom Target unit of measure
   * @param productNumber Product to be converted UoM for.
   * @param unitsOfMeasure Material Units of Measure (MARM) table for current
   *          product.
   * @return Converted quantity rounded to 3 decimals
   * @throws PricingException
   */
  public static Double convertUom(Double quantity, String sourceUom, String targetUom,
      String productNumber, Hashtable unitsOfMeasure) throws PricingException {
    // Invalid parameters exception
    if ((productNumber == null) || (quantity == null) || (sourceUom == null) || (targetUom == null)) {
      throw new PricingException("Unit of measure conversion failed due to missing parameters.");
    }

    // Material not found exception
    if (unitsOfMeasure == null) {
      throw new PricingException("No unit of measured available for material " + productNumber);
    }

    // Look up source UoM in MARM table
    Hashtable mmSourceUoM = PricingUtils.getTable(unitsOfMeasure, sourceUom);

    // Invalid source UoM
    if (mmSourceUoM == null) {
      throw new PricingException("Source UoM " + sourceUom + " not maintained for material "
          + productNumber);
    }

    // Look up target UoM in MARM table
    Hashtable mmTargetUoM = PricingUtils.getTable(unitsOfMeasure, targetUom);

    // Invalid target UoM
    if (mmTargetUoM == null) {
      throw new PricingException("Target UoM " + targetUom + " not maintained for material "
          + productNumber);
    }

    // Exception if source not maintained
    Double mmSourceNumerator = PricingUtils.getDouble(mmSourceUoM, "UMREZ", null);
    Double mmSourceDenominator = PricingUtils.getDouble(mmSourceUoM, "UMREN", null);

    if ((mmSourceNumerator == null) || (mmSourceDenominator == null)
        || (mmSourceDenominator.doubleValue() == 0.0)) {
      throw new PricingException("Unit of measure " + sourceUom
          + " maintained incorrectly for material " + productNumber);
    }

    // Start converting quantity to base uom
    double parsedQuantity = quantity.doubleValue();
    // Converted to base units as quantity * UMREZ / UMREN. With CS 12/1 and EA 1/1, 2 CS gives 24
    // before the target step yields 24 EA.
    parsedQuantity = parsedQuantity * mmSourceNumerator.doubleValue()
        / mmSourceDenominator.doubleValue();

    // Exception if target not maintained
    Double mmTargetNumerator = PricingUtils.getDouble(mmTargetUoM, "UMREZ", null);
    Double mmTargetDenominator = PricingUtils.getDouble(mmTargetUoM, "UMREN", null);

    if ((mmTargetNumerator == null) || (mmTargetNumerator.doubleValue() == 0.0)
        || (mmTargetDenominator == null)) {
      throw new PricingException("Unit of measure " + targetUom
          + " maintained incorrectly for material " + productNumber);
    }

    // Convert quantity to target uom
    parsedQuantity = parsedQuantity * mmTargetDenominator.doubleValue()
        / mmTargetNumerator.doubleValue();

    // Return conversion rounded to 3 decimals
    return Double.valueOf(PricingUtils.roundTo(3, parsedQuantity));
  }

  /**
   * @param fVal
   * @param sVal
   * @return boolean
   */
  public static boolean isSameString(String fVal, String sVal) {
    // False if the first value is null, even when both are null.
    return (fVal != null) && fVal.equals(sVal);
  }

}
