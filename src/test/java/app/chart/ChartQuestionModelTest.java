/*
 * Builds a chart question model from hand-made answers and checks what the chart builders read
 * from it: row types, the indices of charts, data columns and axes, series names, axis bounds and
 * value formatting. The chart helper lists one chart definition, an x axis with two items, a y
 * axis with bounds, one data column and the value rows. It then calls setAnswers and splitGroups,
 * in that order, before any query is made.
 */
package app.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.masterdata.Answer;
import app.masterdata.AnswerItem;
import app.masterdata.Question;

/**
 * The model of a chart question (type 38, as ScreenBase.create makes it): the rows the server
 * sends are checked and indexed as the chart builders of app.chart2 read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartQuestionModelTest {

    private static Answer answer(int id, int type, String text, String value) {
        Answer answer = new Answer();
        // The id also serves as the position, so the rows keep the order in which they are listed.
        answer.answerID = (short) id;
        answer.position = (short) id;
        // The "k" prefix plus the id gives every answer its own client key.
        answer.clientKey = "k" + id;
        answer.attributeType = (byte) type;
        answer.answerText = text;
        answer.predefinedValue = value;
        // Margins and paddings have four slots each, all null.
        answer.margins = new Byte[4];
        answer.paddings = new Byte[4];
        return answer;
    }

    /** Chart 0 (a bar chart) on x axis 1 and y axis 2, one data column 0, and its values. */
    private static ChartQuestionModel chart(String... values) {
        return chart((byte) 0, values);
    }

    private static ChartQuestionModel chart(byte chartId, String... values) {
        Question question = new Question();
        question.type = 38;
        // Only the Question, with type 38, is passed; the other constructor arguments are 0, false
        // or null.
        ChartQuestionModel model = new ChartQuestionModel(0, false, null, null, null, question, null, null);
        Answer definition = answer(1, 87, "Sales", null);
        definition.chartId = chartId;
        definition.xAxisId = 1;
        definition.yAxisId = 2;
        Answer x = answer(2, 95, "Month", null);
        x.axisId = 1;
        // The x items have keys "0" and "1"; each value row names one of these keys in its text.
        x.answerItems = new AnswerItem[] {new AnswerItem("0", "Jan", false, null, false), new AnswerItem("1", "Feb", false, null, false)};
        Answer y = answer(3, 94, "Amount", null);
        y.axisId = 2;
        y.axisDataType = 2;
        y.scaleX = 0f;
        // The first test reads these back as the y axis minimum and maximum, 0 and 50.
        y.scaleY = 50f;
        Answer column = answer(4, 92, "Shop", null);
        column.chartId = chartId;
        column.dataColumnId = 0;
        Answer[] answers = new Answer[4 + values.length];
        answers[0] = definition;
        answers[1] = x;
        answers[2] = y;
        answers[3] = column;
        for (int i = 0; i < values.length; i++) {
            // listed from the last x key to the first: the model puts them in x order
            answers[4 + i] = answer(5 + i, 96, String.valueOf(values.length - 1 - i), values[i]);
            answers[4 + i].dataColumnId = 0;
        }
        model.setAnswers(answers);
        // splitGroups runs after setAnswers, on the table that the answers filled.
        model.answerTable.splitGroups();
        return model;
    }

    @Test
    public void aBarChartsRowsAreIndexedForItsBuilder() {
        ChartQuestionModel model = chart("30", "10");
        assertNull(model.validationError);
        // rows in answer order: 0 chart, 1 x axis, 2 y axis, 3 column, 4 and 5 values
        assertEquals(87, model.getItemType(0));
        assertArrayEquals(new int[] {3}, model.getChartIndices((byte) 0));
        // The expected order is row 5 then row 4, because row 5 holds key "0"; row 5 therefore
        // reads "10".
        assertArrayEquals(new int[] {5, 4}, model.getColumnIndices((byte) 0));
        assertEquals("10", model.getValue(5));
        assertEquals(1, model.getXAxisIndex((byte) 0));
        assertEquals(2, model.getYAxisIndex((byte) 0));
        // the x keys read as the x axis' items
        assertEquals(Arrays.asList("Jan", "Feb"), model.getSeriesNames((byte) 0));
        // the y axis has bounds, the x axis none (the builders' "not set")
        assertEquals(0f, model.getAxisMin(2), 0f);
        assertEquals(50f, model.getAxisMax(2), 0f);
        // An axis without bounds returns these fixed values for its minimum and maximum.
        assertEquals(-1.0737418E9f, model.getAxisMin(1), 0f);
        assertEquals(1.0737418E9f, model.getAxisMax(1), 0f);
    }

    @Test
    public void valuesAreFormattedByTheirAxisType() {
        ChartQuestionModel model = chart("30", "10");
        // y axis of bytes: base 1024
        assertEquals("2 kiB", model.formatValue(2, 2048));
        // 512 is below 1024, so it keeps the plain unit.
        assertEquals("512 B", model.formatValue(2, 512));
        // a plain axis: base 1000 with a prefix
        assertEquals("5.00 m", model.formatValue(3, 0.005));
        // 33,780,000 ms is 9 * 3,600,000 + 23 * 60,000, that is 9 h and 23 min.
        assertEquals("9h 23m", model.formatDuration(33780000, false));
    }

    @Test
    public void aValueWithAFractionKeepsItsDecimals() {
        ChartQuestionModel model = chart("30", "10");
        // The expected text keeps two decimals and ends in a space, as the formatter gives it for
        // row 3.
        assertEquals("1.50 ", model.formatValue(3, 1.5));
    }

    @Test
    public void theHighestChartIdIsIndexed() {
        // 127 is the largest value a byte can hold, so the chart id is used as it is, with no
        // wrap-around.
        ChartQuestionModel model = chart((byte) 127, "30", "10");
        assertNull(model.validationError);
        assertArrayEquals(new int[] {3}, model.getChartIndices((byte) 127));
    }
}
