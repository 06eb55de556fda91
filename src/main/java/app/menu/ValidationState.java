/*
 * Shows a list of validation messages one at a time as a dialog. advance goes straight to
 * emptyState when the list is empty; otherwise it picks the first entry and the translator, which
 * getTitle needs, and keeps this state. In nextState, dismissing a warning (type 0) removes it
 * from the shared Vector and builds a fresh state for the rest, while any other type goes to
 * doneState. Most of the dialog members read their values from the session and storage, and
 * timeout and sound depend on the current validation's type.
 */
package app.menu;

import app.core.AppContext;
import app.core.RingerState;
import app.core.Translator;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Level;
import app.focus.events.Sequenced;
import app.masterdata.Validation;
import events.Model;
import app.dialog.DialogData;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.util3.StringUtils2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;
import navigation.SynevelState;
import survey.validation.AnswerValidator;

public class ValidationState extends BaseControllerState2 implements DialogData {
	/**
	 * The same Vector is passed to each follow-up state and shrinks as warnings are dismissed.
	 */
	public final Vector validations;
	public final ControllerState emptyState;
	public final ControllerState doneState;
	/**
	 * Null until advance runs; the type-based members read it, so they must not be called before
	 * it is set.
	 */
	public Validation currentValidation;
	public final int delaySeconds;
	public final Object payload;
	public Translator messages;
	
	public ValidationState(SynevelState controller, Vector validationList, ControllerState nextState, ControllerState nullValidationState, int validationDelaySeconds, Object defaultObject) {
		super(controller);
		this.validations = validationList;
		this.emptyState = nullValidationState;
		this.doneState = nextState;
		this.delaySeconds = validationDelaySeconds;
		this.payload = defaultObject;
	}
	
	@Override
	public Boolean getLockRequest() {
		return Boolean.TRUE;
	}
	
	@Override
	public Boolean isVisible() {
		return Boolean.TRUE;
	}

	@Override
	public ControllerState advance() {
		// Null and empty lists are treated the same.
		if (validations == null || validations.size() <= 0) return emptyState;				
		messages = controller.platform;
		currentValidation = (Validation)validations.elementAt(0);
		return this;
	}
	
	@Override
	public boolean isCancellable() {
		return false;
	}
	
	@Override
	public boolean isHeaderSeparatorVisible() {
		return false;
	}

