/*
 * Builds a read-only screen of charts from a Message2 data source. The constructor picks the
 * content container by orientation, then adds the question text and one chart view per chart
 * definition item. addChartViews picks a builder (combined, pie, line, bar or scatter) from the
 * item data and passes it the current screen width, so applyLayout stores the new ScreenSize
 * before it rebuilds the charts. In portrait, a size change stretches the view to its parent once
 * a WrappingLinearLayout ancestor has been measured. The screen returns no event data.
 */
package app.screen2;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import app.chart2.BarChartBuilder;
import app.chart2.BaseChart;
import app.chart2.CombinedChartBuilder;
import app.chart2.LineChartBuilder;
import app.chart2.PieChartBuilder;
import app.chart2.ScatterChartBuilder;
import app.dispatch.StartupDelegate;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.ui.util.ScreenSize;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.ui3.WrappingLinearLayout;
import config.AnswerTypes;
import lorvemex.Message2;
import formdata.MapDataSource;

public class ChartScreenView extends QuestionView  {


    public ViewGroup m_ContentInnerView;
    public ScreenSize m_ScreenData;
    public final Message2 m_Data;


    public ChartScreenView(View header, MapDataSource data, boolean isPortraitNoHeader,
                           AbstractScreen screen, Refreshable listener, StartupDelegate sd,
                           ScreenSize screenData) {


        super(header, data, isPortraitNoHeader, screen, listener, sd);

        m_ScreenData = screenData;

        // The cast requires the data source to be a Message2; any other MapDataSource throws
        // ClassCastException here.
        m_Data = (Message2) data;

        // In portrait the view itself holds the content and charts. Otherwise a header bar is
        // created and the content goes into a scroll view, whose inner group found by
        // R.id.SynevelScreenContent receives the question text and charts.
        if(this.portrait)
        {
            m_ContentInnerView = this;
            addAttachmentBar(m_Data, this);
        } else {

            createHeaderBar(m_Data);

            View contentView = StyleDrawables.createSimpleScrollView(m_Data);
            this.addView(contentView);
            m_ContentInnerView = (ViewGroup) contentView.findViewById(R.id.SynevelScreenContent);
            contentView.setContentDescription("mainView");
            contentView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        addQuestionText(m_Data.getQuestionText(), this.m_ContentInnerView);
        addChartViews(this.m_ContentInnerView);
        setContentDescription("ChartScreenView");
    }

    @Override
    public void applyLayout(ScreenSize screenData) {
        // The width is stored first because addChartViews reads m_ScreenData.width for each
        // builder.
        m_ScreenData = screenData;

        // Every BaseChart child is removed before addChartViews adds every chart again.
        int childCount = m_ContentInnerView.getChildCount();
        // Iterating from the last child down keeps the remaining indices valid while views are
        // removed.
        for (int i=childCount-1; i>=0; i--) {
            View v = m_ContentInnerView.getChildAt(i);
            if (v instanceof BaseChart) {
                m_ContentInnerView.removeView(v);
            }
        }
        addChartViews(m_ContentInnerView);
    }

    public final void addChartViews(ViewGroup viewGroup) {


        // One try block covers the whole loop, so an exception is logged and ends the pass: charts
        // added before it stay, and later ones are skipped.
        try{
            for(int i=0; i< m_Data.getItemCount(); i++) {

                if (!this.m_Data.isChartDefinitionAt(i)) { continue; }

                byte type = this.m_Data.getChartId(i);

                // A chart that mixes answer types goes to CombinedChartBuilder; any other chart is
                // built from the item type of its first listed index.
                if (this.m_Data.hasMixedAnswerTypes(type)) {

                    LinearLayout chartContainer = new CombinedChartBuilder(getContext(),i, m_Data, this.m_ScreenData.width);

                    chartContainer.setBackgroundColor(this.m_Data.getBackgroundColor(i));
                    viewGroup.addView(chartContainer);

                } else {
                    // Taking [0] needs at least one index for this chart id; an empty array throws
                    // and is caught below. Item types other than the listed cases add no view.
                    int index = this.m_Data.getChartIndices(type)[0];

                    switch(this.m_Data.getItemType(index)) {

                        case 88:
                        case 89:   {

                            LinearLayout chartContainer = new PieChartBuilder(getContext(), i, m_Data, m_ScreenData.width);

                            chartContainer.setBackgroundColor(this.m_Data.getBackgroundColor(i));

                            viewGroup.addView(chartContainer);

                            break;
                        }
                        case 90:
                        case 91:   {


                            LinearLayout chartContainer = new LineChartBuilder(getContext(), i, m_Data, m_ScreenData.width);
                            chartContainer.setBackgroundColor(this.m_Data.getBackgroundColor(i));
                            viewGroup.addView(chartContainer);
                            break;

                        }
                        case 92:   {

                            LinearLayout chartContainer = new BarChartBuilder(getContext(),i, m_Data, m_ScreenData.width);
                            chartContainer.setBackgroundColor(this.m_Data.getBackgroundColor(i));
                            viewGroup.addView(chartContainer);
                            break;
                        }
                        case 93: {

                            LinearLayout chartContainer = new ScatterChartBuilder(getContext(),i, m_Data, m_ScreenData.width);

                            chartContainer.setBackgroundColor(this.m_Data.getBackgroundColor(i));

                            viewGroup.addView(chartContainer);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ChartScreen", "Exception: "+ Log.getStackTraceString(e));
        }

    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Only the portrait layout reacts. The params are replaced once the WrappingLinearLayout
        // ancestor reports a positive measured height; a missing ancestor or a zero height leaves
        // them unchanged.
        if(this.portrait) {
            View contentView = AnswerTypes.findAncestor(this, WrappingLinearLayout.class);
            int measuredHeight = 0;

            if (contentView!=null) {
                measuredHeight = contentView.getMeasuredHeight();

                if (measuredHeight>0) { // can get some dimensions
                    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                }

            }


        }
        super.onSizeChanged(w, h, oldw, oldh);

    }



    /**
     * Returns null, so nothing on this screen produces event data.
     */
    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onDispose() {
    }

    @Override
    public boolean setSelectable(boolean allow) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public void  onAttached(){

    }

    @Override
    public void onRefresh(){ }

    @Override
    public void onOpen(){ }

    @Override
    public void onClose(){ }

    @Override
    public void onDetached() {
    }
}
