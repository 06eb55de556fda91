/*
 * Data-access adapter that searches no fields and partitions entries by one fixed key. The
 * constructor passes every argument on unchanged, then overrides searchFields. partitionEntries
 * hands the enumeration to the base partitionAnswers with that key.
 */
package app.query2;

import app.access.DataAccessManager;
import app.adapter.DataAccessAdapter;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import navigation.CycleState;
import navigation.PreparedAnswer;

import java.util.Enumeration;

public class ReportExtractor extends DataAccessAdapter {

    public ReportExtractor(int some, boolean that, ServiceManager svcMgr,
                          AppConfig config, CycleState state, Question question,
                          DataAccessManager dataAccessMgr, SynevelQuestionState questionState) {
        super(some, that, svcMgr, config, state, question, dataAccessMgr, questionState);

        // Set after super returns, so zero replaces whatever the base constructor stored.
        this.searchFields = 0;
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration) {
        // A one-element array means entries are split on the single key 0x1F.
        return partitionAnswers(enumeration, new short[]{0x1F});
    }
}
