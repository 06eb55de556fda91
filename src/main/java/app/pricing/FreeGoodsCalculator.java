package app.pricing;

import app.script.ScriptInterpreter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * FreeGoodsCalculator
 * 
 */
public class FreeGoodsCalculator extends PricingEngine {
  
  /**
   * Free-item type overrides, nested by AUART, MTPOS, "FREE", the paying item's PSTYV, then
   * "PSTYV"; filled by loadDescriptors.
   */
  public Hashtable itemTypeTable;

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
  public FreeGoodsCalculator(ScriptInterpreter sc, String usage,
      String procedure, String stepNumber, Hashtable values, Hashtable input, Hashtable access,
      Hashtable table) {
    super(sc, usage, procedure, stepNumber, input, access);
  }

  /**
   * Returns true if the line item is a free item.
   * 
   * @param item
   * @return true if item-type is B, false otherwise
   */
  public boolean isFreeItem(Hashtable item) {
    // A null item yields null here, so the method answers false.
    String itemTypeId = PricingUtils.getString(item, "PSTYV", null);

    // Look up the item category of the item type
    if ((this.tvapTable instanceof Hashtable) && (itemTypeId != null)
        && "B".equals(PricingUtils.getString(this.tvapTable, itemTypeId, null))) {
      // True only when tvapTable is a Hashtable, the item has a PSTYV, and tvapTable maps that
      // PSTYV to "B".
      return true;
    }
    
    return false;
  }

  /**
   * @throws IllegalStateException
   */
  @Override
  public void loadDescriptors() throws IllegalStateException {
    super.loadDescriptors();

    // Read V:t184 itemTypeTable descriptor
    this.itemTypeTable = (Hashtable) PricingUtils.loadMpeValue(this.session, "mpe_t184");
    // Blank strings and zero numbers are stripped at every level, so a blank override counts as
    // absent at lookup.
    PricingUtils.removeEmptyValues(this.itemTypeTable, true);
  }

  /**
   * Resets the condition evaluator and the error flag.
   * 
   * @see app.pricing.PricingEngine#resetCalculation()
   */
  @Override
  public void resetCalculation() {
    this.exit.initBuffer();

    // The error flag is cleared at the start of every calculation run.
    PricingUtils.setMpeValue(this.session, "mpe_error", Boolean.valueOf(false));
  }