	@Override
	public int getPriority() {
		return 21;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public byte getHeaderSeparatorStyle() {
		return 0;
	}

	@Override
	public byte getAlignment() {
		return 0;
	}

	//Timeout only for warnings
	@Override
	public Integer[] getTimeouts() {
		// Only warnings time out, after delaySeconds converted to milliseconds: 5 seconds gives
		// 5000.
		if (delaySeconds > 0 && currentValidation.type == 0) {
			return new Integer[] {new Integer(delaySeconds*1000)};
		}
		return null;
	}

	@Override
	public byte getHeaderSeparatorWeight() {
		return 0;
	}

	@Override
	public MetricsSource getMetrics() {
		return session.styleSheet;
	}

	@Override
	public ValueProvider getValueProvider() {
		return session.valueProvider;
	}

	@Override
	public Point2 getTitleFont() {
		return AnswerValidator.createConditionalLimits(false, null, null, null, storage, session, ((AppContext) controller.spiFactory).listener);
	}

	@Override
	public Point2 getBackButtonFont() {
		return AnswerValidator.createDefaultLimits(null, null, null, storage, session, ((AppContext) controller.spiFactory).listener);
	}

	@Override
	public Point2 getOkButtonFont() {
		return AnswerValidator.createAlternateLimits(null, null, null, storage, session, ((AppContext) controller.spiFactory).listener);
	}

	@Override
	public StyleState getStyle() {
		return session.styleSheet;
	}

	@Override
	public byte getFooterSeparatorWeight() {
		return (byte) storage.outlineWidth;
	}

	@Override
	public ValueProvider getPaintProvider() {
		return session.valueProvider;
	}

	@Override
	public byte getFooterSeparatorStyle() {
		return 0;
	}

	@Override
	public boolean isFooterSeparatorVisible() {
		return false;
	}

	@Override
	public boolean isVibrate() {
		RingerState audioState = ((AppContext) controller.spiFactory).audioState;
		// Vibrates only when storage enables sound and the ringer is not in silent mode.
		return storage.soundEnabled && !audioState.isSilentMode();
	}
	
	@Override
	public Level getSound() {
		RingerState audioState = ((AppContext) controller.spiFactory).audioState;
		if (controller.syncHelper.soundEnabled && audioState.isRingerNormal()) {
			//Pattern depends on the validation type
			byte nextPattern;
			// Warnings use pattern 3, errors pattern 4, and any other type -1.
			switch (currentValidation.type) {
				case 0: {
					nextPattern = 3;
					break;
				}
				case 1: {
					nextPattern = 4;
					break;
				}
				default : {
					nextPattern = -1;
					break;
				}
			}
			return new Level(nextPattern);
		}
		return null;
	}

	@Override
	public ControllerState nextState(int command, ControllerEvent eventState) {
		switch (command) {
			// 242 returns to the context's previous state and 241 always goes to the done state.
			case 242: {
				return controllerContext.prevState;
			}
			case 241: {
				return doneState;
			}
			case 230:
			case 240: {
				//If validation is warning, ignore and continue to next.
				if (currentValidation.type == 0) {
					// Removing the warning from the shared list lets the new state start at the
					// next entry; when none remain it returns emptyState.
					validations.removeElement(currentValidation);
					return new ValidationState(controllerContext, validations, doneState, emptyState, delaySeconds, payload);
				}
				//Otherwise continue to the done state
				return doneState;
			}
		}
		// Unknown commands keep the dialog open.
		return this;
	}

	@Override
	public String getMessage() {
		String message = currentValidation.text;
		Hashtable data = currentValidation.table;
		if (data != null) {
			Enumeration keys = data.keys();
			while (keys.hasMoreElements()) {
				// Each table key found in the text is replaced by its value. The Hashtable
				// enumerates keys in no fixed order, so the replacements run in no fixed order
				// either.
				String key = keys.nextElement().toString();
				String value = StringUtils2.toText(data.get(key));
				String match = key;
				message = StringUtils2.replace(message, match, value);
			}
		}
		return message;
	}
	
	@Override
	public String getTitle() {
		byte magicalPostTypeNumber = currentValidation.type;
		String title = null;
		switch (magicalPostTypeNumber) {
			case 0: {
				title = messages.getText("validation-warning");
				break;
			}
			case 1: {
				title = messages.getText("validation-error");
				break;
			}
			default: {
				// Types other than 0 and 1 get an empty title, and this throws if the controller
				// has no config.
				Objects.requireNonNull(controller.config);
				title = "";
				break;
			}
		}
		return StringUtils2.formatText(title, storage.titleUppercase);
	}
	
	@Override
	public String getCaption() {
		return StringUtils2.formatText(storage.commandOkText, storage.uppercaseLabels);
	}
	
	@Override
	public String getSubtitle() {
		return StringUtils2.formatText(storage.commandCancelText, storage.uppercaseLabels);
	}
		
	@Override
	public String toString() {
    	StringBuffer buf = new StringBuffer(64);
    	buf.append("ControllerStateSynevelValidation=[");
    	buf.append("_managerFactory=").append(controller);
    	buf.append("; _currentValidation=").append(currentValidation);
    	buf.append("]");
    	return buf.toString();
    }

	@Override
	public void release() { }

	@Override
	public int getMessageType() {
		return this.currentValidation.type;
	}

	@Override
	public double getRatio() {
		// Storage holds a percentage: 150 gives a ratio of 1.5.
		return storage.fontSizeMultiplicator / 100.0d;
	}
	
	@Override
	public Sequenced getNestedState() {
		return null;
	}
	
	@Override
	public Model getHandler() { return this; }
	
	@Override
	public Object getScreenTypeIcon() {
		return payload;
	}

	@Override
	public Object getItem(int id) {
		return storage.getCustomValueAt(id);
	}

    // The Model members that the screens' helpers read under a second name.
    @Override
    public StyleState getStyleSettings() {
        return getStyle();
    }

    @Override
    public ValueProvider getImageProvider() {
        return getValueProvider();
    }

    @Override
    public ValueProvider getValues() {
        return getValueProvider();
    }

    @Override
    public byte getTitleAlignment() {
        return getAlignment();
    }

    @Override
    public int getFooterSeparatorColor() {
        // The colour is taken from the style's footer-separator style value.
        return getStyle().getFooterSeparatorStyle();
    }

    @Override
    public Object getProperty(int id) {
        // Both this and getOrientation read the same storage custom value by id.
        return getItem(id);
    }

    @Override
    public Object getOrientation(int id) {
        return getItem(id);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean isScrollbarVisible() {
        return storage.scrollbarPersists;
    }
}
