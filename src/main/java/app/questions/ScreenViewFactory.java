/*
 * Maps a question's numeric screen type to the view that renders it. Type 15 is checked first and
 * builds a MapScreen; every other type goes through the switch, where several codes share one view
 * class and any code not listed falls back to a plain ScreenView. Each branch passes on the parent
 * view, the question, the header flag, the parent screen, the status bar and the event sink, and
 * adds the screen size, the action listener or the container screen where that view takes them.
 */
package app.questions;


import app.ui.util.ScreenSize;
import java.util.Objects;

import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;
import app.maps.MapScreen;
import app.screen2.CalendarView;
import app.screen2.CaptureBarcodeScreen;
import app.screen2.CaptureImageScreenView;
import app.screen2.CaptureLocationScreenView;
import app.screen2.FullTextScreenView;
import app.screen2.ImageMenuScreenView;
import app.screen2.LinkItemMenuScreenView;
import app.screen2.ListTileMenuScreenView;
import app.screen2.ManualBarcodeScreen;
import app.screen2.PdfScreenView;
import app.screen2.RowScreenView;
import app.screen2.SignatureScreenView;
import app.screen2.TableScreenView;
import app.screen2.TableScreenView2;
import app.screen2.VideoDocumentView;
import app.screen2.WebContainerView;
import app.screen2.WebViewScreen;
import app.ui3.Refreshable;
import core.ItemsModel;
import formdata.MapDataSource;

public class ScreenViewFactory extends QuestionViewObserver {
	/**
	 * Callback views receive this factory as their first argument and the question a second time
	 * at the end. The acl argument is never passed to any view; some branches only check it for
	 * null.
	 */
	@Override
	public QuestionView createQuestionView(final android.view.View parent, MapDataSource question, boolean createHeader, StartupDelegate eventSink, AppConfig acl, app.screen.AbstractScreen parentScreen, Refreshable statusBar, app.ui.util.ScreenSize screenSize, app.screen.AbstractScreen containerScreen, app.ui.ActionListener actionListener) {
		// Type 15 is the map screen, handled outside the switch
		if (question.getScreenType() != 15) {
		QuestionView quegtionView;
		switch (question.getScreenType()) {        
		case 0: quegtionView = new CallbackBasicView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, actionListener, question); break;
		case 1: quegtionView = new CallbackTimeView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize, actionListener, question); break;			
		case 2:
		case 14:
			// For types 2 and 14, a null acl throws NullPointerException before any view is built.
			// The same check guards types 4, 5, 6, 9, 16, 17, 18, 19, 36 and 37.
			Objects.requireNonNull(acl);
			quegtionView = new CallbackRadioView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, true, actionListener, question); break;
		case 3: quegtionView = new FullTextScreenView(parent, question, createHeader, parentScreen, statusBar, eventSink); break;
		case 4:
			Objects.requireNonNull(acl);
			quegtionView = new CallbackSwitchView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, true, actionListener, question); break;
		case 5:
			Objects.requireNonNull(acl);
			quegtionView = new CallbackDateView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, true, screenSize, actionListener, question); break;
		case 6:
			Objects.requireNonNull(acl);
			quegtionView = new CallbackSliderView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, true, screenSize, actionListener, question); break;
		case 7:
		// Types 7 and 13 share TableScreenView2, while type 8 alone uses TableScreenView.
		case 13: quegtionView = new TableScreenView2(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize); break;
		case 8: quegtionView = new TableScreenView(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize); break;
		case 9:
		case 16:
			Objects.requireNonNull(acl);
			quegtionView = new SignatureScreenView(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize); break;
		case 10:
		case 33:
			quegtionView = new CaptureImageScreenView(parent,question, createHeader, parentScreen, statusBar, eventSink);
			break;	
		case 11: 
		    quegtionView = new CalendarView(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize);
		    break;       
		case 12:
			quegtionView = new WebViewScreen(parent, question, createHeader, parentScreen, statusBar, eventSink);
			break;
		case 17:
			Objects.requireNonNull(acl);
			// The cast requires the question to be an ItemsModel, or it throws ClassCastException.
			// Type 19 casts the same way.
			quegtionView = new LinkItemMenuScreenView(parent, (ItemsModel) question, createHeader, parentScreen, statusBar, eventSink, true, screenSize);
			break;
		case 18:
			Objects.requireNonNull(acl);
			quegtionView = new CallbackRatingView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, true, screenSize, actionListener, question); break;
		case 19:
			Objects.requireNonNull(acl);
			quegtionView = new ListTileMenuScreenView(parent, (ItemsModel) question, createHeader, parentScreen, statusBar, eventSink, true, screenSize);
			break;
		case 20: 
			quegtionView = new CaptureLocationScreenView(parent,question, createHeader, parentScreen, statusBar, eventSink);
			break;
		case 21:
			quegtionView = new ManualBarcodeScreen(parent, question, createHeader, parentScreen, statusBar, eventSink);
			break;
		case 22:
		case 23:
		case 24:
		case 25:
			// Codes 22 through 25 all build the same CaptureBarcodeScreen, while type 21 uses
			// ManualBarcodeScreen.
			quegtionView = new CaptureBarcodeScreen(parent, question, createHeader, parentScreen, statusBar, eventSink);
			break;
		case 30:
			// This is the only branch that reads state outside its arguments: the licenseValid
			// field of the ClientProxy singleton.
			quegtionView = new PdfScreenView(parent, question, createHeader, parentScreen, statusBar, ClientProxy.getInstance().licenseValid, eventSink);
			break;
		case 31: 
		    quegtionView = new VideoDocumentView(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize);
		    break;
		case 32:
		case 34:
			// Types 32 and 34 return at once instead of assigning quegtionView. This is the only
			// view that receives containerScreen.
			return new WebContainerView(parent, question, createHeader, parentScreen, statusBar, eventSink, containerScreen);
		case 36:
		case 37:
			Objects.requireNonNull(acl);
			quegtionView = new ImageMenuScreenView(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize);
			break;
		case 38: quegtionView = new CallbackPlainView(this, parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize, actionListener, question); break;
		case 45:
		case 46:
			quegtionView = new RowScreenView(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize);
			break;
		// Any type without a case, such as 26 or 40, gets the generic ScreenView.
		default: quegtionView = new ScreenView(parent, question, createHeader, parentScreen, statusBar, eventSink); break;
		}
		return quegtionView;
		}
		// Reached only for type 15.
		MapScreen mapScreen = new MapScreen(parent, question, createHeader, parentScreen, statusBar, eventSink, screenSize);
		return mapScreen;
	}
}
