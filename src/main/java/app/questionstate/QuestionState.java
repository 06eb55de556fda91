package app.questionstate;

import app.dispatch.TextBuilder;

/**
 * Holds one state code; toString lists the names for each code.
 */
public class QuestionState {

	public byte value = 0;

	public boolean isOnEnter() {
		// Code 2 is MELOnEnter.
		return this.value == 2;
	}

	public boolean isOkEvent() {
		return this.value == 12;
	}

	public boolean isLeaveOkState() {
		// Both leave-ok phases, prepare (13) and persist (14), count.
		return this.value == 13
			|| this.value == 14;
	}
  
	public boolean isScreenValueChange() {
		return this.value == 4;
	}

	public boolean isExternalState() {
		// Screen value changes (4) are external events too, alongside 5.
		return this.value == 4
				|| this.value == 5;
	}

	/** Whether a MEL event handler runs: a screen value change or an external event. */
	public boolean isEventHandling() {
		return isExternalState();
	}

	/** Whether the MEL on-enter assignments run. */
	public boolean isOnEnterAssignment() {
		return isOnEnter();
	}

	/** Whether the MEL on-leave-ok assignments run. */
	public boolean isLeavingAssignments() {
		return isLeaveOkState();
	}

	/** A selection made while leaving lasts only until the screen is left. */
	public boolean isTemporary() {
		return isLeaveOkState();
	}

	/** Whether the screen is up, so that changes are shown at once: prepared or in an event. */
	public boolean isNotifying() {
		return this.value == 3 || isExternalState();
	}

	@Override
	public String toString() {
		StringBuffer sb = TextBuilder.newBuffer("QuestionState=");
		// Codes not listed, such as 6, leave only the prefix in the text.
		switch (this.value) {
		case 0:
			sb.append("None");
			break;
		case 1:
			sb.append("Init");
			break;
		case 2:
			sb.append("MELOnEnter");
			break;
		case 3:
			sb.append("Prepared");
			break;
		case 4:
			sb.append("MELScreenValueChangeEvent");
			break;
		case 5:
			sb.append("MELExternalEvent");
			break;
		// Finalize uses 30, outside the run of the other codes.
		case 30:
			sb.append("Finalize");
			break;
		case 7:
			sb.append("BackEvent");
			break;
		case 8:
			sb.append("BackValidation");
			break;
		case 9:
			sb.append("MELOnLeaveBack");
			break;
		case 10:
			sb.append("BackTransition");
			break;
		case 11:
			sb.append("ReloadEvent");
			break;
		case 12:
			sb.append("OkEvent");
			break;
		case 13:
			sb.append("MELOnLeaveOkPrepare");
			break;
		case 14:
			sb.append("MELOnLeaveOkPersist");
			break;
		case 20:
			sb.append("ForwardValidation");
			break;
		case 21:
			sb.append("ForwardTransition");
			break;
		}
		return sb.toString();
	}

}
