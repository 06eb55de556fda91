package survey.view;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.document.AbstractDocumentView;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import lorvemex.Proxied;
import navigation.CycleState;

/**
 * Survey item view.
 */
public class SurveyItem extends AbstractDocumentView implements Proxied {
    /**
     * Creates the item, passing all arguments on to the base view.
     */
    public SurveyItem(final int anchor,
                      final boolean inRange, 
                      final ServiceManager localDb, 
                      final AppConfig originalText, 
                      final CycleState miscellaneous, 
                      final Question question, 
                      final DataAccessManager style,
                      final SynevelQuestionState tagAMap) {
        // Every argument is passed unchanged to the base view; this class adds no state of its
        // own.
        super(anchor, inRange, localDb, originalText, miscellaneous, question, style, tagAMap);
    }

    @Override
    public boolean hasPlusPrefix() {
        // This compares only the first character against '+', so leading whitespace means the
        // prefix is not detected.
        return (charCodeAt(0) == (int) '+');
    } //  hasPlusPrefix
}
