package app.barcode2;

import app.access.DataAccessManager;
import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.data.ChangeEvent;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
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
        return isNotSameType(e);
    }

    @Override
    public String getDisplayText()
    { 
        // Only the first prepared answer is shown; later answers never affect the display text.
        PreparedAnswer[] pas = answerTable.sortedEntries(); 
        if (pas.length > 0)
        {
            String s = pas[0].answerText;

            // An empty first answer falls through to the label by control type rather than
            // formatting an empty string.
            if (!StringUtils2.isEmpty(s)) {      
                return  StringUtils2.applyFormat(displayFormat, s);
            }
        }

        // fallback label by control type
        switch(questionType)
        {
            // Control types 21 to 24 get fixed labels; any other type uses the translated
            // "barcode" text.
            case 21:     return "RFID Code";
            case 22:     return "1D Barcode";
            case 23:     return "2D Datamatrix";
            case 24:     return "2D QRCode";
            default:     return ClientProxy.getInstance().helper.getText("barcode");
        }
    }

    @Override
    public Object getValue()  { return getAnswerValue(); }

    @Override
    public byte[] getBinaryValue() { return getCount() > 0 ? getAnswerData(0) : null; }

    @Override
    public boolean isOperational()       { return getCount() > 0 && hasAnswer(0) && options.mandatory; }

    @Override
    public boolean isReady3()         { return !options.mandatory || (hasAnswer(0) && state.confirmed); }
}
