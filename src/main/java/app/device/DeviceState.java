package app.device;

import app.dispatch.AppConfig;
import app.document.AbstractDocumentView;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.screen.ScreenManager;
import navigation.CycleState;
import screen.ScreenSearchHelper;
import app.access.DataAccessManager;
import lorvemex.ProxySetting;

/**
 * Document view that also serves as a ProxySetting.
 */
public class DeviceState extends AbstractDocumentView implements ProxySetting 
{
    public DeviceState(int type, boolean enabled, ServiceManager serviceManager, AppConfig config,
                       CycleState cycleState, Question question, DataAccessManager accessManager, SynevelQuestionState questionState)
    {
        super(type, enabled, serviceManager, config, cycleState,question,accessManager,questionState);
    }
    /*
    ProxySetting impl
     */
    @Override
    public boolean isEnabled(){
        // Enabled only once the owner's context state reports ready.
        return ((ScreenManager) this.services.screenManager).currentPage.isReady();
    }

    @Override
    public String getPassword(){return ScreenSearchHelper.getFieldSegment(1, answerAt(0), this.answersByKey);
    }

}
