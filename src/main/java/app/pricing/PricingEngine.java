/*
 * Prices the items of a document by walking a procedure of steps. The constructor fills the exit's
 * script tables from session values and loads the descriptors. resetCalculation then creates the
 * per-run tables, evaluateItems finds or re-marks condition records for each item and step, and
 * calculateConditions computes and posts their values in step order. Records live in
 * document.nestedTables under item key, step id and condition id, and the RE-EVAL flag set by
 * evaluateItems tells calculateConditions which ones to recompute. resetCalculation must run
 * first, because stepItems, groupTotals and rangeValues are created only there and are used
 * without null checks.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util3.StringUtils2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds two kinds of state: descriptor tables that loadDescriptors loads once and that are reused
 * across runs, and per-run tables (rangeValues, workValues, conditionFlags, stepItems,
 * groupTotals) that resetCalculation replaces. Every table is a raw Hashtable keyed by the codes
 * found in the descriptor data.
 */
public abstract class PricingEngine {
  /**
   * Only the value 'A' changes behaviour in the shown code: isConditionValid then requires every
   * found record to have exactly one KONP entry.
   */
  public final char usageCode;     // the condition usage class (A, B, C, ...)
  /**
   * procedureId and stepId do not drive the calculation; they appear only in error texts and in
   * the composeKey prefix built by reportError.
   */
  public final String procedureId;
  public final String stepId;

  /**
   * Script runner holding the compiled requirement, formula and group-key scripts. After the
   * constructor it is never null: it is either an instance of the class named by
   * EXIT_IMPLEMENTATION or a default ScriptRunner on the session.
   */
  public ScriptRunner exit;

  /** The calculation procedures - steps of the algorithm. */
  public Hashtable procedures;
  /** Condition types and their flags. */
  public Hashtable conditionTypes;
  /** Table ids of the condition tables per condition type. */
  public final Hashtable sequenceIds;
  /** Access sequences and their steps. */
  public Hashtable accessSequences;
  /** Access sequences and their fields per step. */
  public Hashtable accessFields;
  /** Information of the key fields of the condition tables. */
  public Hashtable tableKeyInfo;
  /** Range keys per step whose totals are accumulated. */
  public Hashtable keyFields;
  /** The TVAP table. */
  public Hashtable tvapTable;
  /** The decimals for currencies. */
  public Hashtable currencyDecimals;
  /** Accumulated KWERT/KBETR totals per item and step range. */
  public Hashtable rangeValues;

  /** Work values (WORKD .. WORKK) per item. */
  public Hashtable workValues;
  /** Results of the condition requirement scripts per requirement key. */
  public Hashtable conditionFlags;
  /** Holds the condition records of all items per group key. */
  public Hashtable stepItems;
  /** Contains for every group condition the calculated relevant accumulated values
      (KAWRT) and rate (KBETR). */
  public Hashtable groupTotals;

  /** The sorted step numbers of the procedure. */
  public String[] stepKeys;

  /** The document whose items are calculated. */
  public ItemTable document;
  /** The message log to use. */
  public RunLog messages;
  /** Contains the campaign IDs per item. */
  public Hashtable campaignIds;

  /** Hierarchical key fields per access sequence. */
  public Hashtable hierarchicalFields;
  /**
   * Source of the mpe_ session values, of the master-data queries made by searchConditionRecords
   * and findConditionRecord, of key expansion and of error reporting.
   */
  public final ScriptInterpreter session;

  /**
   * usage must be non-null and non-empty, because only its first character is kept and charAt
   * throws on an empty string. The constructor ends with loadDescriptors, so a missing descriptor
   * makes construction itself fail with IllegalStateException.
   */
  public PricingEngine(ScriptInterpreter contextSession, String usage, String procedure, String step, Hashtable sequences, Hashtable transformedValues) throws IllegalStateException {
    session = contextSession; usageCode = usage.charAt(0); procedureId = procedure; stepId = step;

    this.sequenceIds = sequences;
    String tempObj = PricingUtils.getString(transformedValues, "GLOBAL_NAMESPACE", null);
    // PricingUtils.mpeType is static, so every engine shares it and the most recently constructed
    // one wins. A missing or empty GLOBAL_NAMESPACE sets it back to null.
    if (tempObj != null && tempObj.length() > 0) PricingUtils.mpeType = tempObj;
    else PricingUtils.mpeType = null;

    // if there is an implementation for different pricing engine behaviour, get it here
    try {
      // A class name in EXIT_IMPLEMENTATION is instantiated through its no-argument constructor.
      // Any failure, including a missing class or one that is not a ScriptRunner, is swallowed by
      // the empty catch and leaves exit null for the fallback below.
      tempObj = PricingUtils.getString(transformedValues, "EXIT_IMPLEMENTATION", null);
      if (!StringUtils2.isEmpty(tempObj)) exit = (ScriptRunner)Class.forName(tempObj).newInstance();
    } catch (Exception ex) { }

    // Fallback runner bound to the constructor's session, used when no exit class was named or it
    // could not be created.
    if (exit == null) exit = new ScriptRunner(contextSession);
    // setting up shared variables
    if (exit != null) {
      // A table-valued session entry is copied into the exit only when it really is a Hashtable;
      // any other type is dropped here and replaced by an empty table further down. caseTables
      // feeds evaluateConditionFlags, rules the KOFRA formulas of computeBaseAmount, filters the
      // KOFRS formulas of calculateConditions, and lookups the GRLNR group keys of
      // resolveGroupKey.
      Object value = PricingUtils.loadMpeValue(exit.document, "mpe_reqkobed");
      if (value instanceof Hashtable) exit.cache = (Hashtable)value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_reqkobev");
      if (value instanceof Hashtable) exit.caseTables = (Hashtable)value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_formkofra");
      if (value instanceof Hashtable) exit.rules = (Hashtable)value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_formkofrm");
      if (value instanceof Hashtable) exit.prices = (Hashtable)value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_formkofrs");
      if (value instanceof Hashtable) exit.filters = (Hashtable)value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_formgrlnr");
      if (value instanceof Hashtable) exit.lookups = (Hashtable)value;
      // The four single scripts are taken for any non-null value, with no type check.
      // pricingScript is the one isConditionValid runs on every record it checks.
      value = PricingUtils.loadMpeValue(exit.document, "mpe_cbCondAccessRequired");
      if (value != null) exit.conditionScript = value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_cbEvalRequired");
      if (value != null) exit.filterScript = value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_cbCondValid");
      if (value != null) exit.pricingScript = value;
      value = PricingUtils.loadMpeValue(exit.document, "mpe_cbCondIsActive");
      if (value != null) exit.campaignScript = value;

      // Guarantees the six tables are non-null, so later containsKey and get calls on them need no
      // null check even when the session supplied nothing.
      if (exit.cache == null) exit.cache = new Hashtable();
      if (exit.caseTables == null) exit.caseTables = new Hashtable();
      if (exit.rules == null) exit.rules = new Hashtable();
      if (exit.prices == null) exit.prices = new Hashtable();
      if (exit.filters == null) exit.filters = new Hashtable();
      if (exit.lookups == null) exit.lookups = new Hashtable();
    }
    // Loaded last; it throws IllegalStateException when a step names a condition type or access
    // sequence that has no descriptor.
    loadDescriptors();   // Initialize the descriptor tables
  }

  /**
   * Trims each part and joins the parts with '_'. For example ('A', ' P1 ', '10') gives 'A_P1_10'.
   * Any null part throws IllegalArgumentException instead.
   */
  public static String composeKey(String usageClass, String cachedFields, String procedureStep) throws IllegalArgumentException {
    if (usageClass == null || cachedFields == null || procedureStep == null) throw new IllegalArgumentException("Invalid procedure");
    return usageClass.trim() + "_" + cachedFields.trim() + "_" + procedureStep.trim();
  }  

  /**
   * Evaluates the condition requirement scripts and stores their results.
   */
  public void evaluateConditionFlags() {
    // Writes one flag per caseTables key into conditionFlags, which must already exist because
    // only resetCalculation creates it. A flag defaults to true, and only a script found under the
    // key can lower it. Keys '000' and '0' stand for no script and always yield true.
    Enumeration enumeration = exit.caseTables.keys();
    if (enumeration == null) return;
    Object keyObj; boolean result;
    while (enumeration.hasMoreElements()) {
      keyObj = enumeration.nextElement();
      result = true;
      if (keyObj != null) {
        // A Long key is looked up by its string form, but the flag is stored at the end of the
        // loop under the original key object.
        Object key = keyObj instanceof Long ? keyObj.toString() : keyObj;
        if (key != null && !"000".equals(key) && !"0".equals(key) && exit.caseTables.containsKey(key)) {
          Object script = exit.caseTables.get(key);
          Object value = PricingUtils.runCompiled(exit.document, script, new Object[0]);
          if (value instanceof Boolean) {
            result = (Boolean)value;
          } else if (value instanceof String) {
            String text = (String)value;
            // Text lowers the flag only when it equals 'false' ignoring case. Any other text, and
            // any result that is neither Boolean nor String, leaves the flag true.
            if (!"true".equalsIgnoreCase(text) && "false".equalsIgnoreCase(text)) result = false;
          }
        }
      }

      conditionFlags.put(keyObj, result);
    }
  }

  /** Takes the rate from the scale table KONM. */
  public void applyScaledRate(String stepKey, String itemKey, Hashtable stepDescriptor, Hashtable conditionRecord) {
    // The record needs VAKEY, KNUMH and KSTBM; if any is missing, KBETR is left as it is. A
    // positive STFKZ on the record wins; otherwise the condition type's STFKZ is used. A value
    // that is still missing or not positive means there is no scale rate.
    String key = PricingUtils.getString(conditionRecord, "VAKEY", null);
    if (key == null) return; // a main record of the access sequence required
    String recordKey = PricingUtils.getString(conditionRecord, "KNUMH", null);
    if (recordKey == null) return;
    Double baseValue = PricingUtils.getDouble(conditionRecord, "KSTBM", null);
    if (baseValue == null) return;

    Hashtable typeDescr = getConditionType(stepDescriptor);
    if (typeDescr == null) return;
    Double scaleBase = PricingUtils.getDouble(conditionRecord, "STFKZ", null);
    if (scaleBase == null || scaleBase.intValue() <= 0) scaleBase = PricingUtils.getDouble(typeDescr, "STFKZ", null);
    if (scaleBase == null || scaleBase.intValue() <= 0) return; // not a scale rate

    // The scale rows are looked for in three places in turn. First comes the record's own KONM.
    // Next is the KONM of the first KONP entry of the master record fetched by
    // findConditionRecord, which is cached into the record so the next call skips the query. Last
    // is a KONM key directly on that KONP table.
    Hashtable scaleTable = PricingUtils.getTable(conditionRecord, "KONM");
    if (scaleTable == null) {
      Hashtable table = findConditionRecord(stepDescriptor, key, recordKey);
      if (table != null) {
        Hashtable items = PricingUtils.getTable(table, "KONP");
        if (items != null) {
          Enumeration en = items.keys();
          while (en.hasMoreElements()) {
            Hashtable item = PricingUtils.getTable(items, en.nextElement());
            if (item != null) {
              scaleTable = PricingUtils.getTable(item, "KONM");
              if (scaleTable != null) {
                conditionRecord.put("KONM", scaleTable);
                break;
              }
            }
          }
        }
      }
    }

    // This second lookup also runs when the record's own KONM is present but empty, and then
    // fetches the master record again.
    if (scaleTable == null || scaleTable.size() == 0) {
      Hashtable table = findConditionRecord(stepDescriptor, key, recordKey);
      if (table != null) {
        Hashtable items = PricingUtils.getTable(table, "KONP");
        if (items != null) scaleTable = PricingUtils.getTable(items, "KONM");
      }
    }

    if (scaleTable == null) return;
    Hashtable scaleValue = null;
    // Rows are compared against the absolute KSTBM, so a negative base of -250 is rated like 250.
    double kawrt = baseValue.doubleValue();
    if (kawrt < 0) kawrt *= -1.0d;

    if (scaleBase.intValue() > 0) {
      boolean found = false;
      switch(scaleBase.intValue()) {
        // Takes the first row, in the order sortedKeys returns for a false flag, whose KSTBM is at
        // or below the base. If the rows are visited with KSTBM 500, 100 and 0, a base of 250
        // picks the 100 row. If no row matches, the rate is zero.
        case 10: // quantity scale
          if (scaleTable.size() > 0) {
            String[] ids = StringUtils2.sortedKeys(scaleTable, false, null, null);
            for (int i = 0; i < ids.length; i++) {
              Hashtable limitTable = PricingUtils.getTable(scaleTable, ids[i]);
              Double tempObj = PricingUtils.getDouble(limitTable, "KSTBM", null);
              if (tempObj != null && kawrt >= tempObj) { scaleValue = limitTable; found = true; break; }
            }
          }
          if (!found) {
            scaleValue = new Hashtable(); scaleValue.put("KBETR", 0d); scaleValue.put("KSTBM", 0d);
          }
          break; // quantity scale

        // Takes the first row, in the order sortedKeys returns for a true flag, whose KSTBM is at
        // or above the base. Unlike type 10 there is no fallback row, so an unmatched base leaves
        // KBETR unchanged.
        case 11: // value scale
          if (scaleTable.size() > 0) {
            String[] ids = StringUtils2.sortedKeys(scaleTable, true, null, null);
            for (int i = 0; i < ids.length; i++) {
              Hashtable limitTable = PricingUtils.getTable(scaleTable, ids[i]);
              Double tempObj = PricingUtils.getDouble(limitTable, "KSTBM", null);
              if (tempObj != null && kawrt <= tempObj) { scaleValue = limitTable; found = true; break; }
            }
          }
          break; // value scale

        // Only STFKZ 10 and 11 are handled; any other positive value stops the calculation with
        // IllegalStateException.
        default: throw new IllegalStateException("Scale type " + scaleBase.toString() + " of step " + stepKey + " not supported.");
      } // switch scale table indicator
    }
    // KBETR is overwritten only when the chosen row carries one; with the type 10 fallback row
    // this sets it to 0.
    if (scaleValue != null) {
      Object tempObj = scaleValue.get("KBETR");
      if (tempObj != null) conditionRecord.put("KBETR", tempObj);
    }
  } // applyScaledRate

