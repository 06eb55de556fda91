/*
 * Turns a chart question's answers into a checked chart model and serves it to the chart readers.
 * partitionEntries drops type 93 rows, then checks ids and type combinations across chart
 * definitions (86/87), data columns (88 to 93), axes (94/95), values (96) and limit lines (97),
 * keeping the first error found. Only when every check passes does it sort the rows into groups
 * and build the id-keyed index tables (chart, column, axis and limit line to answer position), the
 * value range and the series names. The getters below read those tables together with the answer
 * records through answerTable, so the id-based ones give meaningful results only after a call that
 * passed. formatValue and formatDuration turn numbers into short strings with unit prefixes or
 * time units.
 */
package app.chart;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.error.AppException;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.style.EdgeInsets;
import app.style.Point2;
import app.survey.ui.AnswerManager;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import lorvemex.Message2;
import options.OptionItem;
import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import screen.ScreenSearchHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ChartQuestionModel extends AnswerManager implements Message2 {

    /**
     * Hands every argument to AnswerManager; no chart state exists until partitionEntries runs.
     */
    public ChartQuestionModel(int screenIdAlt, boolean useNavi, ServiceManager messageSink_a, AppConfig styleSource_a, CycleState cycleState_a, Question question_a, DataAccessManager answerEditor,
            SynevelQuestionState subScreenState_a) {
        super(screenIdAlt, useNavi, messageSink_a, styleSource_a, cycleState_a, question_a, answerEditor, subScreenState_a);
    }

    /**
     * Indexed by chart id 0 to 127; holds the position of that chart's definition among the
     * partitioned answers, or -1 when no definition uses the id.
     */
    public int[] chartItemIndex;
    /**
     * Indexed by data column id 0 to 127; only columns that have at least one value row get a
     * position, all others stay -1.
     */
    public int[] dataColumnIndex;
    /**
     * The partitioned rows split by type code: chart definitions, data columns (sorted by
     * ValueUtils.sortVector), value rows (sorted with EntryComparator), axes and limit lines.
     */
    public PreparedAnswer[] chartItems;
    public PreparedAnswer[] dataItems;
    public PreparedAnswer[] valueItems;
    public PreparedAnswer[] axisItems;
    public PreparedAnswer[] limitItems;
    /**
     * Axis id to the position of its 95 (x) or 94 (y) answer.
     */
    public Hashtable xAxisIndex, yAxisIndex;
    /**
     * Data column id to the position of the axis answer named by that column's bucketG (x) or
     * bucketH (y).
     */
    public Hashtable xAxisIndexByColumn, yAxisIndexByColumn;
    /**
     * Chart id to the list of positions of its limit line rows.
     */
    public Hashtable limitLineIndices;
    /**
     * First validation message of the most recent partitionEntries call, or null when that call
     * passed.
     */
    public String validationError = null;
    /**
     * Chart id to a list of the data column type codes of that chart, as Byte, one entry per
     * column.
     */
    public Hashtable typesByChart;
    /**
     * Chart id to the set of distinct y axis ids named by that chart's data columns.
     */
    public Hashtable yAxisIdsByChart;

    @Override
    public void onInit() {
        clearAnswers(true, true);
    }

    @Override
    public PreparedReply[] getReplies() {
        return collectAnswers();
    }

    @Override
    public PreparedReply createReply(Answer answer) throws Exception {
        return toReply(answer);
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration) {

        // The field is cleared first; the local message below is written back to it once
        // validation ends.
        validationError = null;

        // Only the second row of the returned table (index 1) is checked, indexed and replaced;
        // every position stored below is a position in that row.
        PreparedAnswer[][] answerTable = partitionAnswers(enumeration, null);


        // drop the answers of type 93 (SCATTER)
        ArrayList clone = new ArrayList();
        // The filtered array replaces answerTable[1], so type 93 rows are absent from the returned
        // table and from every index table built below.
        for (int i = 0; i < answerTable[1].length; i++) {
            if (answerTable[1][i].valueCode != 93) {
                clone.add(answerTable[1][i]);
            }
        }

        answerTable[1] = (PreparedAnswer[]) clone.toArray(new PreparedAnswer[clone.size()]);

        PreparedAnswer[] mergedAnswers = answerTable[1];

        //check if chart definition can be used, the first error found is kept

        String validationError = null;
        // Defined sets collect ids that rows introduce, used sets collect ids that rows refer to;
        // after the loop every used id must be in its defined set, so the order of rows in the
        // question does not matter.
        HashSet definedYAxisIds = new HashSet();
        HashSet definedXAxisIds = new HashSet();
        HashSet usedXAxisIds = new HashSet();
        HashSet usedYAxisIds = new HashSet();
        HashSet definedDataColumnIds = new HashSet();
        HashSet usedDataColumnIds = new HashSet();
        HashSet definedChartIds = new HashSet();
        HashSet usedChartIds = new HashSet();
        HashSet limitLineChartIds = new HashSet();

        // Rebuilt on every call so types and axes from an earlier answer set do not leak into this
        // check.
        typesByChart = new Hashtable();
        yAxisIdsByChart = new Hashtable();

        validation: {
        for (int i = 0; i < mergedAnswers.length; i++) {
            switch (mergedAnswers[i].valueCode) {
                // chart definitions
                case 86:
                case 87:
                    // A chart definition needs a chart id in bucketD that is non-null, at least 0
                    // and not taken by an earlier definition; two definitions with bucketD 0 fail
                    // on the second.
                    if (!isValidId(mergedAnswers[i].bucketD, definedChartIds)) {
                        validationError = "ChartId must be set, not negative and unique for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    definedChartIds.add(mergedAnswers[i].bucketD);
                    // hasPieOrDonut scans every row of the question, so one 88 or 89 column
                    // anywhere lifts the axis id requirement for this chart definition.
                    boolean pie = hasPieOrDonut(mergedAnswers);
                    if (!(pie) && !isValidId(mergedAnswers[i].bucketH, null)) {
                        validationError = "yAxisId must be set and not negative for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    if (!pie && !isValidId(mergedAnswers[i].bucketG, null)) {
                        validationError = "xAxisId must be set and not negative for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    // The chart's axis ids count as used, so they must be introduced by a 94 or 95
                    // row.
                    if (!pie) {
                        usedYAxisIds.add(mergedAnswers[i].bucketH);
                        usedXAxisIds.add(mergedAnswers[i].bucketG);
                    }
                    break;
                // data columns
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                    // A data column needs a unique non-negative column id in bucketE and a
                    // non-negative chart id; the chart id may repeat because several columns
                    // belong to one chart.
                    if (!isValidId(mergedAnswers[i].bucketE, definedDataColumnIds)) {
                        validationError = "DataColumnId must be defined, not negative and unique for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }

                    if (!isValidId(mergedAnswers[i].bucketD, null)) {
                        validationError = "ChartId must be set and not negative for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }

                    //data columns other than 88 and 89 must not use a negative yAxisId
                    if (mergedAnswers[i].valueCode != 88 && mergedAnswers[i].valueCode != 89 && (mergedAnswers[i].bucketH != null && mergedAnswers[i].bucketH.byteValue() < 0)) {
                        validationError = "YAxisId must not be negative for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }


                    // Ids are recorded only after every check on this row has passed.
                    definedDataColumnIds.add(mergedAnswers[i].bucketE);
                    usedChartIds.add(mergedAnswers[i].bucketD);

                    // Y axis ids of 88 and 89 columns are not counted as used, so those columns
                    // need no 94 axis row.
                    if (mergedAnswers[i].bucketH != null && mergedAnswers[i].valueCode != 88 && mergedAnswers[i].valueCode != 89) {
                        usedYAxisIds.add(mergedAnswers[i].bucketH);
                    }

                    // One Byte is appended per column, so a chart with two 90 columns lists 90
                    // twice; the size check for 88 and 89 below relies on this count.
                    if (!typesByChart.containsKey(mergedAnswers[i].bucketD)) {
                        typesByChart.put(mergedAnswers[i].bucketD, new ArrayList());
                    }
                    ((ArrayList)typesByChart.get(mergedAnswers[i].bucketD)).add(new Byte(mergedAnswers[i].valueCode));

                    // The set is created even when the column names no y axis, so every chart with
                    // columns gets an entry.
                    if (!yAxisIdsByChart.containsKey(mergedAnswers[i].bucketD)) {
                        yAxisIdsByChart.put(mergedAnswers[i].bucketD, new HashSet());
                    }
                    if (mergedAnswers[i].bucketH != null) {
                        ((HashSet)yAxisIdsByChart.get(mergedAnswers[i].bucketD)).add(mergedAnswers[i].bucketH);
                    }
                    break;
                // predefined values
                case 96:
                    // A value row needs a non-negative column id; duplicates are allowed (no set
                    // passed) because many values share one column.
                    if (!isValidId(mergedAnswers[i].bucketE, null)) {
                        validationError = "DataColumnId must be defined and not negative for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }

                    PreparedAnswer a = mergedAnswers[i];
                    // Both the reply text and answerText must parse with Double.parseDouble; a
                    // null or non-numeric string throws and ends validation with the first error.
                    String value = a.getReplyText();
                    try {
                        Double.parseDouble(value);
                    }
                    catch (Exception e) {
                        validationError = "PredefinedValue must be numeric for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    String listValue = a.answerText;
                    try {
                        Double.parseDouble(listValue);
                    }
                    catch (Exception e) {
                        validationError = "Text must be numeric for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    // The column id counts as used and must match a defined data column after the
                    // loop.
                    usedDataColumnIds.add(mergedAnswers[i].bucketE);
                    break;

                // axes: 94 defines a y-axis, 95 an x-axis
                case 94:
                case 95:
                    // The id must be non-null, non-negative and not used by any earlier 94 or 95
                    // row, so x and y axes share one id space: a 94 and a 95 both with bucketF 2
                    // fail on the second.
                    if (!isValidId(mergedAnswers[i].bucketF, definedYAxisIds) || definedXAxisIds.contains(mergedAnswers[i].bucketF)) {
                        validationError = "AxisId must be set, positive and unique for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    if (mergedAnswers[i].valueCode == 94)
                        definedYAxisIds.add(mergedAnswers[i].bucketF);
                    if (mergedAnswers[i].valueCode == 95)
                        definedXAxisIds.add(mergedAnswers[i].bucketF);
                    break;

                // limit lines
                case 97:
                    // Only the reply text is checked here; a null bucketD is still added to the
                    // used chart ids and then fails the undefined chart check below.
                    PreparedAnswer limit = mergedAnswers[i];

                    String limitValue = limit.getReplyText();
                    try {
                        Double.parseDouble(limitValue);
                    }
                    catch (Exception e) {
                        validationError = "LimitLine value must be numeric for answer " + mergedAnswers[i].getKey();
                        break validation;
                    }
                    limitLineChartIds.add(mergedAnswers[i].bucketD);
                    usedChartIds.add(mergedAnswers[i].bucketD);
                    break;
            }

        }

        // The checks after the loop form an else chain, so at most one of them sets the message.
        if ( definedChartIds.size()>1)
            validationError = "There are more than one charts defined in this question. Only one chart per question is possible";
        else {
            // check that the chart id is always defined before using it
            usedChartIds.removeAll(definedChartIds);
            // Example: used chart ids {0, 1} minus defined {0} leave {1}, which is reported.
            if (!usedChartIds.isEmpty()) {
                validationError = "The following chart ids are getting used, but haven't been defined " + usedChartIds.toString();
            }
            else {

                // check that the data column ids are always defined before using them
                usedDataColumnIds.removeAll(definedDataColumnIds);
                if (!usedDataColumnIds.isEmpty()) {
                    validationError = "The following data columns ids are getting used, but haven't been defined " + usedDataColumnIds.toString();
                }
                else {
                    // X axis ids are used only by chart definitions, so this checks that each
                    // chart's bucketG names a 95 row.
                    usedXAxisIds.removeAll(definedXAxisIds);
                    if (!usedXAxisIds.isEmpty()) {
                        validationError = "The following x-axes ids are getting used, but haven't been defined " + usedXAxisIds.toString();
                    }
                    else {
                        // check that the y-axis ids are always defined before using them
                        usedYAxisIds.removeAll(definedYAxisIds);
                        if (!usedYAxisIds.isEmpty()) {
                            validationError = "The following y-axes ids are getting used, but haven't been defined " + usedYAxisIds.toString();
                        }
                        else {

                            // check that no chart uses more than two y-axes
                            Iterator it = yAxisIdsByChart.entrySet().iterator();
                            Map.Entry entry = null;
                            while (it.hasNext()) {
                                entry = (Map.Entry)it.next();
                                // Only distinct ids count: three columns on y axes 1, 1 and 2 make
                                // a set of size 2 and pass.
                                if (((HashSet)entry.getValue()).size()>2) {
                                    validationError = "Chart with chartId=" + entry.getKey() + " makes use of more than two y-axes. Charts can contain only one or two y-axes.";
                                    break validation;
                                }
                            }


                            Enumeration types = typesByChart.elements();
                            ArrayList list = null;

                            while (types.hasMoreElements()) {
                                list = (ArrayList)types.nextElement();

                                // contains((byte)88) autoboxes to a Byte, which equals the Byte
                                // values stored in typesByChart.
                                if (list.contains((byte)88) || list.contains((byte)89)) {
                                    if ( list.contains((byte)92) || list.contains((byte)90) ||
                                         list.contains((byte)93) || list.contains((byte)91)) {
                                        validationError = "Mixed charts cannot contain data columns of type 88 (PIE) nor 88 (DONUT)";
                                        break validation;
                                    }
                                    // Since the list holds one entry per column, a size above 1
                                    // means the chart has a column besides its 88 or 89 one.
                                    if (list.size()>1) {
                                        validationError = "Pie charts and Donut charts can only contain one data column";
                                        break validation;
                                    }
                                }

                                // A chart with a 93 column may not mix it with 88, 90, 91 or 92
                                // columns.
                                if (list.contains((byte)93)) {
                                    if (list.contains((byte)92) || list.contains((byte)90) ||
                                            list.contains((byte)88) || list.contains((byte)91)) {
                                        validationError = "Mixed charts cannot contain data columns of type 93 (SCATTER)";
                                        break validation;
                                    }
                                }
                            }

                            // For each chart id that has limit lines: no chart may hold an 88 or
                            // 89 column, and the limit line's chart may use at most one y axis id.
                            // At most one chart is defined by now, so the scan over every chart's
                            // types covers just that chart.
                            Iterator<Byte> limitLineChartIt = limitLineChartIds.iterator();
                            Byte id = null;

                            while (limitLineChartIt.hasNext()) {
                                id = limitLineChartIt.next();
                                if (id != null) {

                                    types = typesByChart.elements();
                                    while (types.hasMoreElements()) {
                                        list = (ArrayList)types.nextElement();
                                        for (int i = 0; i < list.size(); i++) {
                                            byte type = ((Byte)list.get(i)).byteValue();
                                            if (type == 88 || type == 89) {
                                                validationError = "LimitLines cannot be defined for Pie and/or Donut charts";
                                                break validation;
                                            }
                                        }
                                    }

                                    HashSet limitChartYAxisIds = (HashSet)yAxisIdsByChart.get(id);
                                    // A null set means no data column refers to this chart. The
                                    // plain break leaves only the while loop; the message is
                                    // already set and is kept.
                                    if (limitChartYAxisIds != null && limitChartYAxisIds.size() > 1) {
                                        validationError = "LimitLines cannot be defined for charts that define more than one y-Axis.";
                                        break;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        }

        // Publishes the outcome; a null value here means every check passed.
        this.validationError = validationError;

        // On failure the message goes to errorHandler together with the dataAccessManager's muid,
        // and the table is returned before the index tables are rebuilt, so they keep whatever an
        // earlier passing call built.
        if (!StringUtils2.isEmpty(validationError)) {
            errorHandler.reportException(new AppException(
                   (short) 275,
                   validationError,
                   null,
                   (byte) 2,
                   new Integer(dataAccessManager.muid)));
            return answerTable;
        }

        // p maps each answer to its position in answerTable[1]; lookupIndex reads that position
        // back while the index tables are filled.
        Hashtable p = new Hashtable();
        Hashtable answersByColumns = new Hashtable();
        PreparedAnswer[] all = answerTable[1];

        Vector chartItems_a = new Vector();
        Vector dataItems_a = new Vector();
        Vector valueItems_a = new Vector();
        Vector axisItems_a = new Vector();
        Vector limitItems_a = new Vector();
        boolean isLimit = false;
        boolean isValue = false;
        boolean isAxis = false;
        //separate the answers
        for (int i = 0; i < all.length; i++) {
            p.put(all[i], new Integer(i));
            // Each answer joins at most one of the five groups by its type code; codes outside 86
            // to 97 join none but still get a position in p.
            if (isChartDefinition(all[i])) {
                chartItems_a.add(all[i]);
            }
            else {
                if (isDataColumn(all[i])) {
                    dataItems_a.add(all[i]);
                }
                else {
                    isValue = ((all[i] != null && all[i].valueCode == 96) ? true : false);
                    if (isValue) {
                        valueItems_a.add(all[i]);
                    }
                    else {
                        isAxis = ((all[i] != null && (all[i].valueCode == 94 || all[i].valueCode == 95)) ? true : false);
                        if (isAxis) {
                            axisItems_a.add(all[i]);
                        }
                        else {
                            isLimit = ((all[i] != null && all[i].valueCode == 97) ? true : false);
                            if (isLimit)
                            {
                                limitItems_a.add(all[i]);
                            }
                        }
                    }
                }
            }
        }

        chartItems = PreparedAnswer.toArray(chartItems_a);

        // Data columns are sorted before the column map below is built, so later per-column and
        // per-chart lists follow this sorted order.
        ValueUtils.sortVector(dataItems_a, 0, dataItems_a.size() - 1);
        dataItems = PreparedAnswer.toArray(dataItems_a);

        //create a mapping between dataColumnId and the data answer
        for (int i = 0; i < dataItems.length; i++) {
            PreparedAnswer item = dataItems[i];
            if (item.bucketE != null)
                answersByColumns.put(item.bucketE, item);
        }

        // The comparator receives this model, so value order may depend on its getters.
        EntryComparator valueComparator = new EntryComparator(this);
        ValueUtils.sortVectorWith(valueItems_a, 0, valueItems_a.size() - 1, valueComparator);
        valueItems = PreparedAnswer.toArray(valueItems_a);
        axisItems = PreparedAnswer.toArray(axisItems_a);
        limitItems = PreparedAnswer.toArray(limitItems_a);

        // 128 slots cover every non-negative byte id 0 to 127; validation has rejected negative
        // chart ids, and -1 marks an id with no definition.
        chartItemIndex = new int[128];
        for (int i = 0; i < 128; i++) {
            chartItemIndex[i] = -1;
        }

        for (int i = 0; i < chartItems.length; i++) {
            PreparedAnswer item = chartItems[i];
            if (item.bucketD != null) {
                Integer index = lookupIndex(p, item);
                if (index != null) {
                    // No two definitions share an id, since validation rejects duplicates and
                    // allows only one chart.
                    chartItemIndex[item.bucketD.byteValue()] = index.intValue();
                }
            }
        }

        // Global minimum and maximum of the values will be known after this loop.
        minValue = Double.MAX_VALUE;
        // Starts inverted so the first ratioB value sets both bounds; with no ratioB at all they
        // stay at these extremes.
        maxValue = -Double.MAX_VALUE;

        indicesByColumn = new Hashtable();
        labelsByColumn = new Hashtable();
        seriesNamesByChart = new Hashtable();
        for (int i = 0; i < valueItems.length; i++) {
            PreparedAnswer item = valueItems[i];
            if (item.ratioB != null) {
                // Example: ratioB values 4, -2 and 7 leave minValue at -2 and maxValue at 7.
                double maxi = maxValue < item.ratioB.doubleValue() ? item.ratioB.doubleValue() : maxValue;
                maxValue = maxi;
                double min = item.ratioB.doubleValue() < minValue ? item.ratioB.doubleValue() : minValue;
                minValue = min;

            }
            if (item.bucketE != null) {
                // Appends value positions per column in sorted value order; getColumnIndices hands
                // these lists out as arrays.
                Integer index = lookupIndex(p, item);
                if (indicesByColumn.containsKey(item.bucketE) == false) {
                    indicesByColumn.put(item.bucketE, new ArrayList());
                }
                ((ArrayList)indicesByColumn.get(item.bucketE)).add(index);

                if (!labelsByColumn.containsKey(item.bucketE))
                    labelsByColumn.put(item.bucketE, new Hashtable());
                ((Hashtable)labelsByColumn.get(item.bucketE)).put(item.answerText, item.getReplyText());

                // Validation requires every value's column id to be defined by a data column, so
                // this lookup finds one.
                PreparedAnswer dataItem = (PreparedAnswer)(answersByColumns.get(item.bucketE));
                Byte chartId = dataItem.bucketD;
                if (chartId != null) {
                    if (!seriesNamesByChart.containsKey(chartId)) {
                        seriesNamesByChart.put(chartId, new LinkedHashSet());
                    }
                    ((LinkedHashSet)seriesNamesByChart.get(chartId)).add(StringUtils2.lookupByKey(answersByKey, item.answerText));
                }
            }
        }

        // Same layout as chartItemIndex, but keyed by data column id.
        dataColumnIndex = new int[128];
        for (int i = 0; i < 128; i++) {
            dataColumnIndex[i] = -1;
        }

        indicesByChart = new Hashtable();

        for (int i = 0; i < dataItems.length; i++) {
            PreparedAnswer item = dataItems[i];
            Byte chartId = item.bucketD;
            Byte keyCol = item.bucketE;
            // Only columns that have at least one value row get a chart entry and a position, so
            // an empty column stays at -1 in dataColumnIndex.
            if (chartId != null && keyCol != null && labelsByColumn.containsKey(keyCol)) {
                if (!indicesByChart.containsKey(chartId)) {
                    indicesByChart.put(chartId, new ArrayList());
                }
                Integer index = lookupIndex(p, item);
                ((ArrayList)indicesByChart.get(chartId)).add(index);

                dataColumnIndex[keyCol.byteValue()] = index.intValue();
            }
        }

        xAxisIndex = new Hashtable();
        yAxisIndex = new Hashtable();

        // Axis rows are keyed by their own id in bucketF; validation has made these ids unique
        // across both maps.
        for (int i = 0; i < axisItems.length; i++) {
            PreparedAnswer item = axisItems[i];
            Byte axisId = item.bucketF;
            if (axisId != null) {
                Integer index = lookupIndex(p, item);
                if (item.valueCode == 95)
                    xAxisIndex.put(axisId, index);
                if (item.valueCode == 94)
                    yAxisIndex.put(axisId, index);
            }
        }

        xAxisIndexByColumn = new Hashtable();
        yAxisIndexByColumn = new Hashtable();

        // Each column's x and y axis ids are replaced by the positions of those axis rows, so
        // readers need a single lookup per column.
        for (int i = 0; i < dataItems.length; i++) {
            PreparedAnswer item = dataItems[i];
            Byte dataColumnId = item.bucketE;
            if (dataColumnId != null) {
                Byte xAxisId = item.bucketG;
                Byte yAxisId = item.bucketH;

                if (xAxisId != null) {
                    xAxisIndexByColumn.put(dataColumnId, xAxisIndex.get(xAxisId));
                }
                if (yAxisId != null) {
                    yAxisIndexByColumn.put(dataColumnId, yAxisIndex.get(yAxisId));
                }
            }
        }

        // Limit line positions are grouped by chart id in the order the rows appear.
        limitLineIndices = new Hashtable();

        for (int i = 0; i < limitItems.length; i++) {
            PreparedAnswer item = limitItems[i];
            if (item.bucketD != null) {
                if (!limitLineIndices.containsKey(item.bucketD)) {
                    limitLineIndices.put(item.bucketD, new ArrayList());
                }
                Integer index = lookupIndex(p, item);
                ((ArrayList)limitLineIndices.get(item.bucketD)).add(index);
            }
        }

        // The position map and column map are only needed during this pass.
        p.clear();
        answersByColumns.clear();

        // The filtered row of answers is passed on to buildImages after every index table is
        // built.
        buildImages(answerTable[1]);

        return answerTable;
    }

    @Override
    public byte getAxisTickCount(int answerIndex) {
        PreparedAnswer answer = answerTable.getAt(answerIndex);
        if (answer != null) {

            // answers of type 95 always return 3
            if (answer.valueCode == 95) {
                return (byte)3;
            }

            // other answers can define the value themselves
            if (answer.bucketI != null) {
                return answer.bucketI.byteValue();
            }
        }

        // default
        return 3;
    }


    @Override
    public byte getDataColumnId(int index) {
        PreparedAnswer pa = answerTable.getAt(index);
        if (pa != null && pa.bucketE != null) {
            return pa.bucketE.byteValue();
        }
        return (byte)-1;
    }

    @Override
    public byte getChartId(int index) {
        PreparedAnswer pa = answerTable.getAt(index);
        if (pa != null && pa.bucketD != null)
            return pa.bucketD.byteValue();
        return (byte)-1;
    }

    @Override
    public boolean isChartDefinitionAt(int index) {
        return isChartDefinition(answerTable.getAt(index));
    }

    @Override
    public byte getLegendStyle() {
        PreparedAnswer chartDefinition = findChartDefinition();
        if (chartDefinition != null && chartDefinition.bucketB != null)
            return chartDefinition.bucketB.byteValue();
        return 5;
    }

    @Override
    public String getQuotedCaption(int index) {
        // The caption is passed through StringUtils2.escape with false.
        return StringUtils2.escape(getAnswerCaption(index), false);
    }

    @Override
    public byte getTitleStyle() {
        PreparedAnswer chartDefinition = findChartDefinition();
        if (chartDefinition != null && chartDefinition.bucketC != null)
            return chartDefinition.bucketC.byteValue();
        return 5;
    }

    @Override
    public ArrayList getSeriesNames(byte chartId) {
        LinkedHashSet series = (LinkedHashSet)seriesNamesByChart.get(chartId);

        ArrayList out = new ArrayList();
        Iterator it = series.iterator();
        while (it.hasNext()) {
            String id = (String)it.next();
            out.add(getOptionLabel(chartId, id));
        }

        return out;
    }

    @Override
    public String getOptionLabel(byte chartId, String key) {
        int xAxisIndex = getXAxisIndex(chartId);
        if (getAxisTickCount(xAxisIndex) == 3) {
            OptionItem[] options = getOptionItems(xAxisIndex);
            for (int i = 0; i < options.length; i++) {
                if (options[i].key.equals(key)) {
                    return options[i].label;
                }
            }
        }
        return key;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void setAnswers(Answer[] answers) {
        addAnswers(answers);
    }

    @Override
    public void applyReply(PreparedReply reply) {
        updateReply(reply);
    }

    @Override
    public void linkAnswer(PreparedAnswer answer, PreparedReply reply) {
        applyReply(answer, reply);
    }

    @Override
    public void removeAnswer(short commandId, String value) throws Exception {
        removeAnswer2(commandId, value);
    }

    @Override
    public void onExit() {}

    public boolean isVisibleInList() {
        return true;
    }

    @Override
    public void onEnter() {}

    public boolean hasInputField() {
        return false;
    }

    public boolean hasSelection() {
        return false;
    }

    public boolean hasSearch() {
        return false;
    }

    public boolean hasGraphics() {
        return true;
    }

    public Hashtable indicesByColumn = new Hashtable();
    public Hashtable indicesByChart;
    public Hashtable labelsByColumn = new Hashtable();
    public Hashtable seriesNamesByChart = new Hashtable();

    /**
     * Calculate the answer width for the given answer index.
     */
    @Override
    public int getWidthOrDefault(int index) {
        int size = getAnswerSize(index);
        // -1 from getAnswerSize means unset, so the style default is used; getHeightOrDefault
        // reads the same size.
        size = (size == -1 ? styleSource.defaults.getDefaultSize() : size);
        return size;
    }

    /**
     * Calculate the answer height for the given answer index.
     */
    @Override
    public int getHeightOrDefault(int index) {
        int size = getAnswerSize(index);
        size = (size == -1 ? styleSource.defaults.getDefaultSize() : size);
        return size;
    }

    @Override
    public Point2 getPoint(int index) {
        return getAnswerPoint(index);
    }

    @Override
    public int[] getColumnIndices(byte dataColumnId) {
        ArrayList indices = (ArrayList)indicesByColumn.get(dataColumnId);
        if (indices != null) {
            return StringUtils2.toIntArray((Integer[])indices.toArray(new Integer[indices.size()]));
        }
        return new int[]{};
    }

    @Override
    public int[] getChartIndices(byte chartId) {
        ArrayList indices = (ArrayList)indicesByChart.get(chartId);

        if (indices != null) {
            return StringUtils2.toIntArray((Integer[])indices.toArray(new Integer[indices.size()]));
        }
        return new int[]{};
    }

    @Override
    public int[] getLimitLineIndices(byte chartId) {
        ArrayList indices = (ArrayList)limitLineIndices.get(chartId);

        if (indices != null) {
            return StringUtils2.toIntArray((Integer[])indices.toArray(new Integer[indices.size()]));
        }
        return new int[]{};
    }

    @Override
    public String getAnswerTitle(int index) {
        PreparedAnswer answer = answerTable.getAt(index);
        // Only value rows (type 96) have their title passed through ScreenSearchHelper.truncate
        // with 50.
        if (answer != null && answer.valueCode == 96)
            return ScreenSearchHelper.truncate(super.getAnswerTitle(index), 50);
        return super.getAnswerTitle(index);
    }

    @Override
    public Point2 getChartBounds(int chartId) {
        // Reads the bounds of the chart's definition row, found through chartItemIndex.
        return getAnswerBoundsC(chartItemIndex[chartId]);
    }

    @Override
    /**
     * If the value of the answer is numeric, return it as a float.
     * If not, this method will return zero.
     */
    public float getAnswerFloat(int i) {
        try {
            return Float.parseFloat(getAnswerName(i));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public float getRatio(int index) {
        // Returns ratioE, or -1 when the answer or its ratioE is missing.
        PreparedAnswer answer = answerTable.getAt(index);
        if (answer != null && answer.ratioE != null) {
            return answer.ratioE.floatValue();
        }
        return -1.0f;
    }

    @Override
    public boolean hasCaptions(byte chartId) {
        int[] indices = getChartIndices(chartId);
        for (int i = 0; i < indices.length; i++) {
            String caption = getAnswerCaption(indices[i]);
            if (!StringUtils2.isEmpty(caption))
                return true;
        }

        return false;
    }

    @Override
    public boolean hasMixedAnswerTypes(byte chartId) {
        int[] indices = getChartIndices(chartId);
        byte currentType = (byte)-1;
        for (int i = 0; i < indices.length; i++) {
            if (currentType == (byte)-1) {
                currentType = getItemType(indices[i]);
                continue;
            }

            if (currentType != getItemType(indices[i])) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getXAxisIndex(byte chartId) {
        int index = chartItemIndex[chartId];
        PreparedAnswer answer = answerTable.getAt(index);
        Byte axisId = null;
        Hashtable xAxisIndex_a = xAxisIndex;

        if (answer != null) {
            if (isDataColumn(answer)) {
                Byte bucketD = answer.bucketD;
                if (bucketD != null) {
                    int chartIndex = chartItemIndex[bucketD.byteValue()];
                    PreparedAnswer pa = answerTable.getAt(chartIndex);
                    if (pa != null) {
                        axisId = pa.bucketG;
                    }
                }
            }
            else {
                axisId = answer.bucketG;
            }
        }

        // -1 is the key when no axis id is found; validation rejects negative axis ids, so that
        // key matches nothing and -1 is returned.
        Integer i = (Integer)xAxisIndex_a.get((axisId != null ? axisId.byteValue() : (byte)-1));
        return (i != null ? i.intValue() : -1);
    }

    @Override
    public int getYAxisIndex(byte chartId) {
        // The argument is used as a data column id into dataColumnIndex.
        int index = dataColumnIndex[chartId];
        PreparedAnswer answer = answerTable.getAt(index);
        Byte axisId = null;
        Hashtable yAxisIndex_a = yAxisIndex;
        if (answer != null) {
            axisId = answer.bucketH;

            // A column without its own y axis id falls back to the bucketH of its chart's
            // definition.
            if (axisId == null && isDataColumn(answer)) {
                Byte bucketD = answer.bucketD;
                if (bucketD != null) {
                    int chartIndex = chartItemIndex[bucketD.byteValue()];
                    PreparedAnswer pa = answerTable.getAt(chartIndex);
                    if (pa != null) {
                        axisId = pa.bucketH;
                    }
                }
            }
        }

        byte primitiveId = (axisId != null ? axisId.byteValue() : (byte)-1);
        Integer i = (Integer)yAxisIndex_a.get(primitiveId);
        return (i != null ? i.intValue() : -1);
    }

    @Override
    public String getAnswerCaption(int index) {
        PreparedAnswer answer = answerTable.getAt(index);
        if (isDataColumn(answer))
            return ScreenSearchHelper.truncate(super.getAnswerCaption(index), 50);
        return super.getAnswerCaption(index);
    }

    /**
     * Global bounds over all ratioB values, recomputed by partitionEntries.
     */
    public double minValue = Double.MAX_VALUE;
    public double maxValue = Double.MIN_VALUE;

    /**
     * Scans every row passed in, regardless of which chart it belongs to.
     */
    public final boolean hasPieOrDonut(PreparedAnswer[] mergedAnswers) {
        for (int i = 0; i < mergedAnswers.length; i++) {
            if ((mergedAnswers[i].valueCode == 88 || mergedAnswers[i].valueCode == 89)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SI prefixes, where the array index is the power of the base; index 0 adds no prefix, and
     * lowerPrefixes is indexed by the negated power.
     */
    public static final String[] upperPrefixes = new String[] {"", "k", "M", "G", "T", "P", "E", "Z", "Y"};
    public static final String[] lowerPrefixes = new String[] {"", "m", "µ", "n", "p", "f", "a", "z", "y"};

    /*
     * Formats a chart value to a human-readable string with up to two
     * decimals and a unit prefix like k for 1000 or µ for 0.000001. For axis
     * type 2 the base is 1024 and a byte unit is appended. For axis type 1 the
     * value is taken as milliseconds and formatted as a duration like "9h 23m"
     * using the 2 largest units (see formatDuration).
     */
    @Override
    public String formatValue(int index, double value) {

        double absValue = Math.abs(value);

        int base = 1000;
        int bucketIndex = 0;
        String suffix = "";
        String unit = "";

        // Durations are handled before any scaling, so the byte unit and prefixes never apply to
        // them.
        if (getAxisTickCount(index) == 1) {
            return formatDuration(value, false);
        }
        if (getAxisTickCount(index) == 2) {
            // Up to 1024 the unit is "B"; above it becomes "iB" so that a prefix gives e.g. "kiB".
            if (absValue <= 1024)
                unit = "B";
            else
                unit = "iB";
            base = 1024;
        }

        // Zero returns early as "0.0 " plus the unit, since log(0) has no finite value.
        if (value == 0)
            return value + " " + unit;

        // Power of the base that fits the magnitude: 1536.5 with base 1000 gives floor(1.06) = 1,
        // and 0.005 gives floor(-0.77) = -1.
        bucketIndex = (int)Math.floor(Math.log(absValue) / Math.log(base));

        // The scaled value is compared with its sign, so a negative value always takes the
        // two-decimal branch.
        int nrDecimals;

        // the larger the scaled value, the fewer decimals are shown
        if ((value / Math.pow(base, bucketIndex)) < 10)
            nrDecimals = 2;
        else
            if ((value / Math.pow(base, bucketIndex)) < 100)
                nrDecimals = 1;
            else
                nrDecimals = 0;

        // Whole numbers show no decimals: 2048 on a byte axis scales to 2 and prints "2 kiB",
        // while 1536.5 keeps two and prints "1.54 k".
        nrDecimals = absValue % 1d == 0d ? 0 : nrDecimals;

        // Example: 0.005 scales to 5, keeps two decimals and takes lowerPrefixes[1], giving "5.00
        // m".
        BigDecimal r = new BigDecimal(value / Math.pow(base, bucketIndex));

        if (bucketIndex >= 0)
            suffix = upperPrefixes[bucketIndex];
        else
            suffix = lowerPrefixes[bucketIndex * -1];

        // Rounds half up at the chosen scale and appends a space, the prefix and the unit.
        return r.setScale(nrDecimals, BigDecimal.ROUND_HALF_UP).toPlainString() + " " + suffix + "" + unit;

    }

    /*
     * Formats a double value to a duration string of days, hours, minutes,
     * seconds and milliseconds
     */
    public String formatDuration(double duration, boolean truncate) {

        String unit = "", valueWithUnit = "", restString = "";
        double rest = 0d;
        boolean omit = false;

        boolean isNegative = duration < 0;
        double absValue = Math.abs(duration);

        // The largest unit that fits is chosen: 33780000 ms leaves rest 1380000 after 9 whole
        // hours, which the recursive call turns into "23m", giving "9h 23m".
        if (absValue >= 86400000) {
            rest = absValue % 86400000;
            absValue = absValue / 86400000;
            unit = "d";
            // The remainder is appended only when it exceeds one of the next unit: 90000000 ms
            // leaves exactly 3600000, so the result is just "1d".
            omit = rest > 3600000;
        }
        else
            if (absValue >= 3600000) {
                rest = absValue % 3600000;
                absValue = absValue / 3600000;
                unit = "h";
                omit = rest > 60000;
            }
            else
                if (absValue >= 60000) {
                    rest = absValue % 60000;
                    absValue = absValue / 60000;
                    unit = "m";
                    omit = rest > 1000;
                }
                else
                    if (absValue >= 1000) {
                        rest = absValue % 1000;
                        absValue = absValue / 1000;
                        unit = "s";
                        // Seconds always append their remainder, so 1500 ms gives "1s 500ms".
                        omit = true;
                    }
                    else
                        if (absValue > 0) {
                            // Milliseconds are the smallest unit, so no remainder is ever appended
                            // here.
                            rest = absValue % 86400000;
                            unit = "ms";
                        }
                        else {
                            // Zero gives an empty string, so a zero remainder in a recursive call
                            // adds only the leading space.
                            return "";
                        }

        // The sign goes on the leading unit only; the remainder is formatted from the positive
        // rest.
        BigDecimal floorValue = isNegative ? new BigDecimal(Math.floor(absValue) * -1) : new BigDecimal(Math.floor(absValue));

        // The recursive call runs with truncate set to true and stops there, so at most two units
        // are shown.
        if (!truncate && omit) {
            restString = " " + formatDuration(rest, true);
        }

        // The value is already floored, so rounding at scale 0 leaves it unchanged.
        valueWithUnit = floorValue.setScale(0, BigDecimal.ROUND_HALF_DOWN).toPlainString() + "" + unit + restString;
        return valueWithUnit;

    }

    /**
     * True for a non-null id of at least 0 that is not in definedIds; a null set skips the
     * uniqueness test. Examples: 3 with {1, 3} gives false, 3 with null gives true, -1 always
     * gives false.
     */
    public final boolean isValidId(Byte id, Set<Byte> definedIds) {
        boolean isValid = false;
        if (id != null && id.byteValue() >= 0) {
            if (definedIds == null) {
                isValid = true;
            }
            else {
                isValid = !definedIds.contains(id);
            }
        }
        return isValid;
    }

    /**
     * Returns null when no table is given or the answer has no stored position.
     */
    public final Integer lookupIndex(Hashtable table, PreparedAnswer header) {
        if (table != null)
            return (Integer)table.get(header);
        else
            return null;

    }

    public final PreparedAnswer findChartDefinition() {
        // A type 87 row is preferred; a type 86 row is used only when no 87 row is found.
        PreparedAnswer chartDefinition = answerTable.findBySlot((byte) 87);
        if (chartDefinition == null) {
            chartDefinition = answerTable.findBySlot((byte) 86);
        }
        return chartDefinition;
    }

    public final boolean isDataColumn(PreparedAnswer header) {
        if (header == null)
            return false;
        switch (header.valueCode) {
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
                return true;
            default:
                return false;
        }
    }

    public final boolean isChartDefinition(PreparedAnswer header) {
        if (header == null) {
            return false;
        }
        return (header.valueCode == 87 || header.valueCode == 86);
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        // The first answer stands in for the newest one.
        return getFirstAnswer();
    }


    // The rows of the chart as app.chart2 reads them.

    /** The type of the row: 86/87 a chart, 88 to 93 a data column, 94/95 an axis, 96 a value, 97 a limit line. */
    @Override
    public byte getItemType(int index) {
        PreparedAnswer answer = answerTable.getAt(index);
        return answer != null ? answer.valueCode : 0;
    }

    /** The number of rows, of every type. */
    @Override
    public int getItemCount() {
        // Counts every row held in secondGroup, whatever its type.
        return answerTable.secondGroup.length;
    }

    /** A data column's name, or a value's x key. */
    @Override
    public String getLabel(int index) {
        return getAnswerName(index);
    }

    /** A value's y, its predefined value. */
    @Override
    public String getValue(int index) {
        PreparedAnswer answer = answerTable.getAt(index);
        return answer != null ? answer.getReplyText() : null;
    }

    @Override
    public String getValueLabel(int index) {
        return getAnswerCaption(index);
    }

    @Override
    public String getTitle(int index) {
        return getAnswerTitle(index);
    }

    @Override
    public String getSubtitle(int index) {
        return getAnswerCaption(index);
    }

    @Override
    public Point2 getTitleStyle(int index) {
        return getAnswerPoint(index);
    }

    @Override
    public Point2 getSubtitleStyle(int index) {
        return getAnswerPoint(index);
    }

    @Override
    public Point2 getLegendStyle(byte chartId) {
        return getAnswerPoint(chartItemIndex[chartId]);
    }

    @Override
    public Point2 getAxisStyle(int index) {
        return getAnswerPoint(index);
    }

    @Override
    public Point2 getStyle(int index) {
        return getAnswerPoint(index);
    }

    @Override
    public Point2 getFont(int index) {
        return getAnswerPoint(index);
    }

    @Override
    public Point2 getLimitLineStyle(int index) {
        return getAnswerPoint(index);
    }

    /** The colour of a series, of a value (a pie slice), of an axis or of a limit line: its style's. */
    @Override
    public int getColor(int index) {
        // The colour comes from the row's style point, as for getAxisColor and getLimitLineColor.
        return getAnswerPoint(index).color;
    }

    @Override
    public int getAxisColor(int index) {
        return getAnswerPoint(index).color;
    }

    @Override
    public int getLimitLineColor(int index) {
        return getAnswerPoint(index).color;
    }

    @Override
    public boolean hasBackground(int index) {
        // A background colour of 0 counts as no background.
        return getBackgroundColor(index) != 0;
    }

    /** A limit line's y, its predefined value (checked to be numeric in prepareAnswers). */
    @Override
    public float getLimitLineValue(int index) {
        return Float.parseFloat(answerTable.getAt(index).getReplyText());
    }

    @Override
    public String getLimitLineLabel(int index) {
        return getAnswerTitle(index);
    }

    // The question record holds no chart size setting: the charts take their container's size.

    @Override
    public boolean usesScreenHeight() {
        return false;
    }

    @Override
    public byte getWidthScaleType() {
        return -1;
    }

    @Override
    public byte getHeightScaleType() {
        return -1;
    }

    /** A chart's place on the screen: its answer's value alignment. */
    @Override
    public byte getHorizontalAlign(int index) {
        PreparedAnswer answer = answerAt(index);
        // Horizontal alignment comes from iconCode and vertical alignment from subCodeA; a missing
        // answer or field gives 0.
        return answer != null && answer.iconCode != null ? answer.iconCode.byteValue() : 0;
    }

    @Override
    public byte getVerticalAlign(int index) {
        PreparedAnswer answer = answerAt(index);
        return answer != null && answer.subCodeA != null ? answer.subCodeA.byteValue() : 0;
    }

    /** An axis' bounds: its answer's minimum and maximum, as for every ranged answer. */
    @Override
    public Float getAxisMin(int index) {
        // Bounds are computed by ScreenSearchHelper from the answer and answersByKey, then boxed
        // as Float.
        return new Float(ScreenSearchHelper.getLowerBound(answerAt(index), answersByKey));
    }

    @Override
    public Float getAxisMax(int index) {
        return new Float(ScreenSearchHelper.getUpperBound(answerAt(index), answersByKey));
    }

    /** The answer record names no side for a y axis: every axis is on the left. */
    @Override
    public byte getAxisSide(int index) {
        return 0;
    }

    // The readers' own getters (their descriptive names in accessor are defaults over these), over
    // the chart's rows as above. A chart row has no background or border of its own.

    @Override
    public String getValueString(int index) { return getTitle(index); }

    /**
     * Each reader getter delegates to one of the named getters above or to an AnswerManager
     * getter, so changing a named getter changes its reader too.
     */
    @Override
    public Point2 getValuePoint(int index) { return getFont(index); }

    @Override
    public byte getValueByte(int index) { return getHorizontalAlign(index); }

    @Override
    public int getValueInt(int index) { return getAnswerSize(index); }

    @Override
    public byte getValueFlags(int index) { return getAnswerFlag(index); }

    @Override
    public Object getObject(int index) { return getAnswerImage(index); }

    @Override
    public byte getIndexByte(int index) { return getVerticalAlign(index); }

    @Override
    public int getSlotInt(int index) { return getColor(index); }

    @Override
    public byte getSlotByte(int index) { return getAnswerStyle(index); }

    @Override
    public EdgeInsets getInsets(int index) { return getAnswerMargin(index); }

    @Override
    public EdgeInsets getSecondInsets(int index) { return getAnswerPadding(index); }

    @Override
    public short getShort(int index) { return getAnswerId(index); }

    @Override
    public String getShortText(int index) { return getAnswerKey(index); }

    @Override
    public String getPairText(int index) { return getAnswerCaption(index); }

    @Override
    public boolean getPairFlag(int index) { return hasAnswer(index); }

    /**
     * Same as getItemType: the row's type code, or 0 when the position holds no answer.
     */
    @Override
    public byte getKeyByte(int index) { return getItemType(index); }

    @Override
    public String getStringValue(int index) { return getValue(index); }

    @Override
    public boolean getBooleanValue(int index) { return hasAnswer(index); }

    @Override
    public String getItemString(int index) { return getLabel(index); }

    @Override
    public Point2 getItemPoint(int index) { return getStyle(index); }

    @Override
    public byte getItemByte(int index) { return getAnswerStyle(index); }

    @Override
    public String getEntryString(int index) { return getValueLabel(index); }

    @Override
    public Point2 getEntryPoint(int index) { return getCaptionFont(index); }

    @Override
    public byte getEntryByte(int index) { return getAnswerStyle(index); }

    @Override
    public byte getEntryFlags(int index) { return getAnswerFlag(index); }

    @Override
    public String getFieldString(int index) { return getSubtitle(index); }

    @Override
    public Point2 getFieldPoint(int index) { return getSubtitleStyle(index); }

    @Override
    public byte getFieldByte(int index) { return getAnswerStyle(index); }

    /**
     * Returns 0 for every row, as does getCodeByte; only getCodeFlag reads the row, through
     * hasBackground.
     */
    @Override
    public int getCodeInt(int index) { return 0; }

    @Override
    public boolean getCodeFlag(int index) { return hasBackground(index); }

    @Override
    public byte getCodeByte(int index) { return 0; }
}