  /**
   * @throws PricingException
   * 
   * @see app.pricing.PricingEngine#evaluateItems()
   */
  @Override
  public void evaluateItems() throws PricingException {

    String posnr;

    // Loop through each item in the document
    for (int index = 0; index < this.document.posnrs.length; ++index) {
      posnr = this.document.posnrs[index];

      // Set current item processing
      PricingUtils.setMpeValue(this.session, "mpe_posnr", posnr);

      // Get the line item
      Hashtable item = this.document.getSubTable(posnr);

      // Read MGAME, PRCQTY, and VRKME from the line item
      double mgame = PricingUtils.getDouble(item, "MGAME", 0.0).doubleValue();
      double prcqty = PricingUtils.getDouble(item, "PRCQTY", 0.0).doubleValue();
      String prcqtyUom = PricingUtils.getString(item, "VRKME", "");
      String recordKey = null;

      String itemUom = PricingUtils.getString(item, "PRCUOM", null);

      // Skip free items - already a freebie
      if (isFreeItem(item)) {
        // Free items are skipped so a freebie never generates freebies of its own.
        continue;
      }

      // Store previous free item relationship
      Hashtable freeRelationship = new Hashtable();

      // Get related line items
      ArrayList relatedItems = (posnr == null) ? null : (ArrayList) this.document.extras.get(posnr);

      // extras maps a position number to the keys of its related line items.
      if (relatedItems != null) {

        // Reset quantity of previous free items and remember them
        for (Iterator it = relatedItems.iterator(); it.hasNext();) {
          recordKey = (String) it.next();
          Hashtable otherItem = this.document.getSubTable(recordKey);

          if (isFreeItem(otherItem)) {
            // Earlier free quantities are zeroed so a rerun recomputes them instead of adding to
            // them.
            otherItem.put("MGAME", Double.valueOf(0));

            String matnr = PricingUtils.getString(otherItem, "MATNR", null);
            String vrkme = PricingUtils.getString(otherItem, "VRKME", null);

            // Without both material and unit there is no key to reuse the free item by.
            if ((matnr == null) || (vrkme == null)) {
              continue;
            }

            // Remembered as matnr -> vrkme -> item key, so a new match with the same product and
            // unit updates this item instead of adding a line.
            PricingUtils.putNested(freeRelationship, new String[] { matnr, vrkme }, recordKey, 0);
          }
        }
      }

      // Skip item if not sufficient quantity
      if (mgame <= 0.0) {
        // Checked after the reset, so free items of an item with no quantity stay at zero.
        continue;
      }

      String stunr;

      // Loop through each procedure record (stunr)
      for (int cntB = 0; cntB < this.stepKeys.length; ++cntB) {
        stunr = this.stepKeys[cntB];

        // Set current step processing
        PricingUtils.setMpeValue(this.session, "mpe_stunr", stunr);

        // Get the procedure table
        Hashtable procedureRecord = (Hashtable) this.procedures.get(stunr);

        // Get matches for this table record
        Hashtable matches = findMatchingRecords(posnr, stunr, procedureRecord, false);

        // None found - continue with next step
        if (matches == null) {
          continue;
        }

        String freeProduct;
        String freeUom;
        double freeQty;

        for (Enumeration e = matches.keys(); e.hasMoreElements();) {
          Object accessToken = e.nextElement();

          // Records of tables with campaign fields only apply if one of the
          // item's campaigns is part of the record key
          Hashtable table = PricingUtils.getTable(matches, accessToken);
          String vakeyus = PricingUtils.getString(table, "VAKEY", "");
          // The table key is the part of VAKEY before the first underscore.
          String TBLKEY = ScriptInterpreter.nthSegment(vakeyus, "_", 0L);
          Hashtable tabel_info = getTableKeyInfo(TBLKEY);
          boolean FG = true;
          // Tables with campaign fields only apply when one of the item's ';'-separated campaigns
          // appears in VAKEY.
          if (tabel_info != null && (tabel_info.containsKey("CMPGN_ID") || tabel_info.containsKey("CMPGN_ID_MULTI"))) {
            FG = false;
            String CMPGN_ID = (String) this.document.getNestedValue(posnr, "CMPGN_ID");
            if (CMPGN_ID != null) {
              Hashtable tab = ScriptInterpreter.splitToTable(CMPGN_ID, ";");

              for (Enumeration enu = tab.elements(); enu.hasMoreElements();) {
                String value = "_" + (String) enu.nextElement();
                // Entries that are empty or start with '-' never match; a match is a plain
                // substring test on "_" plus the campaign.
                if (value != null && value.length() > 1 && value.charAt(1) != '-') {
                  if (vakeyus.contains(value)) {
                    FG = true;
                    break;
                  }
                }
              }

            }
          }
          if (FG) {
            Hashtable record = PricingUtils.getTable(matches, accessToken);

            // Without KNRME the item unit is used and no conversion happens.
            String recordUom = PricingUtils.getString(record, "KNRME", prcqtyUom);

            double convqty = mgame;

            // Convert UoM if necessary
            if (!PricingUtils.isSameString(prcqtyUom, recordUom)) {
              // convertUom throws PricingException if MATNR, the MARM table or a unit entry is
              // missing.
              convqty = PricingUtils
                  .convertUom(Double.valueOf(convqty), prcqtyUom, recordUom, PricingUtils
                      .getString(item, "MATNR", null), PricingUtils.getTable(item, "MARM"))
                  .doubleValue();
            }

            // Skip if not sufficient convqty
            if (convqty < PricingUtils.getDouble(record, "KNRMM", 0.0).doubleValue()) {
              // KNRMM is the minimum quantity in the record's unit.
              continue;
            }

            // Skip if KNRNM is 0 or null
            Double knrnm = PricingUtils.getDouble(record, "KNRNM", null);

            // KNRNM is the divisor of every formula below, so zero or missing skips the record.
            if ((knrnm == null) || (knrnm.doubleValue() == 0)) {
              continue;
            }

            // KNRZM: free goods quantity
            Double freeGoodsQty = PricingUtils.getDouble(record, "KNRZM", 0.0);

            // KNRRR: free goods quantity calculation typeid
            Double freeGoodsCalcType = PricingUtils.getDouble(record, "KNRRR", 0.0);

            switch (freeGoodsCalcType.intValue()) {
            // Proportional, truncated: KNRZM 2, KNRNM 10, convqty 25 gives (int)(2 * 2.5) = 5.
            case 1:
              freeQty = (int) (freeGoodsQty.doubleValue()
                  * (convqty / knrnm.doubleValue()));
              break;
            case 2:
              // Whole multiples only: KNRZM 2, KNRNM 10, convqty 25 gives 2 * 2 = 4.
              freeQty = freeGoodsQty.doubleValue()
                  * Integer.valueOf((int) (convqty / knrnm.doubleValue())).intValue();
              break;
            case 3:
              // Exact multiples only: convqty 25 with KNRNM 10 gives 0; convqty 30 with KNRZM 2
              // gives 6.
              freeQty = 0;

              if (convqty % knrnm.doubleValue() == 0) {
                freeQty = freeGoodsQty.doubleValue() * (convqty / knrnm.doubleValue());
              }

              break;
            default:
              // An unknown type ends the whole evaluation.
              throw new IllegalStateException("Free Goods calculation type not supported: "
                  + freeGoodsCalcType);
            }

            // KNREZ: free product uom
            freeUom = PricingUtils.getString(record, "KNREZ", null);

            // KNRDD: free goods category
            Double freeGoodsCategory = PricingUtils.getDouble(record, "KNRDD", 0.0);

            // KNRMAT: free product code
            freeProduct = PricingUtils.getString(record, "KNRMAT", null);

            if ((freeProduct == null) || (freeProduct.length() == 0)) {
              // Without KNRMAT the paying item's own material is given away.
              freeProduct = PricingUtils.getString(item, "MATNR", null);
            }

            // Without both free product and unit there is no free item to key or create.
            if ((freeProduct == null) || (freeUom == null)) {
              continue;
            }

            if (freeGoodsCategory.intValue() == 1) {
              // Category 1 takes the free quantity out of the ordered one. It starts from the
              // original mgame each time, so with several category-1 matches the last one sets
              // MGAME.
              item.put("MGAME", Double.valueOf(mgame - freeQty));
            }

            // Only free goods categories 1 and 2 are supported
            if ((freeGoodsCategory.intValue() == 1) || (freeGoodsCategory.intValue() == 2)) {
              String freeItemKey = (String) PricingUtils.getNested(freeRelationship,
                  new String[] { freeProduct, freeUom }, 0);

              // Free item not found - generate new item >>>>>>>>>>>>>>>>>>>>>>>>>>
              if (freeItemKey == null) {
                // Generate a new item key not yet used by the document
                Hashtable tmpSubTables = this.document.subTables;
                // New keys count up from selectedPosnr. For "20" with "21" taken, the key is "22".
                // A non-numeric value starts the count at 0, so the first key is "1".
                double freePosNumber = PricingUtils.toDouble(this.document.selectedPosnr)
                    .doubleValue();

                do {
                  freePosNumber++;
                  freeItemKey = "" + (int) freePosNumber;
                } while (tmpSubTables.containsKey(freeItemKey));

                Hashtable freeItem = new Hashtable();

                // Add UEPOS to free item
                freeItem.put("UEPOS", posnr);

                // Add MATNR to free item
                freeItem.put("MATNR", freeProduct);

                // Add PMATN to free item
                freeItem.put("PMATN", freeProduct);

                // Add VRKME to free item
                freeItem.put("VRKME", freeUom);

                // Add MTPOS to free item
                String mtpos = PricingUtils.getString(item, "MTPOS", null);

                if (mtpos != null) {
                  freeItem.put("MTPOS", mtpos);
                }

                // Add MTART to free item
                String mtart = PricingUtils.getString(item, "MTART", null);
                if (mtart != null) {
                  freeItem.put("MTART", mtart);
                }

                // Set item type FREE
                String overrideItemType = null;

                // Look up BDT item type
                Object auart = this.document.values == null ? null : this.document.values
                    .get("AUART");
                Object ipstyv = item.get("PSTYV");

                if (itemTypeTable != null) {
                  // Path AUART, MTPOS, "FREE", item PSTYV, "PSTYV". Hashtable rejects null keys,
                  // so every part must be set.
                  Object pstyvObj = PricingUtils.getNested(this.itemTypeTable, new String[] {
                      (String) auart, mtpos, "FREE", (String) ipstyv, "PSTYV" }, 0);

                  if (pstyvObj != null) {
                    overrideItemType = pstyvObj.toString();
                  }
                }

                // Override item type
                if (overrideItemType != null) {
                  freeItem.put("PSTYV", overrideItemType);
                }

                // Add PRSFD to free item
                freeItem.put("PRSFD", "B");

                // Add free item to subtables
                this.document.subTables.put(freeItemKey, freeItem);

                // Set currently active item
                this.document.selectedPosnr = freeItemKey;
              }
              // Free item exists - update quantity >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
              // Load current item qty
              if (freeItemKey != null) {
                Hashtable freeItem = this.document.getSubTable(freeItemKey);
                // A new item has no MGAME yet, so it starts at 0.0 and gets exactly freeQty.
                double itemFreeQty = PricingUtils.getDouble(freeItem, "MGAME", 0.0)
                    .doubleValue();

                // Set free qty to item
                itemFreeQty += freeQty;
                freeItem.put("MGAME", Double.valueOf(itemFreeQty));
              }
            } else {
              // Categories other than 1 and 2 end the evaluation. A category-1 reduction of MGAME
              // is already applied by this point.
              throw new IllegalStateException("Free Goods category not supported: "
                  + freeGoodsCategory);
            }
          }
        }
      }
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
