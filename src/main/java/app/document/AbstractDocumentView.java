/*
 * Handles a document-type question on top of BaseChannelHandler. It opts out of selection,
 * validation, input, required checks and change acceptance, and forwards each answer operation to
 * the inherited helper of matching purpose. Each link accessor reads entry 0, so a document
 * carries one link, and its type code 40, 41 or 42 is what the three link predicates test.
 * resolveExternalLink turns a type-41 file link into a path under the external storage root. It
 * reports a failure only for question types 30 and 31.
 */
package app.document;

import app.manager.ServiceManager;

import java.io.File;
import java.util.Enumeration;

import app.masterdata.Answer;
import app.masterdata.Question;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import app.survey.ui.BaseChannelHandler;

import app.io.ConnectionInfo;

import app.menu.SynevelQuestionState;

import app.dispatch.AppConfig;

import app.access.DataAccessManager;

import app.files3.ExternalStorage;

import app.error.AppException;

import app.filepath.PathResolver;

import app.util3.StringUtils2;

import screen.ScreenSearchHelper;

import app.data.ChangeEvent;

public abstract class AbstractDocumentView extends BaseChannelHandler {

    public ConnectionInfo getProxySettings() {
        return this.services.syncHelper.proxySettings;
    }

    /**
     * Prefers the field segment taken from the first answer-table entry, and falls back to the raw
     * link value at index 0 when that segment is null or empty.
     */
    public String getBaseUrl() {
        String segment = ScreenSearchHelper.getFieldSegment(0, this.answerTable.get(0), this.answersByKey);
        return StringUtils2.isNullOrEmpty(segment) ? this.getLinkValue(0) : segment;
    }

    /**
     * Returns the link unchanged when it is not of type 41, or when it is null or empty. Otherwise
     * it returns the resolved path, or null when resolution yields null or throws.
     */
    public String resolveExternalLink() {
        String link = this.getLinkValue(0);
        if (!this.isExternalLink() || StringUtils2.isNullOrEmpty(link)) {
            return link;
        }
        try {
            String resolvedPath;
            String separator = File.separator;
            String rootPath = ExternalStorage.getExternalRoot();
            String path = PathResolver.normalizePath(
                    StringUtils2.replace(StringUtils2.replace(StringUtils2.replace(link, "file://", ""), "file:/", ""), "file:", ""),
                    separator);
            // Forces a leading separator so resolvePath always receives a rooted path; with "/" as
            // the separator, "docs/a.pdf" becomes "/docs/a.pdf".
            if (!path.startsWith(separator)) {
                path = separator + path;
            }
            // Resolution also consults the sync helper's custom option map; a null result falls
            // through to the final return null.
            if ((resolvedPath = PathResolver.resolvePath(path, rootPath, this.services.syncHelper.getCustomOptionMap(), separator)) != null) {
                return resolvedPath;
            }
        }
        catch (Exception exception) {
            // Only question types 30 and 31 get a report, with codes 294 and 295 respectively; any
            // other type fails silently with a null result.
            short errorCode = -1;
            if (this.questionType == 30) {
                errorCode = 294;
            } else if (this.questionType == 31) {
                errorCode = 295;
            }
            if (errorCode != -1) {
                this.errorHandler.reportException(new AppException(errorCode, "Error on parsing the provided external document link (" + link + ") Question: " + this.question.title, null, (byte) 2));
            }
            return null;
        }
        return null;
    }

    public boolean isNamedDestination() {
        return this.getLinkType(0) == 40;
    }

    public boolean isExternalLink() {
        return this.getLinkType(0) == 41;
    }

    public boolean isRemoteAction() {
        return this.getLinkType(0) == 42;
    }

    public boolean hasItems() {
        return this.getCount() > 0;
    }

    public boolean isDocument() {
        return true;
    }

    /**
     * Document questions are display-only here: not selectable, not required, no input, not
     * validating, and acceptsChange refuses every change.
     */
    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void onInit() {
        // Each init starts the question from a cleared answer set.
        this.clearAnswers(true, true);
    }

    public boolean isValidating() {
        return false;
    }

    public boolean hasInput() {
        return false;
    }

    @Override
    public void linkAnswer(PreparedAnswer preparedAnswer, PreparedReply preparedReply) {
        this.applyReply(preparedAnswer, preparedReply);
    }

    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean acceptsChange(ChangeEvent changeEvent, PreparedAnswer preparedAnswer) {
        return false;
    }

    @Override
    public void onExit() {
    }

    @Override
    public Object getDefaultObject() {
        return this.getAnswerValue();
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        return this.getFirstAnswer();
    }

    @Override
    public PreparedReply createReply(Answer answer) {
        return this.toReply(answer);
    }

    @Override
    public PreparedReply[] getReplies() {
        return this.collectAnswers();
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void removeAnswer(short s, String value) throws Exception {
        this.removeAnswer2(s, value);
    }

    @Override
    public void setAnswers(Answer[] answers) {
        this.addAnswers(answers);
    }

    @Override
    public void applyReply(PreparedReply preparedReply) {
        this.updateReply(preparedReply);
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration) {
        return this.partitionAnswers(enumeration, null);
    }

    /**
     * Passes every dependency straight to BaseChannelHandler; this class declares no fields of its
     * own.
     */
    public AbstractDocumentView(int type, boolean enabled, ServiceManager serviceManager, AppConfig configuration, CycleState stateMgr, Question questionAccess, DataAccessManager agentMediator, SynevelQuestionState synevelState) {
        super(type, enabled, serviceManager, configuration, stateMgr, questionAccess, agentMediator, synevelState);
    }
}
