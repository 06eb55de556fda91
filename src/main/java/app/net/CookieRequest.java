package app.net;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.util3.StringUtils2;
import navigation.CycleState;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

public class CookieRequest extends AnswerTileModel {


    public CookieRequest(int questionId,
                         boolean synevelStatePersistent,
                         ServiceManager serviceManager,
                         AppConfig appConfig,
                         CycleState menu,
                         Question question,
                         DataAccessManager dataAccessManager,
                         SynevelQuestionState state
    ) {
        super(questionId, synevelStatePersistent, serviceManager, appConfig,
                menu, question, dataAccessManager, state);
    }


    @Override
    public PreparedReply[] getReplies() {
        return getSelectionArray();
    }


    @Override
    public PreparedAnswer findNewestAnswer() {
        return getSelectedAnswer();
    }


    /**
     * This becomes true only after applyReply has run with a non-null reply while the question
     * was enabled.
     */
    @Override
    public boolean hasAssignment() {
        return selection != null;
    }

    /**
     * Does nothing for a null reply. With the question disabled, any earlier selection is left
     * as it was, so hasAssignment keeps its previous result.
     */
    @Override
    public void applyReply(PreparedReply selectAnswer) {
        if (selectAnswer != null) {
            String guid = selectAnswer.getKey();
            PreparedAnswer answer = answerTable.getByName(guid);

            String replyText = selectAnswer.getReplyText();

            // blank reply texts and the "X" placeholder are not taken over as tag text
            if (replyText != null && !StringUtils2.isBlank(replyText) &&
                    !StringUtils2.equalsText(selectAnswer.getReplyText().toLowerCase(), "X".toLowerCase())) {
                answer.tagText = selectAnswer.getReplyText();
            }
            // The answer's tag text is updated even when the question is disabled. Only the
            // NavigationAnswer depends on it.
            boolean cookiesEnabled = isEnabled();
            if (cookiesEnabled) {
                selection = new NavigationAnswer(answer, cookiesEnabled);
            }
        }

    }


    /**
     * The secure flag has no effect on this tile.
     */
    @Override
    public void setToggled(boolean secure) {
        // Ignore!
    }

    /**
     * Added cookies need no extra handling here, because setCookie already records the answer.
     */
    @Override
    public void linkAnswer(PreparedAnswer answer, PreparedReply selectAnswer) {
        // Ignore!
    }

}