  /** Computes the base amount for the calculation of the conditon value. */
  public void computeBaseAmount(String itemKey, String stepKey, Hashtable stepDescriptor, Hashtable conditionRecord) throws PricingException {
    // Fills KAWRT on the record, and KSTBM for scale conditions, from the item record, the range
    // totals of earlier steps, or a KOFRA formula. computeItemValue later combines KAWRT with
    // KBETR, so this must run first for each recalculated record.
    Hashtable tempTable;
    Double formulaValue = null;

    Hashtable conditionType = getConditionType(stepDescriptor);
    if (conditionType != null) {
      // update the condition record master data from the condition type
      if (!conditionRecord.containsKey("KSCHL") || !conditionRecord.containsKey("KRECH")) {
        String code = PricingUtils.getString(conditionType, "KSCHL", null);
        if (code != null) conditionRecord.put("KSCHL", code);
        Double tempDouble = PricingUtils.getDouble(conditionType, "KRECH", null);
        if (tempDouble != null) conditionRecord.put("KRECH", tempDouble);
      }

      tempTable = document.getSubTable(itemKey);
      // A missing KRECH reads as 0, which the non-group switch below rejects with
      // IllegalStateException.
      Double calcMode = PricingUtils.getDouble(conditionRecord, "KRECH", 0.0);
      Double scaleMode = PricingUtils.getDouble(conditionRecord, "KZBZG", null);
      String conditionUnit = PricingUtils.getString(conditionRecord, "KMEIN", null);
      String salesUnit = PricingUtils.getString(tempTable, "VRKME", null);

      // KZBZG selects how the scale base KSTBM is filled. Value 11 uses the item's KSTBM, falling
      // back to NETWR when that is missing or zero. Value 12 uses KSTBM or else MGAME, converted
      // from the sales unit VRKME into KONMS when the units differ. Any other positive value
      // throws.
      if (scaleMode != null && scaleMode.intValue() > 0) switch (scaleMode.intValue()) {
        case 11: {
          Double amount = PricingUtils.getDouble(tempTable, "KSTBM", null);
          if (amount == null || amount.doubleValue() == 0) amount = PricingUtils.getDouble(tempTable, "NETWR", 0.0);
          conditionRecord.put("KSTBM", amount);
          break; // value scale
        }

        case 12: {
          Double qty = PricingUtils.getDouble(tempTable, "KSTBM", null);
          // if KSTBM has value 0.000000 qty-field may not be overwritten
          String toUnit = PricingUtils.getString(conditionRecord, "KONMS", null);
          if (qty == null || qty.doubleValue() == 0.0d) qty = PricingUtils.getDouble(tempTable, "MGAME", 0.0);
          if (toUnit == null || PricingUtils.isSameString(salesUnit, toUnit)) conditionRecord.put("KSTBM", qty);
          else {
            qty = PricingUtils.convertUom(qty, salesUnit, toUnit, PricingUtils.getString(tempTable, "MATNR", null), PricingUtils.getTable(tempTable, "MARM"));
            conditionRecord.put("KSTBM", qty);
          }
          break; // quantity scale
        }

        default: throw new IllegalStateException("Scale base indicator " + scaleMode.toString() + " of condition " + PricingUtils.getString(conditionRecord, "KNUMH", stepKey) + " not supported.");
      } // switch scale mode

      // Any positive KZBZG other than 11 or 12 has already thrown, so this test passes only when
      // KZBZG is missing or not positive. A scale condition with KGRPE set therefore goes through
      // the per-type switch below instead.
      if (PricingUtils.getBoolean(conditionType, "KGRPE", Boolean.FALSE) && (scaleMode == null || scaleMode.doubleValue() < 10.0)) {
        // sumRangeValue returns null only when STUNB and STUN2 do not describe a usable range. The
        // item's NETWR then stands in, or 0 when there is no item record.
        Double accumulatedValue = sumRangeValue(itemKey, stepDescriptor);
        if (accumulatedValue == null) {
          if (tempTable != null) accumulatedValue = PricingUtils.getDouble(tempTable, "NETWR", 0.0); 
          else accumulatedValue = 0.0;
        }

        // KRECH 10 and 17 keep the unrounded sum; every other type is passed through
        // roundToCurrency with the record's WAERS.
        if (calcMode.doubleValue() != 10.0 && calcMode.doubleValue() != 17.0) {
          accumulatedValue = roundToCurrency(PricingUtils.getString(conditionRecord, "WAERS", null), accumulatedValue);
        }
        conditionRecord.put("KAWRT", accumulatedValue);
        // For KRECH 12 the amount just stored is replaced by the item quantity MGAME, converted
        // into the condition unit KMEIN when the sales unit differs.
        if (calcMode.doubleValue() == 12.0 && tempTable != null) {
          Double qty = PricingUtils.getDouble(tempTable, "MGAME", null);
          if (qty != null) {
            if (conditionUnit != null && !PricingUtils.isSameString(salesUnit, conditionUnit)) {
              qty = PricingUtils.convertUom(qty, salesUnit, conditionUnit, PricingUtils.getString(tempTable, "MATNR", null), PricingUtils.getTable(tempTable, "MARM"));
            }
            conditionRecord.put("KAWRT", PricingUtils.toDouble(qty));
          }
        }
      } else { // no condition value group
        Double amount;
        // Per KRECH: 10 and 17 take the range sum and leave KAWRT untouched when there is no
        // range. 11 falls back to NETWR and rounds to the currency. 12 uses the converted
        // quantity, and 16 copies MGAME as it is. Any other type throws IllegalStateException
        // naming the step.
        switch(calcMode.intValue()) {
          case 10: // per 1K
            amount = sumRangeValue(itemKey, stepDescriptor);
            if (amount != null) conditionRecord.put("KAWRT", PricingUtils.toDouble(amount));
            break;

          case 11:
            amount = sumRangeValue(itemKey, stepDescriptor);
            // no sub total values?
            if (amount == null) {
              if (tempTable != null) amount = PricingUtils.getDouble(tempTable, "NETWR", 0.0);
              else amount = 0.0;
            }
            conditionRecord.put("KAWRT", roundToCurrency(PricingUtils.getString(conditionRecord, "WAERS", null), amount));
            break;

          case 12:
            if (tempTable != null) {
              Double qty = PricingUtils.getDouble(tempTable, "MGAME", null);
              if (qty != null) {
                if (conditionUnit != null && !PricingUtils.isSameString(salesUnit, conditionUnit)) {
                  qty = PricingUtils.convertUom(qty, salesUnit, conditionUnit, PricingUtils.getString(tempTable, "MATNR", null), PricingUtils.getTable(tempTable, "MARM"));
                }
                conditionRecord.put("KAWRT", PricingUtils.toDouble(qty));
              }
            }
            break;

          case 17:
            amount = sumRangeValue(itemKey, stepDescriptor);
            if (amount != null) conditionRecord.put("KAWRT", PricingUtils.toDouble(amount));
            break;
            
          case 16: {
            if (tempTable != null) {
              Object quantity = tempTable.get("MGAME");
              if (quantity != null) conditionRecord.put("KAWRT", PricingUtils.toDouble(quantity));
            }
            break;
          }

          default: throw new IllegalStateException("Calculation type " + calcMode + " not supported for step " + stepKey + " of " + usageCode + "/" + procedureId + "/" + stepId);

        } // switch
      }
    } // conditionType != null
    else {
      // Without a condition type the record is forced to KRECH 12, and KAWRT is the raw MGAME
      // without unit conversion.
      conditionRecord.put("KRECH", 12.0); // no condition type means fixed value
      tempTable = document.getSubTable(itemKey);
      if (tempTable != null) {
        Object quantity = tempTable.get("MGAME");
        if (quantity != null) conditionRecord.put("KAWRT", quantity);
      }
    }

    // A KOFRA formula runs after the type-based amount and, when it yields a number, replaces
    // KAWRT. Keys '000' and '0' mean no formula, as do keys absent from exit.rules. Long keys are
    // matched by their string form.
    if (stepDescriptor.containsKey("KOFRA")) { // use formula for calculating the condition value
      Object formulaKey = stepDescriptor.get("KOFRA");
      if (formulaKey != null) {
        if (formulaKey instanceof Long) formulaKey = formulaKey.toString();
        if (!"000".equals(formulaKey) && !"0".equals(formulaKey) && exit.rules.containsKey(formulaKey)) {
          Object script = exit.rules.get(formulaKey);
          // The script receives the step descriptor and the condition record. A Double or Long
          // result is used directly, and any other non-null result is parsed as text. An
          // unparsable result is ignored, so KAWRT keeps its earlier value.
          Object tempObj = PricingUtils.runCompiled(exit.document, script, new Object[] {stepDescriptor, conditionRecord});
          if (tempObj instanceof Double) {
            formulaValue = (Double)tempObj;
          } else if (tempObj instanceof Long) {
            formulaValue = ((Long)tempObj).doubleValue();
          } else if (tempObj instanceof Object) {
            try { // parse the value for number representation
              formulaValue = Double.valueOf(tempObj.toString());
            } catch (NumberFormatException nfex) { }
          }
        }
      }
      if (formulaValue != null) conditionRecord.put("KAWRT", formulaValue);
    } // use formula for calc. value
  } // computeBaseAmount

