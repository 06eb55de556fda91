/*
 * Adapts a question-backed connection control to the Resource interface read by the barcode views.
 * getText shows the first sorted answer, formatted with its caption, when that answer has text.
 * Otherwise it falls back to a label chosen by question type. The Resource accessors mostly
 * delegate to the superclass readers for the first answer, so their values follow whatever answer
 * sorts first.
 */
package app.barcode2;

import app.access.DataAccessManager;
import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.data.ChangeEvent;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.style.EdgeInsets;
import app.style.Point2;
import app.style.StyleState;
import app.util3.StringUtils2;
import connection.AbstractConnection;
import lorvemex.Resource;
import navigation.CycleState;
import navigation.PreparedAnswer;

public class BarcodeItem extends AbstractConnection implements Resource
{
    public BarcodeItem(int controlId, boolean readonly, ServiceManager context,
                AppConfig appConfig, CycleState eventInfo, Question question,
                DataAccessManager data, SynevelQuestionState questionState)
    {
        super(controlId, readonly, context, appConfig, eventInfo, question, data, questionState);
    }

    @Override
    public boolean acceptsChange(ChangeEvent e, PreparedAnswer preparedAnswer)  {
        // Any change event for which isNotSameType holds is accepted; the prepared answer is not
        // consulted.
        return isNotSameType(e);
    }

    @Override
    public String getText()
    { 
        // Only the first entry of the sorted table supplies text; an empty table goes straight to
        // the fallback labels.
        PreparedAnswer[] pas = answerTable.sortedEntries(); 
        if (pas.length > 0)
        {
            String s = pas[0].answerText;

            if (!StringUtils2.isEmpty(s)) {      
                // The caption text serves as the format applied to the answer text.
                return  StringUtils2.applyFormat(pas[0].captionText, s);
            }
        }

        // fallback label by control type
        switch(questionType)
        {
            case 21:     return "RFID Code";
            case 22:     return "1D Barcode";
            case 23:     return "2D Datamatrix";
            case 24:     return "2D QRCode";
            // Question types other than 21 to 24 get the text the client helper returns for the
            // key "barcode".
            default:     return ClientProxy.getInstance().helper.getText("barcode");
        }
    }

    @Override
    public Object getValue()  { return getAnswerValue(); }

    /**
     * The count check means a control without answers yields null instead of reading answer 0.
     */
    @Override
    public byte[] getData() { return getCount() > 0 ? getAnswerData(0) : null; }

    /**
     * Operational needs at least one answer, an answer present at index 0, and that answer being
     * required.
     */
    @Override
    public boolean isOperational()       { return getCount() > 0 && hasAnswer(0) && isAnswerRequired(0); }

    /**
     * A first answer that is not required makes the control ready at once; a required one must be
     * answered and also pass the superclass check.
     */
    @Override
    public boolean isReady3()         { return !isAnswerRequired(0) || (hasAnswer(0) && super.isReady3()); }

    // Resource, as the barcode views (CaptureBarcodeScreen, ManualBarcodeScreen) read it: the
    // first answer's readers.
    @Override public boolean isReady()            { return isReady3(); }
    @Override public byte getType()               { return questionType; }
    @Override public byte getMode()               { return getFirstType(); }
    /**
     * Position and title style both come from getFirstLabel, so they always return the same point.
     */
    @Override public Point2 getPosition()         { return getFirstLabel(); }
    @Override public Point2 getTitleStyle()       { return getFirstLabel(); }
    @Override public Point2 getValueStyle()       { return getFirstObject(); }
    @Override public EdgeInsets getMargins()      { return getFirstValue(); }
    /**
     * This is an alias, so getMargin and getMargins both return getFirstValue.
     */
    @Override public EdgeInsets getMargin()       { return getMargins(); }
    @Override public EdgeInsets getPadding()      { return getFirstDefault(); }
    @Override public boolean isLocked()           { return hasFirstFlag(); }
    @Override public String getAnswerKey()        { return getDescription3(); }
    @Override public StyleState getBackgroundStyle() { return getStyle(); }
    @Override public byte[] getImageData()        { return getFirstBytes(); }
    @Override public byte getInputStyle()         { return getAlignment(); }
    /** Whether the scanned text keeps its AIM identifier in front. */
    @Override public boolean getSubtitle()        { return getTargetFlag(0); }
    /** Value codes 51 and 53 start the scanner while there is no value yet. */
    @Override public boolean isAutoStart()        { return isInlineRef(); }
    /** Value codes 52 and 53 let the value be typed in. */
    @Override public boolean isManualInput()      { return isRequired2(); }
}