  /** Adds the condition value to the subtotal of the item. */
  public void updateSubtotal(String itemKey, String stepId, Hashtable stepDescriptor, Hashtable conditionRecord) {
    // KZWIW picks the item field to which this record's KWERT is added. A missing or non-positive
    // indicator means the step feeds no subtotal. Indicator 12, and anything above 20, throws
    // IllegalStateException.
    int subTotalIndicator = PricingUtils.getDouble(stepDescriptor, "KZWIW", new Double(0)).intValue();
    if (subTotalIndicator <= 0) return;

    Hashtable itemRecord = document.getSubTable(itemKey);
    if (itemRecord == null) return;
    // Indicators 1 to 6 add into KZWI1 to KZWI6, 7 into BONBA, 8 into PREVA and 9 into BRTWR, each
    // starting from 0 when the field is absent. resetCalculation removes these fields, so a new
    // run starts from zero.
    switch (subTotalIndicator) {
      case 1:
        itemRecord.put("KZWI1", PricingUtils.getDouble(itemRecord, "KZWI1", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 2:
        itemRecord.put("KZWI2", PricingUtils.getDouble(itemRecord, "KZWI2", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 3:
        itemRecord.put("KZWI3", PricingUtils.getDouble(itemRecord, "KZWI3", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 4:
        itemRecord.put("KZWI4", PricingUtils.getDouble(itemRecord, "KZWI4", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 5:
        itemRecord.put("KZWI5", PricingUtils.getDouble(itemRecord, "KZWI5", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 6:
        itemRecord.put("KZWI6", PricingUtils.getDouble(itemRecord, "KZWI6", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 7:
        itemRecord.put("BONBA", PricingUtils.getDouble(itemRecord, "BONBA", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 8:
        itemRecord.put("PREVA", PricingUtils.getDouble(itemRecord, "PREVA", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 9:
        itemRecord.put("BRTWR", PricingUtils.getDouble(itemRecord, "BRTWR", new Double(0)).doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()); break;
      case 10:
        // Indicators 10 and 11 overwrite instead of adding: the value is KWERT * 10 / MGAME, so
        // KWERT 50 on a quantity of 4 stores 125.0. A missing or zero MGAME leaves the field
        // untouched.
        Double qty = PricingUtils.getDouble(itemRecord, "MGAME", null);
        if (qty != null && qty.doubleValue() != 0.0d) {
          itemRecord.put("CMPRE", new Double(PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue() * 10 / qty.doubleValue()));
        }
        break;
      case 11:
        qty = PricingUtils.getDouble(itemRecord, "MGAME", null);
        if (qty != null && qty.doubleValue() != 0.0d) {
          itemRecord.put("WAVWR", new Double(PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue() * 10 / qty.doubleValue()));
        }
        break;

      // Indicators 13 to 19 add KWERT into the per-item work values WORKD to WORKJ, kept in
      // workValues under item key and then tag. resetCalculation publishes that same table as
      // mpe_work.
      case 13: case 14: case 15: case 16: case 17: case 18: case 19: {
        String tag = "WORKD";
        switch(subTotalIndicator) {
          case 14: tag = "WORKE"; break;
          case 15: tag = "WORKF"; break;
          case 16: tag = "WORKG"; break;
          case 17: tag = "WORKH"; break;
          case 18: tag = "WORKI"; break;
          case 19: tag = "WORKJ"; break;
        }
        Double tempObj = PricingUtils.toDouble(PricingUtils.getNested(workValues, new String[] {itemKey, tag}, 0));
        PricingUtils.putNested(workValues, new String[] {itemKey, tag}, new Double(tempObj.doubleValue() + PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue()), 0);
        break;
      }

      case 20: { // sub total/total rate
        String tag = "WORKK";
        Double tempObj = PricingUtils.toDouble(PricingUtils.getNested(workValues, new String[] {itemKey, tag}, 0));
        // Unlike the other indicators, this one adds the rate KBETR, not the value, into WORKK.
        PricingUtils.putNested(workValues, new String[] {itemKey, tag}, new Double(tempObj.doubleValue() + PricingUtils.getDouble(conditionRecord, "KBETR", new Double(0)).doubleValue()), 0);
        break;
      }

      default:
        // The parameter stepId hides the field of the same name, so the message shows the failing
        // step first and then this.stepId from the constructor.
        throw new IllegalStateException("Subtotal " + subTotalIndicator + " not supported for step " + stepId + " of " + usageCode + "/" + procedureId + "/" + this.stepId);
    }
  } // updateSubtotal

  /** Adds the condition value and rate to the range totals of the item. */
  public void accumulateTotals(String itemKey, String stepId, Hashtable conditionRecord) {
    // keyFields maps a step to the range keys its values count towards; a step without an entry
    // contributes to no range. sumRangeValue later reads these totals under a key built as STUNB +
    // '_' + STUN2, so a total is reachable there only if its range key has that form.
    Hashtable accessList = PricingUtils.getTable(keyFields, stepId);
    // no access defined to store summary informations for this condition
    if (accessList == null) return;
    Enumeration enumeration = accessList.keys();
    while (enumeration.hasMoreElements()) {
      Object rangeKey = enumeration.nextElement();
      // Totals live in rangeValues under item key and then range key, and are created on first
      // use. Each call adds the record's KWERT and KBETR, so values 10 and -2 from two records
      // leave KWERT 8.
      Object tempObj = PricingUtils.getNested(rangeValues, new Object[] {itemKey, rangeKey}, 0);
      if (!(tempObj instanceof Hashtable)) { // create the totals table for the new key
        tempObj = new Hashtable();
        PricingUtils.putNested(rangeValues, new Object[] {itemKey, rangeKey}, tempObj, 0);
      }
      Hashtable totals = (Hashtable)tempObj;
      // update limit and value (New value = Old Value + Current Calculated Value)
      double sum = PricingUtils.getDouble(totals, "KWERT", 0.0);
      totals.put("KWERT", PricingUtils.getDouble(conditionRecord, "KWERT", 0.0) + sum);
      sum = PricingUtils.getDouble(totals, "KBETR", 0.0);
      totals.put("KBETR", PricingUtils.getDouble(conditionRecord, "KBETR", 0.0) + sum);
    }
  } // accumulateTotals

  /** Calculates all possible access keys to search for the condition record. */
  public Hashtable buildAccessKeys(String itemKey, Hashtable typeDescriptor, Hashtable guide, String sequenceKey, boolean detectionMode) {
    // Builds the keys under which the master data is searched: KOTAB, then '_', then each access
    // field's value padded to the field length LENG. Returns null when the table has no key info
    // or a required field yields no value, and a table of keys otherwise.
    Hashtable accessKeys = new Hashtable(); // contains all possible search keys
    Hashtable multiParts = new Hashtable(); // contains all multiple parts

    // conditionTable here is the access sequence id (KOZGF) of the type; it is used to find the
    // access fields and the hierarchical field list.
    String conditionTable = getSequenceId(typeDescriptor);
    String tableKey = PricingUtils.getString(guide, "KOTAB", null);
    boolean hierarchic = PricingUtils.getBoolean(guide, "HIERARCHICAL", Boolean.FALSE);
    Hashtable tabKeys = getTableKeyInfo(tableKey); // getting the keys informations
    if (tabKeys == null || tabKeys.size() == 0) return null;
    String compositeKey = tableKey + "_"; // start the assembly of the key with the table name

    boolean wildcardFound = false; // only one wildcard in a search key allowed
    boolean incomplete = false;
    // build up all the access keys by reading the field information
    Hashtable queryKeyFields = getAccessField(conditionTable, sequenceKey);
    String[] fields = StringUtils2.sortedKeys(queryKeyFields, true, null, null);
    for (int counter = 0; counter < fields.length; counter++) {
      Hashtable partTable = PricingUtils.getTable(queryKeyFields, fields[counter]);
      String accessKeyPart = "";
      String fieldType = PricingUtils.getString(partTable, "QUSTR", "");
      String fieldName = PricingUtils.getString(partTable, "QUFNA", "");
      String keyField = PricingUtils.getString(partTable, "ZIFNA", null);
      String fieldStatus = PricingUtils.getString(partTable, "FSTST", null);
      Boolean multiple = PricingUtils.getBoolean(partTable, "MULTI", Boolean.FALSE);
      Boolean continueInit = PricingUtils.getBoolean(partTable, "KZINI", Boolean.FALSE);

      // do not build up the date field
      if ("B".equals(fieldStatus) || "C".equals(fieldStatus) || "DATBI".equals(keyField)) continue;

      // Every remaining field must have key info with LENG, because the padding width comes from
      // it. A missing entry throws IllegalStateException naming the sequence and the access step.
      Hashtable tempTable = PricingUtils.getTable(tabKeys, keyField);
      if (tempTable == null) throw new IllegalStateException("Table key information not available. Access Sequence " + conditionTable + "/" + sequenceKey);
      Long length = PricingUtils.getLong(tempTable, "LENG", null); // data type length
      Vector fieldNames = null;
      if (hierarchic && hierarchicalFields.containsKey(conditionTable)) fieldNames = (Vector)hierarchicalFields.get(conditionTable);

      String value;
      // In a hierarchical access step outside detection mode, fields listed in hierarchicalFields
      // become '*'. wildcardFound stays set until a field with a real value clears it. A run of
      // adjacent hierarchical fields therefore collapses to one '*', and the later fields add
      // nothing to the key.
      if (hierarchic && !detectionMode && fieldNames != null && fieldNames.contains(keyField)) {
        if (wildcardFound) continue;
        value = "*"; // wildcard in access key
        wildcardFound = true;
      } else {
        // KOMK and KOMKG fields read the document header, and KOMP and KOMPG fields read the item
        // (skipped in detection mode). A field with neither source nor name takes its constant
        // from QUDIW. Any other field has no value, and in detection mode it is left out of the
        // key altogether.
        if ("KOMK".equals(fieldType) || "KOMKG".equals(fieldType)) { // document field
          value = null;
          Object tempObj = document.getValue(fieldName);
          if (tempObj != null) value = tempObj.toString();
        } else if (("KOMP".equals(fieldType) || "KOMPG".equals(fieldType)) && !detectionMode) { // position field
          Object tempObj = document.getNestedValue(itemKey, fieldName);
          value = tempObj != null ? tempObj.toString() : null;
        } else if ("".equals(fieldType) && "".equals(fieldName)) {
          value = PricingUtils.getString(partTable, "QUDIW", null);
          if (value == null) value = null;
        } else {
          value = null;
          if (detectionMode) {
            wildcardFound = false;
            continue;
          }
        }
        wildcardFound = false;
      }

      // A non-empty value is used unless it is a lone ';' on a multiple field. Otherwise the key
      // is given up as incomplete when the value was that ';', when KZINI is not set, or when the
      // field is multiple. Only an empty value on a non-multiple KZINI field goes on, padded to
      // blanks of length LENG.
      if (value != null && !"".equals(value) && (!";".equals(value) || multiple != Boolean.TRUE)) {
        accessKeyPart = value;
      } else if (value != null && !"".equals(value) || !continueInit || multiple) {
        incomplete = true;
        break;
      }

      String keyPart;
      // A multiple field leaves the placeholder '__' + field name + '__' in the key and stores its
      // ';'-separated values in multiParts under that placeholder. Each value loses one leading
      // '-' and then one leading '+', so '-12;+34' yields the parts 12 and 34, each padded to
      // LENG. Empty parts are skipped.
      if (multiple) {
        // start a new list of parts with the field name
        keyPart = "__" + keyField + "__";
        Hashtable parts = new Hashtable();
        Enumeration enumeration = ScriptInterpreter.splitToTable(accessKeyPart, ";").elements();
        while (enumeration.hasMoreElements()) {
          String part = (String)enumeration.nextElement();
          if (part == null || part.length() == 0) continue;
          // a leading sign is removed
          if (part.charAt(0) == '-' && part.length() > 1) part = part.substring(1);
          if (part.charAt(0) == '+' && part.length() > 1) part = part.substring(1);
          // transform the key part to a fixed width string
          String padded = PricingUtils.padString(part, " ", length.doubleValue(), false);
          parts.put(padded, padded);
        }
        multiParts.put(keyPart, parts); // table with hashtables for all multiple fields
      } else {
        // transform the key part to a fixed width string
        keyPart = PricingUtils.padString(accessKeyPart, " ", length.doubleValue(), false);
      }
      compositeKey = compositeKey + keyPart;
    } // all possible search keys
    if (!incomplete) {
      // trim drops the blanks that padding added after the last field.
      String key = compositeKey.trim();
      // get all possible key combinations of the multi parts
      if (multiParts.size() > 0) return session.nestTable(multiParts, key);

      // Without multiple fields the result holds the single key, mapped to itself.
      accessKeys.put(key, key);
      return accessKeys;
    }
    // An incomplete key yields null, which findMatchingRecords treats as no search for this access
    // step.
    return null;
  } // buildAccessKeys

  /** Registers a condition record of an item under its group key. */
  public void registerItem(Object itemKey, Object stepId, Object groupKey, Hashtable conditionRecord) {
    // Appends the record to the list of its group key in stepItems, creating the list on first
    // use; a record registered twice appears twice. POSNR and STUNR are written onto the record
    // because calculateConditions later reads them to know which item and step to post to, and
    // then removes them. The group key must not be null, as Hashtable rejects null keys.
    Object tempObj;
    conditionRecord.put("POSNR", itemKey);
    conditionRecord.put("STUNR", stepId);

    tempObj = null;
    // search the right list to put the condition record
    if (!stepItems.containsKey(groupKey)) {
      tempObj = new Vector();
      stepItems.put(groupKey, tempObj);
    } else {
      tempObj = stepItems.get(groupKey);
    }
    ((Vector)tempObj).add(conditionRecord);
  }

  /** Calculates the grouping of the respective condition record. */
  public Object resolveGroupKey(Hashtable transformedValues, Hashtable typeDescriptor, Hashtable conditionRecord) {
    // The group key defaults to the record's KNUMH and is null when neither KNUMH nor a script
    // result exists. A GRLNR script in exit.lookups may supply another key ('000' and '0' mean
    // none, and Long keys are matched as strings). A script key is accepted only when it is
    // non-blank after trimming. evaluateItems passes the step descriptor as transformedValues.
    String groupKey = null;
    String numh = PricingUtils.getString(conditionRecord, "KNUMH", null);

    if (typeDescriptor != null && typeDescriptor.containsKey("GRLNR")) {
      Object grlnrKey = typeDescriptor.get("GRLNR");
      if (grlnrKey != null) {
        if (grlnrKey instanceof Long) grlnrKey = grlnrKey.toString();
        if (!"000".equals(grlnrKey) && !"0".equals(grlnrKey) && exit.lookups.containsKey(grlnrKey)) {
          Object script = exit.lookups.get(grlnrKey);
          groupKey = PricingUtils.toStringOrNull(PricingUtils.runCompiled(exit.document, script, new Object[] {transformedValues, conditionRecord}));
        }
      }
      if (groupKey != null) {
        String trimmed = groupKey.trim(); // accept the calculated group key
        if (trimmed.length() > 0) numh = trimmed;
      }
    }
    return numh;
  } // search group id; default: groupKey = NUMH

  public Hashtable buildConditionRecord(String itemKey, String stepId, Hashtable typeDescriptor, Hashtable accessRecord, Object conditionId) throws PricingException {
    Object tempObj;

    Hashtable result = new Hashtable();
    // The empty record is stored in document.nestedTables under item key, step id and condition id
    // before it is filled, so later puts go into that same object. evaluateItems afterwards
    // replaces the step's table with its own results table, which holds these records.
    PricingUtils.putNested(document.nestedTables, new String[] {itemKey,stepId,conditionId.toString()}, result, 0);
    // copy the important condition info to do not access the type table all the time
    tempObj = PricingUtils.getBoolean(typeDescriptor, "KOBLI", Boolean.valueOf(false));
    if (tempObj != null) result.put("KOBLI", tempObj);
    tempObj = PricingUtils.getString(typeDescriptor, "DRUKZ", null);
    if (tempObj != null) result.put("DRUKZ", tempObj);

    if (accessRecord != null) {
      tempObj = PricingUtils.getString(accessRecord, "KNUMH", null);
      if (tempObj != null) result.put("KNUMH", tempObj);
      tempObj = PricingUtils.getString(accessRecord, "VAKEY", null);
      if (tempObj != null) result.put("VAKEY", tempObj);

      // Only the first non-null KONP entry in Hashtable enumeration order is copied, so with
      // several entries the choice is not fixed. For usage 'A', the search path has already
      // rejected records that do not have exactly one entry.
      tempObj = PricingUtils.getTable(accessRecord, "KONP");
      if (tempObj != null) {
        Enumeration enumeration = ((Hashtable)tempObj).keys();
        Hashtable guide = null;
        while (enumeration.hasMoreElements()) {
          guide = PricingUtils.getTable((Hashtable)tempObj, enumeration.nextElement());
          if (guide != null) break;
        }

        if (guide != null) {
          tempObj = guide.get("KBETR");
          // KBETR is normalised to Double. KRECH, KZBZG and STFKZ are read as Double and copied
          // only when present, while KMEIN, KPEIN and KONMS are copied as stored.
          if (tempObj != null) result.put("KBETR", PricingUtils.toDouble(tempObj));

          tempObj = guide.get("KMEIN");
          if (tempObj != null) result.put("KMEIN", tempObj);

          tempObj = guide.get("KPEIN");
          if (tempObj != null) result.put("KPEIN", tempObj);

          Double tempDouble = PricingUtils.getDouble(guide, "KRECH", null);
          if (tempDouble != null) result.put("KRECH", tempDouble);

          tempDouble = PricingUtils.getDouble(guide, "KZBZG", null);
          if (tempDouble != null) result.put("KZBZG", tempDouble);

          tempDouble = PricingUtils.getDouble(guide, "STFKZ", null);
          if (tempDouble != null) result.put("STFKZ", tempDouble);

          tempObj = guide.get("KONMS");
          if (tempObj != null) result.put("KONMS", tempObj);
        }
      }
    }
    return result;
  } // buildConditionRecord

  /** Searches the condition records for the given access keys. */
  public Hashtable searchConditionRecords(String itemKey, Hashtable typeDescriptor, String date, Hashtable accessKeys, Hashtable reserveKeys, boolean matchcode, boolean hierarchic, Hashtable guide) {
    // Queries the condition's master-data table and returns the found records that pass
    // isConditionValid. Results are keyed by record id, or by access step and then id when
    // reserveKeys is given. The caller's accessKeys table is consumed: both the chunked path and a
    // single query that returns a table leave it empty.
    if (accessKeys.size() == 0) return null;
    Object tempObj;

    // typeDescriptor receives the step descriptor from findMatchingRecords. Its KSCHL gives the
    // condition type, whose RKSCHL (or KSCHL itself when RKSCHL is absent) is looked up in
    // sequenceIds to get the table id. No id means no search.
    String conditionTable = getConditionCode(typeDescriptor);
    Hashtable conditionType = getConditionType(typeDescriptor);
    String rksId = PricingUtils.getString(conditionType, "RKSCHL", conditionTable);
    Long tableId = PricingUtils.getLong(sequenceIds, rksId, null);
    if (tableId == null) return null;

    // The request holds an and-table whose entry '0' carries col, op 'in' and val. col is filter1
    // for matchcode searches, filter2 for hierarchic ones and key otherwise. A hierarchic search
    // first asks only for keys, and fetches full records later for the winners.
    Hashtable request = new Hashtable();
    Hashtable conditionTree = new Hashtable();
    if (matchcode) {
      conditionTree.put("col", "filter1");
    } else if (hierarchic) {
      conditionTree.put("col", "filter2");
    } else {
      conditionTree.put("col", "key");
    }
    conditionTree.put("op", "in");
    Hashtable andTable = new Hashtable(); andTable.put("0", conditionTree);
    request.put("and", andTable);

    Hashtable options = new Hashtable();
    if (hierarchic) options.put("result", "key");
    else options.put("result", "all");

    Hashtable tempTable;
    // With more than 500 keys, keys are moved into batches. A batch is queried whenever it reaches
    // 500 or the remainder drops to 500, and the last 500 or fewer are queried as they stand. For
    // 1200 keys this gives queries of 500, 200 and 500 keys.
    int rest = accessKeys.size();
    // query the keys in chunks of 500
    if (rest > 500) {
      tempTable = new Hashtable();

      Hashtable backupTable = new Hashtable();
      // Keys are iterated from a copy because the loop removes them from accessKeys.
      Enumeration keys = StringUtils2.copyOf(accessKeys.keys());
      while (rest > 500) {
        tempObj = keys.nextElement();
        backupTable.put(tempObj, accessKeys.get(tempObj));

        accessKeys.remove(tempObj);
        rest--;

        if (backupTable.size() >= 500 || rest <= 500) {
          conditionTree.put("val", backupTable);

          tempObj = session.findMasterdata(tableId, null, request, options);
          if (tempObj instanceof Hashtable) {
            Hashtable found = (Hashtable)tempObj;
            StringUtils2.putAll(found, tempTable);

            found.clear();
          }
          backupTable.clear();
        }
      }
      if (accessKeys.size() > 0) {
        conditionTree.put("val", accessKeys);

        tempObj = session.findMasterdata(tableId, null, request, options);
        if (tempObj instanceof Hashtable) {
          Hashtable found = (Hashtable)tempObj;
          StringUtils2.putAll(found, tempTable);

          found.clear();
        }
        accessKeys.clear();
      }
    } else {
      conditionTree.put("val", accessKeys);

      tempObj = session.findMasterdata(tableId, null, request, options);
      if (tempObj instanceof Hashtable) {
        tempTable = (Hashtable)tempObj;

        accessKeys.clear();
      } else {
        return null; // No search matches found
      }
    }
    if (tempTable == null || tempTable.size() == 0) return null; // No search matches found

    // hierarchic search performed
    if (hierarchic) {
      // Ranks the found keys by comparing their status A key fields with the document. Each
      // field's position in the key is derived from the field lengths, fields are grouped into
      // levels by MBWRT, and levels are checked from the lowest MBWRT up.
      Hashtable winner = new Hashtable();
      Hashtable rangeTable = new Hashtable();
      String tableName = PricingUtils.getString(guide, "KOTAB", null);
      Hashtable fieldTable = getAccessField(PricingUtils.getString(guide, "KOZGF", null), PricingUtils.getString(guide, "KOLNR", null));
      Hashtable tabKeys = getTableKeyInfo(tableName);

      // fields of the same priority per level (only key fields A are relevant)
      Hashtable backupTable2 = new Hashtable();

      String[] keys = StringUtils2.sortedKeys(fieldTable, true, null, null);
      // offset of the field in the access key
      double offset = tableName.length() + 1;

      // build up array of level sort representation
      for (int g = 0; g < keys.length; g++) {
        String fkey = keys[g];
        Hashtable field = (Hashtable)fieldTable.get(fkey);

        String fieldStatus = PricingUtils.getString(field, "FSTST", null);
        String fieldName = PricingUtils.getString(field, "ZIFNA", null);
        Long length = PricingUtils.getLong(PricingUtils.getTable(tabKeys, fieldName), "LENG", null);
        // Offsets count from just after KOTAB and '_': for KOTAB 'T1' the first field starts at 3
        // and, with lengths 4 and 10, the next at 7. The walk stops at the first field without
        // LENG or named KFRST, DATBI or KBSTAT. Fields after it get no offset and join no level.
        if (length == null || "KFRST".equals(fieldName) || "DATBI".equals(fieldName)
         || "KBSTAT".equals(fieldName)) break;

        if ("A".equals(fieldStatus)) { // is the field relevant for hierarchic search
          Double mbwrt = PricingUtils.getDouble(field, "MBWRT", null); // referring to the requested priority
          if (mbwrt != null) {
            Hashtable levelFields;
            if (backupTable2.containsKey(mbwrt)) {
              levelFields = (Hashtable)backupTable2.get(mbwrt);
            } else {
              levelFields = new Hashtable();
              backupTable2.put(mbwrt, levelFields);
            }
            levelFields.put(fkey, field);
          }
        }
        field.put("OFFSET", offset);
        offset += length.intValue();
      }

      Vector candidateRecords = new Vector();
      Hashtable matchCounter = new Hashtable();

      // Insertion sort of the distinct MBWRT values into ascending order: keys arriving as 3, 1, 2
      // end as [1, 2, 3].
      int arraySize = backupTable2.size();
      Double[] levels = new Double[arraySize];
      // first sort the levels
      Enumeration enumeration = backupTable2.keys();
      while (enumeration.hasMoreElements()) {
        Double keyStepRelation = (Double)enumeration.nextElement();

        for (int counter = 0; counter < arraySize; counter++) {
          if (levels[counter] == null) {
            levels[counter] = keyStepRelation;
            break;
          }
          if (levels[counter].compareTo(keyStepRelation) > 0) { // move entries of array to make room for the lower value
            for (int i = arraySize - 2; i >= counter; i--) {
              levels[i + 1] = levels[i];
            }
            levels[counter] = keyStepRelation;
            break;
          }
        }
      }

      Vector validList = null;
      Vector selectedRecords = null;

      // Each level starts a fresh selection. A record whose field is blank, or whose key is too
      // short to contain the field, stays selected without scoring. A non-blank field that differs
      // from the document value drops the record from every list and from tempTable, and a match
      // scores the level.
      for (int counter = 0; counter < arraySize; counter++) {
        Hashtable levelFields = (Hashtable)backupTable2.get(levels[counter]);
        selectedRecords = new Vector(); // reset the 'new buffer'

        Enumeration recordKeys = StringUtils2.copyOf(tempTable.keys());
        while (recordKeys.hasMoreElements()) {
          String fkey = (String)recordKeys.nextElement(); // the access key
          // Records join candidateRecords at the first level and leave it on their first match, so
          // what remains are records that never matched a non-blank field.
          if (counter == 0) candidateRecords.add(fkey);

          // apply the search keys of one level
          Enumeration enumeration2 = levelFields.keys();
          while (enumeration2.hasMoreElements()) {
            Hashtable packTable = (Hashtable)levelFields.get((String)enumeration2.nextElement());
            String fieldStatus = PricingUtils.getString(packTable, "FSTST", null);
            String fieldName = PricingUtils.getString(packTable, "ZIFNA", null);
            String informationOrigin = PricingUtils.getString(packTable, "QUSTR", null);
            String informationFieldName = PricingUtils.getString(packTable, "QUFNA", null);
            Long length = PricingUtils.getLong(PricingUtils.getTable(tabKeys, fieldName), "LENG", null);
            Double fieldOffset = PricingUtils.getDouble(packTable, "OFFSET", null);

            // does the field exist?
            if (fkey.length() < length.intValue() + fieldOffset.intValue()) {
              if (!selectedRecords.contains(fkey)) selectedRecords.add(fkey);
              continue;
            }

            String recordEntry = fkey.substring(fieldOffset.intValue(), length.intValue() + fieldOffset.intValue()); if (recordEntry != null) recordEntry = recordEntry.trim();
            String condValue = null;

            if (("KOMK".equals(informationOrigin) || "KOMKG".equals(informationOrigin))) {
              tempObj = document.getValue(informationFieldName);
              if (tempObj != null) condValue = tempObj.toString();
            } else if (("KOMP".equals(informationOrigin) || "KOMPG".equals(informationOrigin))) {
              tempObj = document.getNestedValue(itemKey, informationFieldName);
              if (tempObj != null) condValue = tempObj.toString();
            }

            if ("A".equals(fieldStatus)) { // is the field relevant for hierarchic search
              if (!StringUtils2.isEmpty(recordEntry)) {
                if (!recordEntry.equals(condValue)) {
                  // doesn't match: the record is dropped
                  candidateRecords.removeElement(fkey);
                  selectedRecords.removeElement(fkey);
                  if (validList != null && validList.contains(fkey)) validList.removeElement(fkey);
                  tempTable.remove(fkey);
                  break;
                }
                candidateRecords.removeElement(fkey);
                // A match ORs in 2 to the power (number of levels - level index). With three
                // levels, a match at the first level adds 8, the second 4 and the third 2. A
                // record matching the first and third levels scores 10, and a first-level match
                // outranks all lower ones combined.
                if (!selectedRecords.contains(fkey)) selectedRecords.add(fkey);
                // weight of the matching level
                if (!matchCounter.containsKey(fkey)) matchCounter.put(fkey, new Integer((int)Math.pow(2.0, arraySize - counter)));
                else matchCounter.put(fkey, new Integer(((Integer)matchCounter.get(fkey)).intValue() | (int)Math.pow(2.0, arraySize - counter)));
              } else { // Recordfield = ""
                if (!selectedRecords.contains(fkey)) selectedRecords.add(fkey);
              }
            }
          } // all search keys
        } // search fkey in tempTable
        // When a level selects anything, records kept by the previous level but not by this one
        // are removed from tempTable. A level that selects nothing leaves the previous selection
        // in force.
        if (selectedRecords.size() > 0) {
          // all records which were not selected in this step must be removed
          if (validList != null) {
            for (Enumeration enumeration2 = validList.elements(); enumeration2.hasMoreElements();) {
              tempObj = enumeration2.nextElement();
              if (!selectedRecords.contains(tempObj)) tempTable.remove(tempObj);
            }
          }
          validList = selectedRecords;
        }
      } // all hierarchic search levels
      // The winners are the last level's selection, after never-matched candidates are removed
      // from tempTable. Failing that, they are the last non-empty selection, and failing that,
      // every candidate. With no levels at all every list stays empty, and the method returns
      // null.
      if (selectedRecords != null && selectedRecords.size() > 0) {
        // remove all candidates from list to get ONLY the winners
        if (candidateRecords.size() > 0)
          for (enumeration = candidateRecords.elements(); enumeration.hasMoreElements();) tempTable.remove(enumeration.nextElement());
        for (enumeration = selectedRecords.elements(); enumeration.hasMoreElements();) {
          tempObj = enumeration.nextElement();
          winner.put(tempObj, tempObj);
        }
      } else if (validList != null && validList.size() > 0) {
        for (enumeration = validList.elements(); enumeration.hasMoreElements();) {
          tempObj = enumeration.nextElement();
          winner.put(tempObj, tempObj);
        }
      } else if (candidateRecords.size() > 0) {
        // use full key set if no preferred condition record was found
        for (enumeration = candidateRecords.elements(); enumeration.hasMoreElements(); ) {
          tempObj = enumeration.nextElement();
          winner.put(tempObj, tempObj);
        }
      }

      // Among several winners only those with the highest score are kept, ties included. Winners
      // without a score are ignored here, and if none scored, all winners stay.
      if (winner.size() > 1) { // take the keys with the highest rank
        int maxCount = 0;
        for (enumeration = winner.keys(); enumeration.hasMoreElements(); ) {
          tempObj = enumeration.nextElement();
          if (!matchCounter.containsKey(tempObj)) continue;
          int bv = ((Integer)matchCounter.get(tempObj)).intValue();
          if (maxCount == bv) {
            rangeTable.put(tempObj, tempObj);
          }
          if (maxCount < bv) {
            rangeTable.clear();
            rangeTable.put(tempObj, tempObj);
            maxCount = bv;
          }
        }
      }

      if (rangeTable.size() <= 0) { // if no match use all winners
        rangeTable = winner;
      }

      if (rangeTable.size() == 0) return null;

      // retrieve selected key values anew
      options.put("result", "all");
      conditionTree.put("col", "key");
      conditionTree.put("val", rangeTable);

      tempObj = session.findMasterdata(tableId, null, request, options);
      if (!(tempObj instanceof Hashtable)) return null;
      tempTable = (Hashtable)tempObj;
      if (tempTable == null || tempTable.size() == 0) return null; // No search matches found
    } // hierarchic selection

    // Collects the records from each entry's data table. COUNT, given as String or Long, tells
    // whether data holds several records keyed by id or is itself one record. An unreadable COUNT
    // counts as 0, and COUNT is removed before the records are stored.
    Hashtable conditionTable2 = new Hashtable();
    Enumeration enumeration = tempTable.keys();
    while (enumeration.hasMoreElements()) {
      String key = enumeration.nextElement().toString();
      Hashtable data = PricingUtils.getTable((Hashtable)tempTable.get(key), "data");
      String fileName;
      // With reserveKeys, the result is nested under the access step that built the key. In
      // matchcode mode the step is looked up by the entry's filter1 value instead, when the entry
      // has one.
      if (reserveKeys instanceof Hashtable) {
        fileName = (String)reserveKeys.get(key);
        if (matchcode) {
          String filterKey = PricingUtils.getString((Hashtable)tempTable.get(key), "filter1", null);
          if (filterKey != null && filterKey.length() > 0) {
            fileName = (String)reserveKeys.get(filterKey);
          }
        }
      } else {
        fileName = null;
      }

      int count = 0;
      _conditionCounter: {
        try {
          tempObj = data.get("COUNT");
          count = tempObj instanceof String ? Integer.parseInt((String)tempObj) : 0;
        } catch (Exception ex) { break _conditionCounter; }
        try {
          if (tempObj instanceof Long) count = ((Long)tempObj).intValue();
        } catch (Exception ex) { }
      }
      data.remove("COUNT");

      // The segment taken by nthSegment(key, '_', 0) is passed as the table code to
      // isConditionValid; keys built by buildAccessKeys start with KOTAB and '_'.
      String conditionId = ScriptInterpreter.nthSegment(key, "_", 0L);
      if (count > 1) { // several condition records
        Enumeration enum2 = data.keys();
        while (enum2.hasMoreElements()) {
          String guideId = (String)enum2.nextElement();
          Hashtable record = (Hashtable)data.get(guideId);
          // VAKEY records the access key on the record. applyScaledRate requires it and passes it
          // to findConditionRecord, and the campaign check in calculateConditions reads it.
          record.put("VAKEY", key);

          if (!isConditionValid(conditionId, date, record)) continue;
          if (fileName != null) PricingUtils.putNested(conditionTable2, new String[] {fileName, guideId}, record, 0);
          else PricingUtils.putNested(conditionTable2, new String[] {guideId}, record, 0);
        }
      } else { // use only one condition record
        boolean match = isConditionValid(conditionId, date, data);
        // A single record is stored under its KNUMH, and it is dropped when isConditionValid
        // rejects it.
        String guideId = PricingUtils.getString(data, "KNUMH", null);
        data.put("VAKEY", key);
        if (match) {
          if (fileName != null) PricingUtils.putNested(conditionTable2, new String[] {fileName, guideId}, data, 0);
          else PricingUtils.putNested(conditionTable2, new String[] {guideId}, data, 0);
        }
      }
    } // return the identified conditions
    return conditionTable2;
  } // searchConditionRecords

  /**
   * ACCESS_MODE decides the base answer. Blank means yes exactly when the condition type has an
   * access sequence, and N or '-' mean no. C hands that access-sequence flag to
   * exit.evaluateCondition. Any other value, null included, hands it a flag that is true unless
   * KSTAT is set, and false when there is no access sequence.
   */
  public boolean isItemAccessible(String itemKey, Hashtable stepDescriptor) {
    Boolean result;

    Hashtable conditionDescriptor = getConditionType(stepDescriptor);
    String accessCondition = PricingUtils.getString(stepDescriptor, "ACCESS_MODE", null);
    if ("".equals(accessCondition) || " ".equals(accessCondition)) {
      result = hasAccessSequence(conditionDescriptor) ? Boolean.TRUE : Boolean.FALSE;
    } else if ("N".equals(accessCondition)) { // not required
      result = Boolean.FALSE;
    } else if ("-".equals(accessCondition)) {
      result = Boolean.FALSE;
    } else if ("C".equals(accessCondition)) { // CALL specific exit
      Boolean condAccessRequired = hasAccessSequence(conditionDescriptor) ? Boolean.TRUE : Boolean.FALSE;
      result = exit.evaluateCondition(itemKey, stepDescriptor.get("STUNR"), condAccessRequired);
    } else { // search
      Boolean condAccessRequired = PricingUtils.getBoolean(stepDescriptor, "KSTAT", Boolean.FALSE) ? Boolean.FALSE : Boolean.TRUE;
      condAccessRequired = !condAccessRequired.booleanValue() || hasAccessSequence(conditionDescriptor) ? condAccessRequired : Boolean.FALSE;

      result = exit.evaluateCondition(itemKey, stepDescriptor.get("STUNR"), condAccessRequired);
    }

    // check KOBED
    if (result && stepDescriptor.containsKey("KOBED")) {
      // A KOBED requirement can only lower the answer. A false flag in conditionFlags (a missing
      // flag counts as true) or a negative exit.checkBuffered makes the item inaccessible for this
      // step.
      Object kobedId = stepDescriptor.get("KOBED");
      if (!PricingUtils.getBoolean(conditionFlags, kobedId.toString(), Boolean.TRUE)) result = Boolean.FALSE;
      else if (!exit.checkBuffered(kobedId, itemKey, stepDescriptor)) result = Boolean.FALSE;
    }
    return result.booleanValue();
  } // isItemAccessible

  /** Checks the items and validity dates of the found condition records. */
  public boolean isConditionValid(String conditionId, String date, Hashtable conditionRecord) {
    // Decides whether a found record may be used. It checks the usage 'A' item count, then the
    // validity period when the table has a DATBI key, and finally runs pricingScript, which can
    // override the result either way. Each rejection before the script is logged at level 10.
    Boolean valid = Boolean.TRUE;
    String numh = PricingUtils.getString(conditionRecord, "KNUMH", "");

    // is there exactly 1 item?
    if (usageCode == 'A') {
      // Three distinct messages, numbered (1) to (3), tell apart a missing KONP, a KONP that is
      // not a table, and an empty one. More than one entry is rejected with its count in the
      // message.
      if (!conditionRecord.containsKey("KONP")) {
        valid = Boolean.FALSE;
        messages.log((byte) 10, "Condition record " + numh + " found but has no items (1).");
      } else {
        Hashtable temp = PricingUtils.getTable(conditionRecord, "KONP");
        if (temp == null) {
          valid = Boolean.FALSE;
          messages.log((byte) 10, "Condition record " + numh + " found but has no items (2).");
        } else if (temp.size() < 1) {
          valid = Boolean.FALSE;
          messages.log((byte) 10, "Condition record " + numh + " found but has no items (3).");
        } else if (temp.size() > 1) {
          valid = Boolean.FALSE;
          messages.log((byte) 10, "Condition record " + numh + " found but has invalid number of items (" + temp.size() + ").");
        }
      }
    }

    // conditionId must have an entry in tableKeyInfo. Dates are compared as integers, so date must
    // consist of digits only, or parseInt throws. Any one VALIDITY period containing the date,
    // bounds inclusive, validates the record.
    if (valid == Boolean.TRUE && getTableKeyInfo(conditionId).containsKey("DATBI")) {
      int reqDate = Integer.parseInt(date);

      valid = Boolean.FALSE;
      Hashtable temp = PricingUtils.getTable(conditionRecord, "VALIDITY");
      if (temp != null) {
        Enumeration en = temp.keys();
        while (en.hasMoreElements() && valid == Boolean.FALSE) {
          Hashtable period = PricingUtils.getTable(temp, en.nextElement());
          if (period == null) continue;
          int fromDate = Integer.parseInt(PricingUtils.getString(period, "DATAB", "99991231"));
          int toDate = Integer.parseInt(PricingUtils.getString(period, "DATBI", "19700101"));
          if (reqDate >= fromDate && reqDate <= toDate) valid = Boolean.TRUE;
        }
      }
      if (valid == Boolean.FALSE) messages.log((byte) 10, "Condition record " + numh + " found but is not valid on " + date + ".");
    }

    if (valid == Boolean.TRUE) {
      getTableKeyInfo(conditionId).containsKey("KFRST");
    }

    boolean result = valid;
    // pricingScript gets null, null, the table code, the date, the record and the result so far. A
    // Boolean replaces the result, text replaces it only when it reads true or false ignoring
    // case, and anything else keeps it.
    if (exit.pricingScript != null) {
      Object response = PricingUtils.runCompiled(exit.document, exit.pricingScript, new Object[] {null, null, conditionId, date, conditionRecord, result});
      if (response instanceof Boolean) {
        result = (Boolean)response;
      } else if (response instanceof String) {
        String text = (String)response;
        if ("true".equalsIgnoreCase(text)) result = true;
        else if ("false".equalsIgnoreCase(text)) result = false;
      }
    }
    return result;
  } // isConditionValid

  /**
   * Returns the usable records of a step numbered '1', '2' and so on, in access-step order. It
   * returns null when there is no condition type, item key, access sequence or PRSDT date, and an
   * empty table when nothing was found. The records of an exclusive step (KZEXL) end the search
   * and are returned alone, renumbered from 1.
   */
  public Hashtable findMatchingRecords(String itemKey, String stepId, Hashtable stepDescriptor, boolean checkMatchcode) {
    Hashtable typeDescriptor = getConditionType(stepDescriptor);
    if (typeDescriptor == null || itemKey == null) return null; // deactivated/inactive step

    Hashtable sortedResults = null;
    boolean useHierarchy = PricingUtils.getBoolean(typeDescriptor, "HIERARCHICAL", Boolean.FALSE);
    // loadDescriptors sets HIERARCHICAL on the type when any of its access steps is hierarchical.
    // Such types are searched step by step; all others are searched in one combined query.
    if (useHierarchy) {
      sortedResults = new Hashtable(); int sortId = 0;

      Hashtable guide = getConditionType(stepDescriptor);
      Hashtable accessSequence = getAccessSequence(guide);
      if (guide == null || accessSequence == null) return null;
      String[] sequenceSorted = StringUtils2.sortedKeys(accessSequence, true, null, null);

      Hashtable itemRecord = document.getSubTable(itemKey);
      String date = PricingUtils.getString(itemRecord, "PRSDT", null);
      if (date == null) return null;

      // loop over all access steps maybe a stopper is set
      for (int g = 0; g < sequenceSorted.length; g++) {
        String sequenceKey = sequenceSorted[g]; // the current access step
        Hashtable sequenceStep = getSubTable(accessSequence, sequenceKey);

        // Each access step is searched separately; when the step itself is hierarchical, the
        // ranking of searchConditionRecords is used. checkMatchcode is passed to buildAccessKeys
        // as its detectionMode.
        boolean detectionMode = PricingUtils.getBoolean(sequenceStep, "HIERARCHICAL", Boolean.FALSE);
        // An access step with a KOBED requirement is skipped when its flag is false (a missing
        // flag counts as true) or exit.checkBuffered rejects it.
        String kobed = PricingUtils.getString(sequenceStep, "KOBED", null);
        if (kobed != null && (PricingUtils.getBoolean(conditionFlags, kobed, Boolean.TRUE).booleanValue() == false
            || exit.checkBuffered(kobed, itemKey, stepDescriptor) == false)) continue;

        // get all possible access keys to search the condition record
        Hashtable keySet = buildAccessKeys(itemKey, guide, sequenceStep, sequenceKey, checkMatchcode);

        if ((keySet != null) && (keySet.size() > 0)) {
          Hashtable matchingKeys = searchConditionRecords(itemKey, stepDescriptor, date, keySet, null, checkMatchcode, detectionMode, sequenceStep);

          if (matchingKeys == null || matchingKeys.size() <= 0) continue;

          if (PricingUtils.getBoolean(sequenceStep, "KZEXL", Boolean.FALSE).booleanValue()) { // exclusive: stop at the first access with records
            Hashtable exclusiveResults = new Hashtable();
            int exclusiveId = 0;
            String[] keys = StringUtils2.sortedKeys(matchingKeys, true, null, null);
            for (int c = 0; c < keys.length; c++) {
              exclusiveId++;
              exclusiveResults.put("" + exclusiveId, matchingKeys.get(keys[c]));
            }
            return exclusiveResults;
          }

          // Numbering continues across access steps, so one record from the first step and two
          // from the second are numbered '1', '2' and '3'.
          String[] keys = StringUtils2.sortedKeys(matchingKeys, true, null, null);
          for (int c = 0; c < keys.length; c++) {
            sortId++;
            sortedResults.put("" + sortId, matchingKeys.get(keys[c]));
          }
        } // valid search table
      } // for all used access sequences
    } else { // not hierarchic search: combine all relevant access sequences
      sortedResults =  new Hashtable(); int sortId = 0;

      // reserveKeys maps each access key to the access step that built it, so the single query
      // below can return results grouped by step. A key built by two steps is credited to the
      // later one.
      Hashtable reserveKeys = new Hashtable();

      Hashtable guide = getConditionType(stepDescriptor);
      Hashtable accessSequence = getAccessSequence(guide);
      if (guide == null || accessSequence == null) return null;
      String[] sequenceSorted = StringUtils2.sortedKeys(accessSequence, true, null, null);

      Hashtable itemRecord = document.getSubTable(itemKey);
      String date = PricingUtils.getString(itemRecord, "PRSDT", null);
      if (date == null) return null;

      // get all keys and assign the access steps to the keys
      Hashtable accessKeys, searchKeys = new Hashtable();
      for (int g = 0; g < sequenceSorted.length; g++) {
        String sequenceKey = sequenceSorted[g]; // the current access step
        Hashtable sequenceStep = getSubTable(accessSequence, sequenceKey);

        String kobed = PricingUtils.getString(sequenceStep, "KOBED", null);
        if (kobed != null && (PricingUtils.getBoolean(conditionFlags, kobed, Boolean.TRUE).booleanValue() == false
            || exit.checkBuffered(kobed, itemKey, stepDescriptor) == false)) continue;

        // access keys determined
        accessKeys = buildAccessKeys(itemKey, guide, sequenceStep, sequenceKey, checkMatchcode);
        if (accessKeys != null && accessKeys.size() > 0) {
          // remember the access step of every search key
          for (Enumeration enumeration = accessKeys.keys(); enumeration.hasMoreElements(); ) {
            reserveKeys.put(enumeration.nextElement(), sequenceKey);
          }
          StringUtils2.putAll(accessKeys, searchKeys);
        }
      } // for all relevant access steps

      if (searchKeys.size() > 0) {
        // One query covers the keys of all access steps; passing false for hierarchic means no
        // ranking takes place here.
        Hashtable matchingKeys = searchConditionRecords(itemKey, stepDescriptor, date, searchKeys, reserveKeys, checkMatchcode, false, null); // retrieve the values at once
        if (matchingKeys != null && matchingKeys.size() > 0) {
          // Results are read back step by step in sorted order, which keeps the access-step
          // priority even though all keys were queried together.
          for (int g = 0; g < sequenceSorted.length; g++) {
            String sequenceKey = sequenceSorted[g]; // the current access step
            Hashtable sequenceStep = getSubTable(accessSequence, sequenceKey);

            if (matchingKeys.containsKey(sequenceKey)) {
              if (PricingUtils.getBoolean(sequenceStep, "KZEXL", Boolean.FALSE).booleanValue() == true) { // exclusive: stop at the first access with records
                Hashtable exclusiveResults = new Hashtable();
                int exclusiveId = 0;
                Hashtable tempTable = (Hashtable)matchingKeys.get(sequenceKey);
                String[] keys = StringUtils2.sortedKeys(tempTable, true, null, null);
                for (int c = 0; c < keys.length; c++) {
                  exclusiveId++;
                  exclusiveResults.put("" + exclusiveId, tempTable.get(keys[c]));
                }
                return exclusiveResults;
              }

              Hashtable tempTable = (Hashtable)matchingKeys.get(sequenceKey);
              String[] keys = StringUtils2.sortedKeys(tempTable, true, null, null);
              for (int c = 0; c < keys.length; c++) {
                sortId++;
                sortedResults.put("" + sortId, tempTable.get(keys[c]));
              }
            } // if condition key is used
          } // for all used access sequences
        } // valid search table
      }
    } // if hierarchic else not

    return sortedResults;
  } // findMatchingRecords

  public Hashtable findConditionRecord(Hashtable stepDescriptor, String accessKey, String recordKey) {
    // Fetches the master entry stored under the access key and picks the record recordKey. From a
    // multi-record data table it takes the entry by id; otherwise it takes the data table itself
    // when its KNUMH matches. COUNT is removed before it is parsed, so an unparsable COUNT is
    // dropped and read as 0. recordKey must not be null on the single-record path.
    if (accessKey == null) return null;

    String conditionTable = getConditionCode(stepDescriptor);
    Hashtable conditionType = getConditionType(stepDescriptor);
    String rksId = PricingUtils.getString(conditionType, "RKSCHL", conditionTable);
    Long tableId = PricingUtils.getLong(sequenceIds, rksId, null);
    if (tableId == null) return null;

    Hashtable response = session.getMasterdataEntry(tableId, accessKey);
    if (!(response instanceof Hashtable)) return null;
    Hashtable data = PricingUtils.getTable(response, "data");
    if (data == null) return null;

    int count = 0;
    try {
      Object tempObj = data.get("COUNT");
      data.remove("COUNT");
      if (tempObj instanceof String) count = Integer.parseInt((String)tempObj);
      if (tempObj instanceof Long) count = ((Long)tempObj).intValue();
    } catch (Exception ex) { }

    if (count > 1) return PricingUtils.getTable(data, recordKey);
    if (recordKey.equals(PricingUtils.getString(data, "KNUMH", null))) return data;
    return null;
  } // findConditionRecord

  /** Calculates the condition value of the condition record. */
  public void computeItemValue(String itemKey, String stepId, Hashtable stepDescriptor, Hashtable conditionRecord, boolean useNetValue) throws PricingException {
    // Sets KWERT from KAWRT and KBETR according to KRECH, after an optional scale lookup, and a
    // KOFRM formula may then replace KWERT. Without a condition type, the value comes from the
    // range sum or the item's NETWR instead, and KBETR is derived back from it.
    Hashtable guide = getConditionType(stepDescriptor);
    Double calc = PricingUtils.getDouble(conditionRecord, "KRECH", new Double(0));

    if (guide == null) {
      double amount = 0;
      // Without a condition type, only KRECH 12 gets a value, and any other KRECH yields KWERT 0.
      // KBETR becomes KWERT / KAWRT rounded to two places, so 50 over 4 gives 12.5; it is 0 when
      // either value is zero.
      if (calc.intValue() == 12) { // main document sum if group is selected
        Double amount2 = sumRangeValue(itemKey, stepDescriptor);
        if (amount2 != null) amount = amount2.doubleValue();
        else { // if no sum - take main value
          guide = document.getSubTable(itemKey);
          if (guide != null) amount = PricingUtils.getDouble(guide, "NETWR", new Double(0));
        }
      }
      conditionRecord.put("KWERT", new Double(amount));

      double baseValue = PricingUtils.getDouble(conditionRecord, "KAWRT", new Double(0));
      if (amount != 0 && baseValue != 0) conditionRecord.put("KBETR", new Double(PricingUtils.roundTo(2, amount / baseValue)));
      else conditionRecord.put("KBETR", new Double(0));
    }
    else {
      Double scaleBase = null;

      // useNetValue true skips the scale lookup. The group distribution in calculateConditions
      // passes true after calling applyScaledRate itself.
      if (!useNetValue) {
        scaleBase = PricingUtils.getDouble(conditionRecord, "KZBZG", null);
        if (scaleBase != null && scaleBase.intValue() > 0) applyScaledRate(stepId, itemKey, stepDescriptor, conditionRecord);
      }

      double value = 0;
      double rate = 0;

      switch(calc.intValue()) {
        // Type 16 leaves KWERT as it is.
        case 16:
          break;

        case 10: // per 1K
          value = PricingUtils.getDouble(conditionRecord, "KAWRT", new Double(0)).doubleValue();
          rate = PricingUtils.getDouble(conditionRecord, "KBETR", new Double(0)).doubleValue();
          // Rate per thousand of KAWRT: a rate of 30 on 250 gives 7.5.
          conditionRecord.put("KWERT", new Double(PricingUtils.roundTo(2, rate * value / 1000)));
          break;

        case 17: // minus 1K
          value = PricingUtils.getDouble(conditionRecord, "KAWRT", new Double(0)).doubleValue();
          rate = PricingUtils.getDouble(conditionRecord, "KBETR", new Double(0)).doubleValue();
          // The rate is treated as contained in the amount: a rate of 190 on 1190 gives 190 * 1190
          // / 1190 = 190.
          conditionRecord.put("KWERT", new Double(PricingUtils.roundTo(2, rate * value / (rate + 1000))));
          break;

        case 11:
          rate = PricingUtils.getDouble(conditionRecord, "KBETR", new Double(0)).doubleValue();
          // The rate is the value itself, rounded to two places.
          conditionRecord.put("KWERT", new Double(PricingUtils.roundTo(2, rate)));
          break;

        case 12:
          value = PricingUtils.getDouble(conditionRecord, "KAWRT", new Double(0)).doubleValue();
          rate = PricingUtils.getDouble(conditionRecord, "KBETR", new Double(0)).doubleValue();
          Double unitQty = PricingUtils.getDouble(conditionRecord, "KPEIN", new Double(1));
          // Rate per KPEIN units, with KPEIN defaulting to 1: a rate of 2.5 on 10 units with KPEIN
          // 5 gives 5.
          conditionRecord.put("KWERT", new Double(PricingUtils.roundTo(2, rate * value / unitQty.doubleValue())));
          break;

        default:
          // Any other KRECH throws here, while the branch without a condition type accepts every
          // KRECH.
          throw new IllegalStateException("Calculation type " + calc + " not supported for step " + stepId + " of " + usageCode + "/" + procedureId + "/" + this.stepId);
      } // switch calc. type
    }
    // overwrite the condition value by the script
    if (stepDescriptor.containsKey("KOFRM")) {
      // calculatePrice gets the KOFRM key, the step descriptor and the record. A non-null result
      // replaces KWERT in both branches.
      Double value = exit.calculatePrice(stepDescriptor.get("KOFRM"), stepDescriptor, conditionRecord);
      if (value != null) conditionRecord.put("KWERT", value);
    }
  } // computeItemValue

  /**
   * Posts the record's KWERT to the item according to the condition type's KOAID. D adds it to
   * MWSBP, C changes nothing, and any other value, or no condition type, adds it to NETWR. Both
   * sums are rounded to two places.
   */
  public void updateTaxTotals(String itemKey, String stepId, Hashtable stepDescriptor, Hashtable conditionRecord) {
    Object tempObj;

    Hashtable guide = getConditionType(stepDescriptor);
    String accessOrigin = PricingUtils.getString(guide, "KOAID", null);
    Hashtable itemRecord = document.getSubTable(itemKey);
    if (itemRecord == null) return;

    if ("D".equals(accessOrigin)) {
      double result = PricingUtils.getDouble(itemRecord, "MWSBP", new Double(0)).doubleValue();
      result += PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue();
      result = PricingUtils.roundTo(2, result);
      itemRecord.put("MWSBP", new Double(result));
    } else if ("B".equals(accessOrigin)) {
      // B replaces NETWR with this KWERT and zeroes MWSBP instead of adding.
      double result = PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue();
      itemRecord.put("NETWR", new Double(result));
      itemRecord.put("MWSBP", new Double(0));

      // deactivate the conditions of the steps before the current one
      int currentNumber = Integer.parseInt(stepId);
      // Step ids and the item's step keys in nestedTables must be numeric strings, as they are
      // parsed as int. Records of every step with a lower number get KINAK true, but only when the
      // current step comes after the first step of the procedure.
      tempObj = document.nestedTables.get(itemKey);
      if (tempObj instanceof Hashtable) {
        Enumeration enumeration = ((Hashtable)tempObj).keys();
        if (currentNumber > Integer.parseInt(stepKeys[0])) {
          _ust100:
          while (enumeration.hasMoreElements()) {
            tempObj = enumeration.nextElement();
            if (Integer.parseInt(tempObj.toString()) >= currentNumber) continue _ust100; // only the conditions with the smaller index are relevant
            Object group = PricingUtils.getNested(document.nestedTables, new String[] {itemKey,tempObj.toString()}, 0);
            if (group instanceof Hashtable) {
              for (Enumeration en = ((Hashtable)group).keys(); en.hasMoreElements(); ) {
                Hashtable record = PricingUtils.getTable((Hashtable)group, en.nextElement());
                if (record != null) record.put("KINAK", Boolean.TRUE);
              }
            }
          }
        }
      }
    } else if ("C".equals(accessOrigin)) {

    } else { // adjust the net value of the position
      double result = PricingUtils.getDouble(itemRecord, "NETWR", new Double(0)).doubleValue();
      result += PricingUtils.getDouble(conditionRecord, "KWERT", new Double(0)).doubleValue();
      result = PricingUtils.roundTo(2, result);
      itemRecord.put("NETWR", new Double(result));
    } // tax related updating
  } // updateTaxTotals


  /** Returns a subTable with the given index. */
  public Hashtable getSubTable(Hashtable table, String index) {
    // Null when the entry is missing or is not a table.
    table = PricingUtils.getTable(table, index);
    return (table instanceof Hashtable) ? table : null;
  }

  /** Returns the access sequence id of the condition type. */
  public String getSequenceId(Hashtable conditionType) {
    // KOZGF names the access sequence; a null type gives null.
    if (conditionType == null) return null;
    return PricingUtils.getString(conditionType, "KOZGF", null);
  }

  /** Returns the access sequence of the condition type. */
  public Hashtable getAccessSequence(Hashtable conditionType) {
    String sequenceId = getSequenceId(conditionType);
    if (sequenceId == null) return null;
    return PricingUtils.getTable(accessSequences, sequenceId);
  }

  /** Returns the field descriptors of an access sequence step. */
  public Hashtable getAccessField(String sequenceId, String fieldId) {
    // Two-level lookup in accessFields, by access sequence id and then access step key; null when
    // either level is missing.
    Hashtable temp = PricingUtils.getTable(accessFields, sequenceId);
    if (!(temp instanceof Hashtable)) return null;
    temp = PricingUtils.getTable(temp, fieldId);
    return (temp instanceof Hashtable) ? temp : null;
  }

  /** Returns the condition type of the step. */
  public Hashtable getConditionType(Hashtable stepDescriptor) {
    // The step's KSCHL selects the entry in conditionTypes; a step without KSCHL has no condition
    // type.
    String conditionCode = getConditionCode(stepDescriptor);
    if (conditionCode == null) return null;
    return PricingUtils.getTable(conditionTypes, conditionCode);
  }

  /** Determines the condition consistent with the pricing step. */
  public String getConditionCode(Hashtable stepDescriptor) {
    if (stepDescriptor == null) return null;
    return PricingUtils.getString(stepDescriptor, "KSCHL", null);
  }

  public Double sumRangeValue(String itemKey, Hashtable stepDescriptor) {
    // Reads the total of earlier steps for this item. With STUNB set and STUN2 0, it sums the
    // KWERT of every record stored at step STUNB in nestedTables. With both set, it returns the
    // KWERT total that accumulateTotals kept under 'STUNB_STUN2'. Otherwise it returns null. Both
    // values must be numeric strings.
    String rangeStart = PricingUtils.getString(stepDescriptor, "STUNB", "000");
    String rangeEnd = PricingUtils.getString(stepDescriptor, "STUN2", "000");
    int start = Integer.parseInt(rangeStart);
    int end = Integer.parseInt(rangeEnd);
    double amount = 0;
    Double zero = 0.0;

    if (start > 0 && end == 0) {
      Object plusTable = PricingUtils.getNested(document.nestedTables, new String[] {itemKey,rangeStart}, 0);
      if (plusTable instanceof Hashtable) {
        Hashtable plusTable2 = (Hashtable)plusTable;
        Enumeration keys = plusTable2.keys();
        while (keys.hasMoreElements()) {
          amount += PricingUtils.getDouble((Hashtable)plusTable2.get(keys.nextElement()), "KWERT", zero);
        } // add all condition values of this step
      }
    } else {
      // For example, STUNB '100' and STUN2 '200' read rangeValues under '100_200'. The strings are
      // used as given, so their form must match the stored range keys. A missing total gives 0,
      // not null.
      if (start <= 0 || end <= 0) return null;
      String key = rangeStart + "_" + rangeEnd;
      Object value = PricingUtils.getNested(rangeValues, new String[] {itemKey, key}, 0);
      if (value instanceof Hashtable) {
        amount = 0.0 + PricingUtils.getDouble((Hashtable)value, "KWERT", zero);
      }
    }
    return new Double(amount);
  } // sumRangeValue

  /** Get the table key information. */
  public Hashtable getTableKeyInfo(String code) {
    Hashtable result = PricingUtils.getTable(tableKeyInfo, code);
    return (result instanceof Hashtable) ? result : null;
  }

  /** Show a error message and log this error. */
  public void reportError(Exception e) {
    Object tempObj;
    // Marks the run as failed through mpe_error, then reports a line with the procedure key,
    // document name, current step and item, using '-' for any not set, followed by the exception
    // message.
    PricingUtils.setMpeValue(session, "mpe_error", Boolean.TRUE);
    tempObj = PricingUtils.loadMpeValue(session, "mpe_stunr");
    if (tempObj == null) tempObj = "-";

    // retrieve the other important environment data
    Object itemObj = PricingUtils.loadMpeValue(session, "mpe_posnr");
    if (itemObj == null) itemObj = "-";

    String errorMessage = "MPE ERROR " + composeKey("" + usageCode, procedureId, stepId) + " / V:3";
    errorMessage += " / D:" + document.name;
    errorMessage += " / S:" + tempObj.toString();
    errorMessage += " / P:" + itemObj.toString();
    errorMessage += " / " + e.getMessage();
    session.reportError(errorMessage, null);

    // The stack trace is printed only for document types '31' and '32'. The message is logged at
    // level 30 only when the log level is at least 30.
    if ("31".equals(messages.docType) || "32".equals(messages.docType)) {
      e.printStackTrace();
    }
    errorMessage = e.getMessage();
    if (messages.level >= 30) messages.log((byte) 30, errorMessage);
  }

  public boolean hasAccessSequence(Hashtable conditionType) {
    // Only the presence of the KOZGF key counts, not its value.
    if (conditionType == null) return false;
    return conditionType.containsKey("KOZGF");
  }

  /** Loads the descriptor tables from the session. */
  public void loadDescriptors() throws IllegalStateException {
    // Each descriptor table is read from its mpe_ session value, cast to Hashtable and cleared of
    // empty values; the currency decimals are taken as they are. stepKeys, the sorted step
    // numbers, fix the order in which evaluateItems and calculateConditions walk the procedure.
    procedures = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_kalsm");
    PricingUtils.removeEmptyValues(procedures, true);

    conditionTypes = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_kschl");
    PricingUtils.removeEmptyValues(conditionTypes, true);

    accessSequences = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_kozgf");
    PricingUtils.removeEmptyValues(accessSequences, true);

    accessFields = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_kozgffield");
    PricingUtils.removeEmptyValues(accessFields, true);

    tableKeyInfo = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_tabkeyinfo");
    PricingUtils.removeEmptyValues(tableKeyInfo, true);

    tvapTable = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_tvap");
    PricingUtils.removeEmptyValues(tvapTable, true);

    currencyDecimals = (Hashtable)PricingUtils.loadMpeValue(session, "mpe_tcurx");
    stepKeys = StringUtils2.sortedKeys(procedures, true, null, null);

    // Load additional information for hierarchical search:
    // the hierarchical key fields per access sequence
    hierarchicalFields = new Hashtable();
    // Checks every step that names a condition type. A missing type or access sequence descriptor
    // throws IllegalStateException, so inconsistent descriptors fail here rather than during a
    // run.
    for (int counter = 0; counter < stepKeys.length; counter++) {
      String stepKey = stepKeys[counter];

      Hashtable stepDescriptor = PricingUtils.getTable(procedures, stepKey);
      if (stepDescriptor == null) throw new IllegalStateException("Descriptor missing for step " + stepKey);

      // relevant for a condition type?
      if (!stepDescriptor.containsKey("KSCHL")) continue;

      Hashtable typeDescriptor = getConditionType(stepDescriptor);
      if (typeDescriptor == null) throw new IllegalStateException("Descriptor missing for condition " + getConditionCode(stepDescriptor));
      if (hasAccessSequence(typeDescriptor)) {
        String sequenceId = PricingUtils.getString(typeDescriptor, "KOZGF", null);

        Vector relevantFields;
        // hierarchicalFields gets one list per access sequence, filled only by the first step
        // whose type uses that sequence. Later steps sharing the sequence get relevantFields null
        // and only mark their type.
        if (!hierarchicalFields.containsKey(sequenceId)) {
          relevantFields = new Vector();
          hierarchicalFields.put(sequenceId, relevantFields);
        } else {
          relevantFields = null;
        }

        Hashtable accessSequence = getAccessSequence(typeDescriptor);
        if (accessSequence == null) throw new IllegalStateException("Descriptor missing for access sequence " + getSequenceId(typeDescriptor));
        String[] keys = StringUtils2.sortedKeys(accessSequence, true, null, null);
        for (int d = 0; d < keys.length; d++) {
          String sequenceKey = keys[d];
          Hashtable guide = getSubTable(accessSequence, sequenceKey);
          if (!(guide instanceof Hashtable)) continue;

          // A hierarchical access step flags the whole condition type HIERARCHICAL, which
          // findMatchingRecords reads to choose the step-by-step search. It also adds its status A
          // field names, once each, to the list buildAccessKeys uses for wildcards.
          if (PricingUtils.getBoolean(guide, "HIERARCHICAL", Boolean.FALSE).booleanValue() == true) {
            typeDescriptor.put("HIERARCHICAL", Boolean.TRUE);

            // add the fields to the field list
            if (relevantFields == null) continue;
            Enumeration enumeration = getAccessField(sequenceId, sequenceKey).elements();
            Hashtable field;
            while (enumeration.hasMoreElements()) {
              // Entries that are not tables are skipped by catching the ClassCastException.
              try {
                field = (Hashtable)enumeration.nextElement();
                if ("A".equals(PricingUtils.getString(field, "FSTST", null))) {
                  String fieldName = PricingUtils.getString(field, "ZIFNA", null);
                  if (fieldName != null && !relevantFields.contains(fieldName)) relevantFields.add(fieldName);
                }
              } catch (ClassCastException ccex) { }
            } // for all access fields
          } // hierarchic search
        } // for all sequence steps
      }
    } // for all steps
  } // loadDescriptors

  /**
   * Scales the value by ten to the power of the currency's decimals from currencyDecimals, using
   * two when the table or the entry is missing, and rounds with Math.round to a whole number. For
   * example, 3.25 gives 325.0 with two decimals and 3.0 with none.
   */
  public Double roundToCurrency(String fromUnit, Double value) {
    Double result = null;

    if (currencyDecimals == null) {
      result = Double.valueOf(Math.round(value.doubleValue() * 100d));
    } else {
      Integer decimals = PricingUtils.getInteger(currencyDecimals, fromUnit, null);
      if (decimals == null) {
        result = Double.valueOf(Math.round(value.doubleValue() * 100d));
      } else {
        double baseValue = value.doubleValue();
        for (int d = 0; d < decimals.intValue(); d++) baseValue *= 10d;
        result = Double.valueOf(Math.round(baseValue));
      }
    }
    return result;
  }

  /** Initializes service objects as well as condition values. */
  public void resetCalculation() {
    // Must run before each calculation. It replaces the per-run tables and publishes rangeValues
    // and workValues to the session, so scripts that read them see the same objects this engine
    // writes.
    exit.initBuffer();
    rangeValues = new Hashtable();
    PricingUtils.setMpeValue(session, "mpe_stunrRangeValue", rangeValues);

    workValues = new Hashtable();
    PricingUtils.setMpeValue(session, "mpe_work", workValues);

    conditionFlags = new Hashtable();
    stepItems = new Hashtable();
    groupTotals = new Hashtable();

    PricingUtils.setMpeValue(session, "mpe_error", Boolean.FALSE);
    // Removes the item fields that updateSubtotal and updateTaxTotals add to, so a new pass does
    // not add onto the previous sums. NETWR is removed as well, so the NETWR fallback in
    // computeBaseAmount sees only what earlier steps of the new pass posted.
    if (document != null && document.subTables != null) {
      for (Enumeration itemEnum = document.subTables.keys(); itemEnum.hasMoreElements(); ) {
        Object itemId = itemEnum.nextElement();
        Hashtable itemRecord = document.getSubTable((String)itemId);
        if (itemRecord == null) continue;
        itemRecord.remove("BRTWR");
        itemRecord.remove("KZWI1");
        itemRecord.remove("KZWI2");
        itemRecord.remove("KZWI3");
        itemRecord.remove("KZWI4");
        itemRecord.remove("KZWI5");
        itemRecord.remove("KZWI6");
        itemRecord.remove("BONBA");
        itemRecord.remove("PREVA");
        itemRecord.remove("CMPRE");
        itemRecord.remove("MWSBP");
        itemRecord.remove("NETWR");
      }
    }
  } // resetCalculation

  /** Walks through the position containers one by one and
      searches for conditions. */
  public void evaluateItems() throws PricingException {
    // Finds the condition records of each item and step, or marks existing ones for recalculation,
    // and registers group-condition records in stepItems. It only prepares records;
    // calculateConditions computes their values from the RE-EVAL flags set here.
    boolean recalc, groupCondition;
    Hashtable itemRecord;

    campaignIds = new Hashtable();

    for (int a = 0; a < document.posnrs.length; a++) {
      String itemKey = document.posnrs[a];
      // mpe_posnr and mpe_stunr expose the current item and step to scripts and to reportError.
      PricingUtils.setMpeValue(session, "mpe_posnr", itemKey);
      itemRecord = document.getSubTable(itemKey);

      double currentQty = PricingUtils.getDouble(itemRecord, "MGAME", 0.0);
      double initialQty = PricingUtils.getDouble(itemRecord, "PRCQTY", 0.0);
      String currentUnit = PricingUtils.getString(itemRecord, "VRKME", "");
      String initalUnit = PricingUtils.getString(itemRecord, "PRCUOM", null);
      String campagneId = PricingUtils.getString(itemRecord, "CMPGN_ID", null);
      if (campagneId != null) campaignIds.put(itemKey, campagneId);

      // A quantity or sales unit that differs from PRCQTY and PRCUOM asks for existing records to
      // be recalculated; a missing PRCUOM always counts as changed. A group step also sets recalc,
      // and it then stays set for the item's later steps.
      recalc = (currentQty != initialQty || !currentUnit.equals(initalUnit));

      Object stepTable = PricingUtils.getNested(document.nestedTables, new String[] {itemKey}, 0);
      // Items that already carry condition records keep them unless the step is NO-COPY. Only
      // items without records, or NO-COPY steps, search anew.
      boolean recordExists = (stepTable instanceof Hashtable && ((Hashtable)stepTable).size() > 0);

      for (int c = 0; c < stepKeys.length; c++) {
        String stepId = stepKeys[c];
        PricingUtils.setMpeValue(session, "mpe_stunr", stepId);

        Hashtable stepDescriptor = (Hashtable)procedures.get(stepId);
        Hashtable typeDescriptor = getConditionType(stepDescriptor);
        boolean skipConditionSearch = PricingUtils.getBoolean(stepDescriptor, "NO-COPY", Boolean.FALSE);
        groupCondition = typeDescriptor != null ? PricingUtils.getBoolean(typeDescriptor, "KGRPE", Boolean.FALSE) : false;

        if (!skipConditionSearch && recordExists) {
          // existing conditions are marked for re-evaluation
          Object conditions = PricingUtils.getNested((Hashtable)stepTable, new String[] {stepId}, 0);
          // An item with records whose step has no record table gets neither a search nor a
          // recalculation here.
          if (conditions instanceof Hashtable) {
            if (groupCondition) recalc = true;
            if (recalc) {
              Hashtable conditionTable = (Hashtable)conditions;
              for (Enumeration conditionEnum = conditionTable.keys(); conditionEnum.hasMoreElements(); ) {
                Hashtable guide = PricingUtils.getTable(conditionTable, conditionEnum.nextElement());
                if (guide instanceof Hashtable) {
                  guide.put("RE-EVAL", Boolean.TRUE);
                  if (groupCondition) {
                    // Existing group records are registered again on every pass, because
                    // resetCalculation recreates stepItems.
                    Object grupe = resolveGroupKey(stepDescriptor, typeDescriptor, guide);
                    guide.put("GKEY", grupe);
                    registerItem(itemKey, stepId, grupe, guide);
                  }
                }
              }
            }
          }
        } else {
          Hashtable results = null;
          Hashtable found;
          // A search runs only for steps with a condition type that isItemAccessible allows;
          // findMatchingRecords is called without matchcode.
          if (typeDescriptor != null && isItemAccessible(itemKey, stepDescriptor)
              && (found = findMatchingRecords(itemKey, stepId, stepDescriptor, false)) != null && found.size() > 0) {
            for (Enumeration conditionEnum = found.keys(); conditionEnum.hasMoreElements(); ) {
              Object conditionId = conditionEnum.nextElement();
              Object guide = found.get(conditionId);
              if (guide instanceof Hashtable) {
                Hashtable record = buildConditionRecord(itemKey, stepId, stepDescriptor, (Hashtable)guide, conditionId);

                // New records are always flagged for calculation.
                record.put("RE-EVAL", Boolean.TRUE);

                // calculate the summary level and add it to the list
                if (groupCondition) {
                  Object grupe = resolveGroupKey(stepDescriptor, typeDescriptor, record);
                  record.put("GKEY", grupe);
                  registerItem(itemKey, stepId, grupe, record);
                }

                if (results == null) results = new Hashtable();
                results.put(conditionId, record);
              }
            }
          }
          // Replaces the step's table, including the records buildConditionRecord stored there,
          // with the results. results is null when nothing was found; calculateConditions writes
          // null the same way when it removes a step's conditions.
          PricingUtils.putNested(document.nestedTables, new String[] {itemKey, stepId}, results, 0);
        }
      } // for all steps
    } // for all positions
  } // evaluateItems

  /** Calculates the condition values of all steps and items. */
  public void calculateConditions() throws PricingException {
    // Walks steps in procedure order and, within each step, items in document order, so each step
    // sees the totals and NETWR posted by every earlier step. Group conditions are summed while
    // the items are walked, and shared out once all of the step's items are done, before the next
    // step starts.
    Vector emptySteps = new Vector();
    for (int g = 0; g < stepKeys.length; g++) {
      String stepId = stepKeys[g];
      PricingUtils.setMpeValue(session, "mpe_stunr", stepId);
      Hashtable stepDescriptor = (Hashtable)procedures.get(stepId);
      Hashtable typeDescriptor = getConditionType(stepDescriptor);

      // Steps without a condition type are still calculated and posted, but their records are
      // removed from every item at the end.
      Hashtable accessFamily = getAccessSequence(typeDescriptor);

      // keep track of the steps with empty condition type
      if (typeDescriptor == null) emptySteps.add(stepId);

      Vector pendingUpdate = new Vector(); // group keys to be calculated
      for (int a = 0; a < document.posnrs.length; a++) {
        String itemKey = document.posnrs[a];
        PricingUtils.setMpeValue(session, "mpe_posnr", itemKey);

        Object stepTable = PricingUtils.getNested(document.nestedTables, new String[] {itemKey, stepId}, 0);

        // remove empty condition list (steps)
        if (stepTable != null && ((Hashtable)stepTable).size() == 0) {
          // An empty step table is removed and then treated as no table.
          PricingUtils.putNested(document.nestedTables, new String[] {itemKey, stepId}, null, 0);
          stepTable = null;
        }

        // Steps with an access sequence are calculated only for items that got records in
        // evaluateItems.
        if (accessFamily != null && stepTable == null) continue;

        // EVAL_MODE: blank forces the step and N skips it. C asks exit.evaluateFilter with true,
        // and any other value, null included, asks it with true unless KSTAT is set.
        String evalMode = PricingUtils.getString(stepDescriptor, "EVAL_MODE", null);
        Boolean check;
        if ("".equals(evalMode) || " ".equals(evalMode)) {
          check = Boolean.TRUE; // MUST evaluate this step
        } else if ("N".equals(evalMode)) {
          check = Boolean.FALSE; // DO NOT evaluate this step
        } else if ("C".equals(evalMode)) { // CALL specific exit
          check = exit.evaluateFilter(itemKey, stepId, true);
        } else {
          Boolean confirm = PricingUtils.getBoolean(stepDescriptor, "KSTAT", Boolean.FALSE) ? Boolean.FALSE : Boolean.TRUE;
          check = exit.evaluateFilter(itemKey, stepId, confirm);
        }
        if (check) {
          Hashtable conditionType = getConditionType(stepDescriptor);
          // For steps without an access sequence the KOBED requirement is checked here, since no
          // access search ran for them. A false flag or a negative exit.checkBuffered skips the
          // step for this item.
          if (conditionType == null || getAccessSequence(conditionType) == null) {
            // without access steps the condition requirement is checked here
            String kobedId = PricingUtils.getString(stepDescriptor, "KOBED", null);
            if (kobedId != null) {
              if (!PricingUtils.getBoolean(conditionFlags, kobedId, Boolean.TRUE)) check = Boolean.FALSE;
              else if (!exit.checkBuffered(kobedId, itemKey, stepDescriptor)) check = Boolean.FALSE;
            }
          }
        }

        if (!check) {
          // remove the conditions of step and position
          if (stepTable != null) {
            // A skipped step loses its records for this item, so they no longer count in the
            // totals.
            PricingUtils.putNested(document.nestedTables, new String[] {itemKey, stepId}, null, 0);
          }
        }
        else if (accessFamily != null) {
          if (!(stepTable instanceof Hashtable)) continue;
          Hashtable conditions = (Hashtable)stepTable;
          String[] keys = StringUtils2.sortedKeys(conditions, true, null, null);

          // reevaluate the existing condition records for campaigns and suppression
          for (int g2 = 0; g2 < keys.length; g2++) {
            Hashtable guide = PricingUtils.getTable(conditions, keys[g2]);
            if (guide == null) continue; // do not use this condition

            boolean grupe = PricingUtils.getBoolean(typeDescriptor, "KGRPE", Boolean.FALSE);
            boolean oldValue = PricingUtils.getBoolean(guide, "KINAK", Boolean.FALSE);
            String vakey = PricingUtils.getString(guide, "VAKEY", "");

            // The segment nthSegment(VAKEY, '_', 0) selects the key info that tells whether the
            // record's table has campaign fields.
            Hashtable keyInfo = getTableKeyInfo(ScriptInterpreter.nthSegment(vakey, "_", 0L));

            // the condition is inactive if none of the campaigns of the item is part of the access key
            boolean inactive;
            _campaignCheck: {
              // With campaign fields, a record stays active only if one of the item's
              // ';'-separated CMPGN_ID values, not starting with '-', appears in VAKEY as '_' plus
              // the value. For example, CMPGN_ID 'X1;-X2' keeps a key containing '_X1' active and
              // deactivates one containing only '_X2'. Without campaign fields the record is
              // active.
              if (keyInfo != null && (keyInfo.containsKey("CMPGN_ID") || keyInfo.containsKey("CMPGN_ID_MULTI"))) {
                String campaigns = (String)document.getNestedValue(itemKey, "CMPGN_ID");
                if (campaigns != null) {
                  Enumeration en = ScriptInterpreter.splitToTable(campaigns, ";").elements();
                  while (en.hasMoreElements()) {
                    String marker = "_" + (String)en.nextElement();
                    if (marker.length() > 1 && marker.charAt(1) != '-' && vakey.contains(marker)) {
                      inactive = false;
                      break _campaignCheck;
                    }
                  }
                }
                inactive = true;
              } else {
                inactive = false;
              }
            }
            // A changed KINAK also flags the record for recalculation.
            if (inactive != oldValue) {
              guide.put("KINAK", inactive);
              guide.put("RE-EVAL", Boolean.TRUE);
            }

            boolean isInactive = PricingUtils.getBoolean(guide, "KINAK", Boolean.FALSE);

            boolean recalc;
            // RE-EVAL is consumed here, so a record is recalculated once per flag. Records without
            // the flag keep their earlier KAWRT and KWERT but still post them below.
            if (guide.containsKey("RE-EVAL")) {
              recalc = PricingUtils.getBoolean(guide, "RE-EVAL", Boolean.FALSE);
              guide.remove("RE-EVAL");
            } else recalc = false;

            if (recalc) {
              computeBaseAmount(itemKey, stepId, stepDescriptor, guide);
            }

            // Active recalculated group records are summed into groupTotals under their GKEY. The
            // first record of a group seeds the total's KBETR, KPEIN, KMEIN, VAKEY and KNUMH, plus
            // the condition type's KSCHL and KRECH.
            if (recalc && grupe && !isInactive) {
              // Accumulate the group condition
              Object grupe2 = guide.get("GKEY");
              Hashtable typeDescriptor2 = getConditionType(stepDescriptor);
              Hashtable total = PricingUtils.getTable(groupTotals, grupe2);
              Double zero = 0.0;
              if (total == null) {
                total = new Hashtable();
                total.put("GKEY", grupe2);
                groupTotals.put(grupe2, total);
                if (guide.get("KBETR") != null) total.put("KBETR", guide.get("KBETR"));
                if (guide.get("KPEIN") != null) total.put("KPEIN", guide.get("KPEIN"));
                if (guide.get("KMEIN") != null) total.put("KMEIN", guide.get("KMEIN"));
                if (guide.get("VAKEY") != null) total.put("VAKEY", guide.get("VAKEY"));
                if (guide.get("KNUMH") != null) total.put("KNUMH", guide.get("KNUMH"));
                if (typeDescriptor2 != null) {
                  total.put("KSCHL", PricingUtils.getString(typeDescriptor2, "KSCHL", ""));
                  total.put("KRECH", PricingUtils.getDouble(typeDescriptor2, "KRECH", zero));
                }
              }

              // determine basis
              if (typeDescriptor2 != null) {
                // Every supported KRECH adds KAWRT the same way, and other types throw. KZBZG 11
                // or 12 also adds KSTBM. STFKZ and a non-empty KONM are copied, so the latest
                // record's values win.
                Double calcMode = (Double)total.get("KRECH");
                switch(calcMode.intValue()) {
                  case 17:
                    total.put("KAWRT", new Double(PricingUtils.getDouble(guide, "KAWRT", zero).doubleValue() + PricingUtils.getDouble(total, "KAWRT", zero).doubleValue()));
                    break;

                  case 10: // per 1K
                    total.put("KAWRT", new Double(PricingUtils.getDouble(guide, "KAWRT", zero).doubleValue() + PricingUtils.getDouble(total, "KAWRT", zero).doubleValue()));
                    break;

                  case 11:
                    total.put("KAWRT", new Double(PricingUtils.getDouble(guide, "KAWRT", zero).doubleValue() + PricingUtils.getDouble(total, "KAWRT", zero).doubleValue()));
                    break;

                  case 12:
                    total.put("KAWRT", new Double(PricingUtils.getDouble(guide, "KAWRT", zero).doubleValue() + PricingUtils.getDouble(total, "KAWRT", zero).doubleValue()));
                    break;
                  default:
                    throw new IllegalStateException("Calculation type " + calcMode + " not supported for step " + stepId + " of " + usageCode + "/" + procedureId + "/" + this.stepId);
                }

                Double tempDouble = PricingUtils.getDouble(guide, "KZBZG", null);
                if (tempDouble != null && tempDouble.intValue() > 0) {
                  total.put("KZBZG", tempDouble);
                  switch (tempDouble.intValue()) {
                    case 11:
                      total.put("KSTBM", new Double(PricingUtils.getDouble(guide, "KSTBM", zero).doubleValue() + PricingUtils.getDouble(total, "KSTBM", zero).doubleValue()));
                      break;

                    case 12:
                      total.put("KSTBM", new Double(PricingUtils.getDouble(guide, "KSTBM", zero).doubleValue() + PricingUtils.getDouble(total, "KSTBM", zero).doubleValue()));
                      break;

                    default: throw new IllegalStateException("Scale base indicator " + tempDouble.toString() + " of condition " + PricingUtils.getString(guide, "KNUMH", stepId) + " not supported.");
                  } // switch scale base indicator
                }

                tempDouble = PricingUtils.getDouble(guide, "STFKZ", null);
                if (tempDouble != null && tempDouble.intValue() > 0) {
                  total.put("STFKZ", tempDouble);
                }
                Hashtable tempTable = PricingUtils.getTable(guide, "KONM");
                if (tempTable != null && tempTable.size() > 0) {
                  total.put("KONM", tempTable);
                }
              } // condition type exists
              else {
                total.put("KAWRT", new Double(PricingUtils.getDouble(guide, "KAWRT", zero).doubleValue() + PricingUtils.getDouble(total, "KAWRT", zero).doubleValue()));
              }
              // Each group key is queued once per step for the distribution below.
              if (!pendingUpdate.contains(grupe2)) pendingUpdate.addElement(grupe2);
            } // add existing quotes
            // Non-group records get their own value right away.
            if (recalc && !grupe && !isInactive) {
              computeItemValue(itemKey, stepId, stepDescriptor, guide, false);
            }
            // Group records post their totals only after distribution, and inactive records post
            // nothing.
            if (grupe || isInactive) continue;

            // Posting order: range totals first, then the item's NETWR or tax unless KSTAT is set,
            // then the subtotal field.
            accumulateTotals(itemKey, stepId, guide);
            if (!PricingUtils.getBoolean(stepDescriptor, "KSTAT", Boolean.FALSE).booleanValue()) updateTaxTotals(itemKey, stepId, stepDescriptor, guide);
            updateSubtotal(itemKey, stepId, stepDescriptor, guide);
          } // all condition ids
        }
        else { // single condition
          // A step without an access sequence always has at least one record per item; when the
          // item has none, one is created here under '1' and flagged for calculation.
          if (!(stepTable instanceof Hashtable) || ((Hashtable)stepTable).size() < 1) {
            Hashtable newTable = new Hashtable();
            Hashtable tempTable = buildConditionRecord(itemKey, stepId, stepDescriptor, null, "1");
            tempTable.put("RE-EVAL", Boolean.TRUE);
            newTable.put("1", tempTable);

            PricingUtils.putNested(document.nestedTables, new String[] {itemKey, stepId}, newTable, 0);
            stepTable = newTable;
          }
          if (stepTable instanceof Hashtable && ((Hashtable)stepTable).size() > 0) for (Enumeration enumeration = ((Hashtable)stepTable).keys(); enumeration.hasMoreElements(); ) {
            Hashtable tempTable = PricingUtils.getTable((Hashtable)stepTable, enumeration.nextElement()); if (tempTable == null) continue; // do not use this condition

            boolean recalc = false;
            if (tempTable.containsKey("RE-EVAL")) {
              recalc = PricingUtils.getBoolean(tempTable, "RE-EVAL", Boolean.FALSE).booleanValue();
              tempTable.remove("RE-EVAL");
            }

            if (recalc) {
              computeBaseAmount(itemKey, stepId, stepDescriptor, tempTable);
              computeItemValue(itemKey, stepId, stepDescriptor, tempTable, false);
            }
            accumulateTotals(itemKey, stepId, tempTable);
            // Without a condition type there is no net or tax posting, only range totals and the
            // subtotal.
            if (!PricingUtils.getBoolean(stepDescriptor, "KSTAT", Boolean.FALSE).booleanValue() && typeDescriptor != null) {
              updateTaxTotals(itemKey, stepId, stepDescriptor, tempTable);
            }
            updateSubtotal(itemKey, stepId, stepDescriptor, tempTable);
          } // all condition ids
        } // no condition
      } // all items

      // share the group condition values (KWERT) to the items of the group
      if (pendingUpdate.size() > 0) for (Enumeration enumeration = pendingUpdate.elements(); enumeration.hasMoreElements(); ) {
        // Distributes one group. The group's value is computed from its summed KAWRT and rate,
        // each registered record then gets its share, and the rounding rest goes to the active
        // record with the largest base.
        Object groupKey = enumeration.nextElement();
        Hashtable groupCondition = (Hashtable)groupTotals.get(groupKey);

        // DECIMAL64 gives 16-digit decimal arithmetic for the rest.
        MathContext simple = MathContext.DECIMAL64;
        BigDecimal rest = new BigDecimal(0, simple);
        Double zero = 0.0;
        double amount = PricingUtils.getDouble(groupCondition, "KAWRT", zero);
        // KPEIN defaults to 1 when the group has none.
        double pein = PricingUtils.getDouble(groupCondition, "KPEIN", 1.0);

        Hashtable conditionType = getConditionType(stepDescriptor);

        // determine the final scale amount of the group
        Double scaleBase = PricingUtils.getDouble(groupCondition, "KZBZG", null);
        Double stfkz;
        // For a scale group, KSTBM is the summed scale base. A KOFRS formula from exit.filters,
        // given the step descriptor and the group total, can replace it. applyScaledRate then sets
        // the group's KBETR from the scale using that base.
        if (scaleBase != null && scaleBase.intValue() > 0) {
          stfkz = PricingUtils.getDouble(groupCondition, "KSTBM", zero);
          if (conditionType != null && conditionType.containsKey("KOFRS")) {
            Object formulaKey = conditionType.get("KOFRS");
            Double formulaValue = null;
            if (formulaKey != null) {
              if (formulaKey instanceof Long) formulaKey = formulaKey.toString();
              if (!"000".equals(formulaKey) && !"0".equals(formulaKey) && exit.filters.containsKey(formulaKey)) {
                Object script = exit.filters.get(formulaKey);
                Object scriptResult = PricingUtils.runCompiled(exit.document, script, new Object[] {stepDescriptor, groupCondition});
                if (scriptResult instanceof Double) {
                  formulaValue = (Double)scriptResult;
                } else if (scriptResult instanceof Long) {
                  formulaValue = ((Long)scriptResult).doubleValue();
                } else if (scriptResult instanceof Object) {
                  try {
                    formulaValue = Double.valueOf(scriptResult.toString());
                  } catch (NumberFormatException nfex) {
                    formulaValue = null;
                  }
                }
              }
            }
            if (formulaValue != null) {
              groupCondition.put("KSTBM", formulaValue);
              stfkz = formulaValue;
            }
          }
          applyScaledRate(stepId, null, stepDescriptor, groupCondition); // retrieve rate
        } else {
          stfkz = null;
        }

        // determine the total condition value of the group
        double kbetr = PricingUtils.getDouble(groupCondition, "KBETR", zero);

        // The group value follows the type's KRECH as computeItemValue does: per thousand for 10,
        // contained for 17, per KPEIN for 12, and the rate itself otherwise, rounded to two
        // places. For KRECH 11, a rate of 100 makes the whole group worth 100.
        if (conditionType != null && PricingUtils.getDouble(conditionType, "KRECH", zero).intValue() == 10) {
          BigDecimal tempObj = new BigDecimal(Double.toString(amount * kbetr / 1000), simple);
          rest = new BigDecimal(PricingUtils.roundTo(2, tempObj.doubleValue()));
        } else if (conditionType != null && PricingUtils.getDouble(conditionType, "KRECH", zero).intValue() == 17) {
          BigDecimal tempObj = new BigDecimal(Double.toString(amount * kbetr / (kbetr + 1000)), simple);
          rest = new BigDecimal(PricingUtils.roundTo(2, tempObj.doubleValue()));
        } else if (conditionType != null && PricingUtils.getDouble(conditionType, "KRECH", zero).intValue() == 12) {
          BigDecimal tempObj = new BigDecimal(Double.toString(amount * kbetr / pein), simple);
          rest = new BigDecimal(PricingUtils.roundTo(2, tempObj.doubleValue()));
        } else {
          BigDecimal tempObj = new BigDecimal(Double.toString(kbetr), simple);
          rest = new BigDecimal(PricingUtils.roundTo(2, tempObj.doubleValue()));
        }

        // share the condition value to the lines using the ratio
        Vector calculationKeys = (Vector)stepItems.get(groupKey);
        Hashtable largestRecord = null; // active record with the largest base amount
        if (calculationKeys != null) for (Enumeration itemEnum = calculationKeys.elements(); itemEnum.hasMoreElements(); ) {
          Hashtable itemRecord = (Hashtable)itemEnum.nextElement();
          int rech = PricingUtils.getDouble(conditionType, "KRECH", zero).intValue();
          boolean inactive = PricingUtils.getBoolean(itemRecord, "KINAK", Boolean.FALSE);

          // Every record gets the group's rate and scale base, so each record is priced on the
          // combined amount.
          if (stfkz != null) itemRecord.put("KSTBM", stfkz);
          itemRecord.put("KBETR", kbetr);

          double quantity = PricingUtils.getDouble(itemRecord, "KAWRT", zero);
          // Keeps the first active record with the strictly largest absolute KAWRT. Inactive
          // records are never chosen, and ties keep the earlier record.
          largestRecord = largestRecord != null && !(Math.abs(quantity) > Math.abs(PricingUtils.getDouble(largestRecord, "KAWRT", zero).doubleValue())) || inactive
              ? largestRecord : itemRecord;

          double kwert;
          // Scale groups other than KRECH 11 price each record on its own with the group's scale
          // base and drop the rounding rest, since no shared total is being split.
          if (scaleBase != null && scaleBase.intValue() > 0 && rech != 11) {
            // use the scale conditions for calculating values
            applyScaledRate(stepId, null, stepDescriptor, itemRecord);
            computeItemValue(null, stepId, stepDescriptor, itemRecord, true);

            rest = new BigDecimal(0, simple);
          } // with scale values
          else switch(rech) {
            case 17: // minus 1K
              if (amount != 0) {
                // kwert reduces to kbetr * quantity / (kbetr + 1000); amount cancels out and only
                // guards the zero case.
                kwert = PricingUtils.roundTo(2, amount * kbetr * quantity / ((kbetr + 1000) * amount));
                // Inactive records still receive a value but do not reduce the rest, so the rest
                // covers only active shares.
                if (!inactive) {
                  rest = rest.subtract(new BigDecimal(Double.toString(kwert), simple));
                }
              } else kwert = 0;
              itemRecord.put("KWERT", kwert);
              break; // minus 1K

            case 10: // per 1K
              if (amount != 0) {
                // This is the item base times kbetr / 1000: base 400 with rate 25 gives 10.
                kwert = PricingUtils.roundTo(2, amount * kbetr * quantity / (amount * 1000));
                if (!inactive) {
                  rest = rest.subtract(new BigDecimal(Double.toString(kwert), simple));
                }
              } else kwert = 0;
              itemRecord.put("KWERT", kwert);
              break; // per 1K 

            case 11:
              if (amount != 0) {
                // Shares the fixed group value by the ratio of KAWRT to the group sum. A value of
                // 100 over three records of 100 each gives 33.33 apiece, 99.99 in all, and the
                // 0.01 rest later goes to the first of them.
                kwert = PricingUtils.roundTo(2, quantity * kbetr / amount);
                if (!inactive) {
                  rest = rest.subtract(new BigDecimal(Double.toString(kwert), simple));
                }
              } else kwert = 0;
              itemRecord.put("KWERT", kwert);
              break;

            case 12:
              if (amount != 0) {
                // kbetr * amount / (amount / quantity) / pein equals kbetr * quantity / pein, the
                // same as the zero-amount branch: a rate of 2 on 6 units with KPEIN 1 gives 12.
                kwert = PricingUtils.roundTo(2, kbetr * amount / (amount / quantity) / pein);
                if (!inactive) {
                  rest = rest.subtract(new BigDecimal(Double.toString(kwert), simple));
                }
              } else kwert = PricingUtils.roundTo(2, quantity * kbetr / pein);
              itemRecord.put("KWERT", kwert);
              break;

            default:
              throw new IllegalStateException("Calculation type " + rech + " not supported for step " + stepId + " of " + usageCode + "/" + procedureId + "/" + this.stepId);
          }
        }

        // add the rounding difference to the record with the largest base amount
        if (!rest.equals(new BigDecimal(0)) && largestRecord != null) {
          // BigDecimal.equals also compares scale, so a zero rest with a non-zero scale also
          // reaches this step, which then adds nothing. The rest is rounded to two places before
          // it is added, and the sum is rounded again.
          double kwert = PricingUtils.getDouble(largestRecord, "KWERT", zero);
          largestRecord.put("KWERT", PricingUtils.roundTo(2, new BigDecimal(PricingUtils.roundTo(2, rest.doubleValue())).add(new BigDecimal(kwert)).doubleValue()));
        }

        // mpe_posnr is switched to each record's item while its formula and postings run, and
        // afterwards restored to the value the item loop left.
        Object currentItem = PricingUtils.loadMpeValue(session, "mpe_posnr");
        if (calculationKeys != null) for (Enumeration itemEnum = calculationKeys.elements(); itemEnum.hasMoreElements(); ) {
          Hashtable itemRecord = (Hashtable)itemEnum.nextElement();
          Object keyObj2 = itemRecord.get("POSNR");
          Object stepObj = itemRecord.get("STUNR");
          // POSNR and STUNR were needed only to route the postings, so they are removed from the
          // stored record.
          itemRecord.remove("POSNR"); itemRecord.remove("STUNR");
          PricingUtils.setMpeValue(session, "mpe_posnr", keyObj2);

          // The KOFRM formula can override each share after the rounding rest has been added.
          if (stepDescriptor.containsKey("KOFRM")) {
            Double value = exit.calculatePrice(stepDescriptor.get("KOFRM"), stepDescriptor, itemRecord);
            if (value != null) itemRecord.put("KWERT", value);
          }
          accumulateTotals(keyObj2.toString(), stepObj.toString(), itemRecord);
          if (!PricingUtils.getBoolean(stepDescriptor, "KSTAT", Boolean.FALSE).booleanValue()) updateTaxTotals(keyObj2.toString(), stepObj.toString(), stepDescriptor, itemRecord);
          updateSubtotal(keyObj2.toString(), stepObj.toString(), stepDescriptor, itemRecord);
        }
        PricingUtils.setMpeValue(session, "mpe_posnr", currentItem);
      } // for all group keys
    } // all steps

    // Records of steps without a condition type are removed from every item only now, after their
    // values have been posted into the totals.
    if (emptySteps.size() > 0)
    for (Enumeration enumeration = emptySteps.elements(); enumeration.hasMoreElements(); ) {
      String emptyStep = enumeration.nextElement().toString();
      for (int a = 0; a < document.posnrs.length; a++) {
        PricingUtils.putNested(document.nestedTables, new String[] {document.posnrs[a], emptyStep}, null, 0);
      }
    }
  } // calculateConditions
}
