/*
 * Supplies a tile view with per-answer layout codes, colours, texts and numbers for a question's
 * answers, computing each from the prepared answer at that index in answerTable.secondGroup plus
 * values from styleSource.customOptions. partitionEntries runs when answers are loaded: it drops
 * answers whose bucket or value checks fail, reporting each one, and fills missing bucket and
 * ratio fields with type defaults. Many getters branch on getAnswerType(i) and the two bucket
 * codes. They also build on each other: visibility, editability and selectability feed the bounds,
 * texts and colour codes. The short overrides at the end route interface reads to these helpers,
 * and enabled2 holds a copy of the enabled flag taken in onEnter.
 */
package app.net;

import app.access.DataAccessManager;
import android.util.Log;
import app.dispatch.AppConfig;
import app.error.AppException;
import app.data.ChangeEvent;
import app.format.ValueFormatter;
import screen.ScreenSearchHelper;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.manager.ServiceManager;
import app.style.EdgeInsets;
import app.style.Point2;
import app.survey.ui.AnswerManager;
import app.util3.StringUtils2;
import lorvemex.Sink;
import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

/**
 * Tile-style answer manager: per-index getters fall back to theme resources or type defaults when
 * an index has no prepared answer, so an index past the end of answerTable.secondGroup never throws;
 * negative indices are not guarded.
 */
public class AnswerTileModel extends AnswerManager implements Sink {
	/**
	 * Copy of the inherited enabled flag, taken in onEnter. isEnabled reports this copy, so it is
	 * false until onEnter runs and does not follow later changes to enabled.
	 */
	public boolean enabled2;

	public AnswerTileModel(int i, boolean b, ServiceManager services, AppConfig config, CycleState cycleState, Question question, DataAccessManager dataAccess, SynevelQuestionState questionState) {
		super(i, b, services, config, cycleState, question, dataAccess, questionState);
	}

	@Override
	public void onInit() {
		clearAnswers(true, true);
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	public boolean isEditable() {
		return true;
	}

	@Override
	public byte getAnswerWidth(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null : super.answerTable.secondGroup[i];

		if (pt == null) {
			return 2;
		}

		// The default width code is 0 only for a type 101 tile whose bucketB is at least 2 and
		// whose bucketC is below 2; otherwise it is 2. A non-null alignCode then replaces it. For
		// example, type 101 with bucketB 3, bucketC 1 and no alignCode gives 0.
		byte b = getAnswerType(i) == 101
				&& getAnswerBucketB(i) >= 2 &&
					getAnswerBucketC(i) < 2 ? (byte) 0 :
						(byte) 2;

		PreparedAnswer pt2 = i >= super.answerTable.secondGroup.length
				? null : super.answerTable.secondGroup[i];

		if (pt2 != null
				&& pt2.alignCode != null) {
			b = pt2.alignCode.byteValue();
		}

		return b;
	}

	@Override
	public int getPrimitiveInt(int i) {
		// Type 106 tiles fall back to the accent colour, all other types to custom option 56's
		// neighbour value 63; the prepared displayCount is resolved against that fallback.
		int i2 = getAnswerType(i) == 106
				? styleSource.customOptions.getAccentColor() :
					styleSource.customOptions.getValue(63);
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null : super.answerTable.secondGroup[i];

		// Fails fast with NullPointerException when the services have no translator, even though
		// the value is not used here.
		Objects.requireNonNull(services.platform);
		return pt == null
				? i2
				: ScreenSearchHelper.resolveIntOrDefault(pt.displayCount, true, i2);
	}

	@Override
	public int getSecondInt(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null : super.answerTable.secondGroup[i];

		// The fallback is the default colour, and the prepared spanCount is resolved against it.
		int i2 = styleSource.customOptions.getDefaultColor();
		return pt == null ? i2
				: ScreenSearchHelper.resolveIntOrDefault(pt.spanCount,
						true, i2);
	}

	@Override
	public int getFirstInt(int i) {
		return styleSource.customOptions.getValue(56);
	}

	@Override
	public boolean getPrimitiveFlag(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null : super.answerTable.secondGroup[i];

		return pt == null
				? false : pt.isRequired;
	}

	@Override
	public void removeAnswer(short n, String s) throws Exception {
		super.removeAnswer(n, s);
	}

	@Override
	public boolean isVertical() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	public boolean isHighlightable() {
		return true;
	}

	@Override
	public PreparedReply[] getReplies() {
		return collectAnswers();
	}

	@Override
	public PreparedAnswer findNewestAnswer() {
		return getFirstAnswer();
	}

	@Override
	public void setAnswers(Answer[] answers) {
		addAnswers(answers);
	}

	@Override
	public Point2 getAnswerPoint(int i) {
		return getAnswerBoundsC(i);
	}

	@Override
	public int getExtraInt(int i) {
		return styleSource.customOptions.getValue(57);
	}

	@Override
	public int getLinkInt(int i) {
		// Uses the answer's own size when hasAnswer reports one, and custom option 55 otherwise.
		return hasAnswer(i)
				? getAnswerSize(i) :
					styleSource.customOptions.getValue(55);
	}

	@Override
	public Object getObjectValue(int i) {
		return getAnswerImage(i);
	}

	@Override
	public String getAnswerValueText(int i) {
		return formatAnswerValue(i);
	}

	@Override
	public float getMultiFloat(int i) {
		// Float.MIN_VALUE is returned when there is no formatted value or it does not parse. The
		// platform decimal separator is turned back into '.' first, reversing localizeDecimal, so
		// "2,5" with a ',' separator parses as 2.5.
		float f = Float.MIN_VALUE;
		if (formatAnswerValue(i) != null) {
			try {
				String s = formatAnswerValue(i);
				f = Float.valueOf(s != null ? s.replace(services.platform.decimalSeparator, '.') : null);
			}

			catch (Exception e) {
				// not a number: keep Float.MIN_VALUE
			}
		}

		return f;
	}

	@Override
	public boolean isEnabled() {
		return enabled2;
	}

	@Override
	public void onEnter() {
		enabled2 = super.enabled;
	}

	@Override
	public PreparedReply createReply(Answer first) {
		// Only the id, client key and predefined value are carried over; the fourth argument is
		// always null here.
		return new PreparedReply(first.answerID,
				first.clientKey, first.predefinedValue, null);
	}

	@Override
	public boolean getBooleanValue(int i) {
		// True only when a label exists and the type is 101, 104 or 105. For type 104,
		// getAnswerLabel always returns "%", so the type alone decides.
		if (!StringUtils2.isEmpty(getAnswerLabel(i))) {
			byte b = getAnswerType(i);
			return b == 101
					|| b == 104
					|| b == 105;
		}

		return false;
	}

	// Keeps the answers whose tile attributes are valid; the others are reported and dropped.
	@Override
	public PreparedAnswer[][] partitionEntries(Enumeration enumeration) {
		// partitionAnswers returns three groups. Only the middle group is filtered here; the first
		// and last pass into the result unchanged.
		PreparedAnswer[][] parts = partitionAnswers(enumeration, null);
		PreparedAnswer[] candidates = parts[1];
		Vector v = new Vector();
		int b = 0;

		while (b < candidates.length) {
			PreparedAnswer pt = candidates[b];

			// z marks an answer with valid buckets whose type has no value check; for such an
			// answer s2 is reset to null further down, so the answer is kept.
			boolean z = false;
			Hashtable keys = answersByKey;
			byte b2 = pt.valueCode;
			Byte bucketB = pt.bucketB;
			Byte bucketC = pt.bucketC;
			Float f = pt.ratioA;
			Float f2 = pt.ratioB;
			// s is this answer's stored value, looked up in answersByKey by its key; it may be
			// null.
			String s = StringUtils2.lookup(keys, pt.getKey());
			String str = null;
			byte b3 = pt.valueCode;
			// checkBuckets gives a non-null message when the bucket codes do not suit the value
			// code. Only when it gives null are the ratios and the value checked.
			String s2 = ValueFormatter.checkBuckets(b3, bucketB, bucketC);
			if (s2 == null) {
				z = true;

				// Missing ratios take the type defaults, so checkValue always receives two bounds.
				float f3 = f != null
						? f.floatValue()
								: ValueFormatter.defaultRatioA(b3);

				float f4 = f2 != null
						? f2.floatValue()
								: ValueFormatter.defaultRatioB(b3);

				// Types 101, 104 and 106 have their value checked against the ratio bounds. A
				// thrown check becomes a message with the value (or "null") and the type code
				// filled in; for example, value "abc" with type 104 yields value='abc' and
				// attributeType=104.
				if (b3 == 101
						|| b3 == 104
						|| b3 == 106) {
					try {
						s2 = ValueFormatter.checkValue(s, f3, f4);
					} catch (Exception e) {
						s2 = "The value='%1%' is not a valid value for tiles with attributeType=%2%.";
						if (s == null) {
							s = "null";
						}

						s2 = s2.replaceAll("%1%", s).replaceAll("%2%", "" + b3);
					}

					z = false;
				}

				// For a type without a value check, z is still true here, so s2 becomes null and
				// the answer passes.
				if (s2 == null || z) {
					s2 = str;
				}
			}

			if (s2 != null) {
				int i;

				// The error code depends only on the question type: 273 for type 45 and 274 for
				// any other.
				if (question.getType() == 45) {
					i = 273;
				}

				else {
					i = 274;
				}

				AppException xe = new AppException((short) i, "The answer with answerId="
						+ pt.answerId + ", clientKey=" + pt.clientKey + " does not define a valid item. "
						+ s2, null, (byte) 2);

				// A rejected answer is reported and logged but is not added to v.
				errorHandler.reportException(xe);
				Log.w("AnswerTileModel", "left out: " + PreparedReply.makeKey(pt.answerId, pt.clientKey));
			}

			else {
				// Kept answers get missing buckets and ratios filled in place from the value-code
				// defaults, so the bucket and ratio getters later read stored values.
				if (bucketB == null) {
					pt.bucketB = ValueFormatter.defaultBucketB(b2);
				}

				if (bucketC == null) {
					pt.bucketC = ValueFormatter.defaultBucketC(b2);
				}

				if (f == null) {
					pt.ratioA = ValueFormatter.defaultRatioA(b2);
				}

				if (f2 == null) {
					pt.ratioB = ValueFormatter.defaultRatioB(b2);
				}

				// v keeps the input order of the kept answers.
				v.add(candidates[b]);
			}

			b++;
		}

		PreparedAnswer[] valid = PreparedAnswer.toArray(v);
		return new PreparedAnswer[][]{parts[0], valid, parts[2]};
	}

	@Override
	public boolean getObjectFlag(int i) {
		// An image is required. After that, type 101 qualifies unless bucketC is 2, type 102
		// always qualifies, and every other type never does.
		if (getAnswerImage(i) == null) {
			return false;
		}

		byte b = getAnswerType(i);
		return (b == 101
				? getAnswerBucketC(i) !=
			2 :
				b == 102);
	}

	@Override
	public byte getTripleByte(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null : super.answerTable.secondGroup[i];

		return pt == null
				? 0
				: pt.displayCode;
	}

	@Override
	public byte getAnswerStyle(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return 0;
		}

		// styleCode is optional; 0 stands both for a missing prepared answer and for an unset
		// code.
		if (pt.styleCode != null) {
			return pt.styleCode.byteValue();
		}

		return 0;
	}

	@Override
	public byte getSourceByte(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return 0;
		}

		// The default colour code is 2 when the answer is not selectable and 0 when it is; a set
		// colorCode overrides either.
		byte b = !isAnswerSelectable(i) ? (byte) 2 :
			0;

		if (pt.colorCode != null) {
			b = pt.colorCode.byteValue();
		}

		return b;
	}

	@Override
	public byte getMultiByte(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return 0;
		}

		// Starts at 2. Type 102 always keeps 2 and ignores iconCode. For type 101, bucketB below 2
		// keeps 2, and bucketB of at least 2 gives 2 when bucketC is also at least 2, else 0;
		// iconCode then overrides. Any other type uses iconCode when it is set.
		byte b = 2;
		byte b2 = getAnswerType(i);

		if (b2 != 101) {
			if (b2 != 102 && pt.iconCode != null) {
				b = pt.iconCode.byteValue();
			}
		}

		else {
			b = getAnswerBucketB(i) >= 2
					? getAnswerBucketC(i) >= 2
							? (byte) 2 : 
								(byte) 0 :
									b;

			if (pt.iconCode != null) {
				b = pt.iconCode.byteValue();
			}
		}

		return b;
	}

	@Override
	public Point2 getTargetPoint(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return Point2.DEFAULT;
		}

		// The border code defaults to 1, the middle component is fixed at 1, and lineCount falls
		// back to custom option 59.
		byte b = 1;

		if (pt.borderCode != null) {
			b = pt.borderCode.byteValue();
		}

		int i2 = ScreenSearchHelper.resolveIntOrDefault(pt.lineCount,
						true, styleSource.customOptions.getValue(59));
		return new Point2(b, (byte) 1, i2);
	}

	@Override
	public Point2 getSourcePoint(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return Point2.DEFAULT;
		}

		// The height code defaults to 1, the middle component drops to 0 only for type 105, and
		// rowCount falls back to custom option 61.
		byte b = 1;

		if (pt.heightCode != null) {
			b = pt.heightCode.byteValue();
		}

		byte b2 = 1;
		int i2 = ScreenSearchHelper.resolveIntOrDefault(pt.rowCount,
						true, styleSource.customOptions.getValue(61));
		if (getAnswerType(i) == 105) {
			b2 = 0;
		}

		return new Point2(b, b2, i2);
	}

	@Override
	public Point2 getAnswerOrigin(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return Point2.DEFAULT;
		}

		// The padding code defaults to 1, the middle component becomes 2 once bucketC is at least
		// 1, and indentCount falls back to custom option 58.
		byte b = 1;

		if (pt.paddingCode != null) {
			b = pt.paddingCode.byteValue();
		}

		byte b2 = 1;
		int i2;

		if (getAnswerBucketC(i) >= 1) {
			b2 = 2;
		}

		i2 = ScreenSearchHelper.resolveIntOrDefault(pt.indentCount,
						true, styleSource.customOptions.getValue(58));
		return new Point2(b, b2, i2);
	}

	@Override
	public Point2 getAnswerBoundsC(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt == null) {
			return Point2.DEFAULT;
		}

		byte b = 1;

		if (pt.columnCount != null) {
			b = pt.columnCount.byteValue();
		}

		// size becomes the second component. Type 101: 6 when bucketC is 2, else 5 when bucketB is
		// at least 2, else 4. Types 104 and 106: bucketC 2 gives 4, bucketC 1 is decided below,
		// and any other bucketC gives 2. Other types: bucketC 1 keeps 1, 2 gives 2, and anything
		// else gives 0.
		int size = 1;
		int i2 = ScreenSearchHelper.resolveIntOrDefault(pt.spanCount,
						true, styleSource.customOptions.getDefaultColor());
		byte type = getAnswerType(i);

		if (type != 101) {
			if (type != 104 && type != 106) {
				byte bucketC = getAnswerBucketC(i);
				if (bucketC != 1) {
					size = bucketC == 2 ? 2 : 0;
				}
			}

			else {
				// For type 106 the spanCount fallback switches from the default colour to the
				// accent colour, as getPrimitiveInt does for its own value.
				if (type == 106) {
					i2 = ScreenSearchHelper.resolveIntOrDefault(pt.spanCount,
							true, styleSource.customOptions.getAccentColor());
				}

				byte bucketC = getAnswerBucketC(i);
				if (bucketC != 1) {
					size = bucketC == 2 ? 4 : 2;
				}

				else {
					boolean editable = isAnswerEditable(i);
					// Both flags are evaluated, and the result is 4 only when the answer is
					// neither visible nor editable.
					size = !(isAnswerVisible(i) | editable) ? 4 : 2;
				}
			}
		}

		else if (getAnswerBucketC(i) == 2) {
			size = 6;
		}

		else if (getAnswerBucketB(i) >= 2) {
			size = 5;
		}

		else {
			size = 4;
		}

		return new Point2(b, (byte) size, i2);
	}

	public byte getAnswerBucketB(int i) {
		// The type default applies when there is no prepared answer or its bucketB is unset; a
		// stored value, filled by partitionEntries when missing, takes precedence.
		byte b = ValueFormatter.defaultBucketB(getAnswerType(i));
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt != null) {
			if (pt.bucketB != null) {
				b = pt.bucketB.byteValue();
			}
		}

		return b;
	}

	public byte getAnswerBucketC(int i) {
		byte b = ValueFormatter.defaultBucketC(getAnswerType(i));
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt != null) {
			if (pt.bucketC != null) {
				b = pt.bucketC.byteValue();
			}
		}

		return b;
	}

	/**
	 * Uses the stored ratioA, or the type's default ratioA when it is unset.
	 */
	public float getRatioA(int i) {
		float f = 0.0F;
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt != null) {
			if (pt.ratioA != null) {
				f = pt.ratioA.floatValue();
			}

			else {
				f = ValueFormatter.defaultRatioA(getAnswerType(i));
			}
		}

		else {
			f = ValueFormatter.defaultRatioB(getAnswerType(i));
		}

		return f;
	}

	/**
	 * Uses the stored ratioB, or the type default both when it is unset and when no prepared
	 * answer exists.
	 */
	public float getRatioB(int i) {
		float f = 0.0F;
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		if (pt != null) {
			if (pt.ratioB != null) {
				f = pt.ratioB.floatValue();
			}

			else {
				f = ValueFormatter.defaultRatioB(getAnswerType(i));
			}
		}

		else {
			f = ValueFormatter.defaultRatioB(getAnswerType(i));
		}

		return f;
	}

	@Override
	public String getTargetText(int i) {
		return getAnswerNote(i);
	}

	@Override
	public int getTypedInt(int i) {
		byte b = getAnswerType(i);
		// Gives 2 only for type 104 or 106 with no caption and bucketC 2; otherwise gives 1.
		return (b == 104
				|| b == 106)
						&& StringUtils2.isEmpty(getAnswerCaption(i)) &&
			getAnswerBucketC(i) == 2 ? 2 :
			1;
	}

	@Override
	public void applyReply(PreparedReply dt) {
		updateReply(dt);
	}

	@Override
	public void linkAnswer(PreparedAnswer pt, PreparedReply pd) {
		applyReply(pt, pd);
	}

	@Override
	public boolean isAnswerLocked(int i) {
		// Type 104 answers are never locked, whatever the prepared flag says.
		byte b = getAnswerType(i);
		if (b == 104) {
			return false;
		}

		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		return pt == null
				? false : pt.isLocked;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean acceptsChange(ChangeEvent cx, PreparedAnswer pt) {
		return true;
	}

	@Override
	public void onExit() {}

	@Override
	public byte getExtraByte(int i) {
		byte b = 0;

		// Type 104 maps bucketC 0 or 1 to 2, 2 to 3 and 3 to 0, and any other bucketC leaves 0.
		// Type 105 is always 5, and all other types give 0.
		switch (getAnswerType(i)) {
		case 104: {
			byte b2 = getAnswerBucketC(i);
			switch (b2) {
			case 0:
			case 1:
				b = 2;
				break;

			case 2:
				b = 3;
				break;

			case 3:
				b = 0;
				break;
			}
			break;
		}

		case 105: {
			b = 5;
			break;

		}
		default: {
			b = 0;
			break;

		}
		}

		return b;
	}

	/**
	 * Counts the digits after a single '.': "42" gives 0 and "3.25" gives 2. A split that yields
	 * one part gives 1, and more than one '.' gives 0 without parsing. Null, empty or non-integer
	 * parts such as "1.5e3" throw IllegalArgumentException, because every inner exception is
	 * rewrapped.
	 */
	public final int decimalPlaces(String numberStr) throws IllegalArgumentException {
		try {
			if (StringUtils2.isEmpty(numberStr)) {
				throw new Exception();
			}

			int count = StringUtils2.countChar(numberStr, '.');
			switch (count) {
			case 0:
				Integer.parseInt(numberStr);
				return 0;

			case 1: {
				String[] arr = StringUtils2.split(numberStr, ".");
				if (arr == null
						|| arr.length <= 0) {
					return 0;
				}

				switch (arr.length) {
				case 1:
					Integer.parseInt(arr[0]);
					return 1;

				case 2: {
					Integer.parseInt(arr[0]);
					Integer.parseInt(arr[1]);
					return arr[1].length();
				}

				default: {
					return 0;
				}
				}
			}

			default:
				return 0;
			}
		}

		catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	public final String localizeDecimal(String ds) {
		// Reverses the replace in getMultiFloat: '.' becomes the platform decimal separator, and
		// null stays null.
		return ds != null
				? ds.replace('.', services.platform.decimalSeparator)
						: null;
	}

	/**
	 * Formats s1, which the callers build from a float ratio, and uses s2 only to choose the
	 * precision. With no '.' in s1 it is reparsed as an int. With one '.' it is rounded to at most
	 * 2 places, or to 0 places when s2 has no decimals and the two-place form ends in ".00". Any
	 * failure, including decimalPlaces rejecting either string, gives null.
	 */
	public final String formatNumber(String s1, String s2) {
		if (s1 == null
				|| s2 == null) {
			return null;
		}

		try {
			int count = StringUtils2.countChar(s1, '.');
			switch (count) {
			case 0: {
				int i = Integer.parseInt(s1);
				return "" + i;
			}

			case 1: {
				int u;

				int v = decimalPlaces(s2);
				u = decimalPlaces(s1);

				String ds = StringUtils2.formatDecimalPlaces(Double.valueOf(s1), 2);
				if (v == 0
						&& ds.endsWith(".00")) {
					u = 0;
				}

				return localizeDecimal(StringUtils2.formatDecimalPlaces(Double.valueOf(s1),
						Math.min(u, 2)));
			}

			default:
				return null;
			}
		}

		catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getFirstText(int i) {
		return formatNumber("" + getRatioA(i), formatAnswerValue(i));
	}

	@Override
	public String getSecondText(int i) {
		return formatNumber("" + getRatioB(i), formatAnswerValue(i));
	}

	/**
	 * Turns the answer name into display text according to the type. Any parse failure leaves
	 * null, and types other than 101, 104, 105 and 106 always give null.
	 */
	public String formatAnswerValue(int i) {
		int u;

		String s2 = getAnswerName(i);
		String s = null;

		byte b = getAnswerType(i);

		switch (b) {
		case 101: {
			if (s2 != null) {
				try {
					int count = StringUtils2.countChar(s2, '.');
					switch (count) {
					case 0: {
						int i3 = Integer.parseInt(s2);
						s = "" + i3;
						break;
					}

					// The number of decimals is capped by the length of the integer part: "1.2345"
					// keeps 3 places, "12.345" keeps 2, "123.45" keeps 1 and "1234.5" keeps 0.
					case 1: {
						String part1 = StringUtils2.split(s2, ".")[0];

						switch (part1.length()) {
						case 0:
						case 1:
							u = Math.min(decimalPlaces(s2), 3);
							break;

						case 2:
							u = Math.min(decimalPlaces(s2), 2);
							break;

						case 3:
							u = Math.min(decimalPlaces(s2), 1);
							break;

						default:
							u = 0;
							break;
						}

						s = localizeDecimal(StringUtils2.formatDecimalPlaces(Double.valueOf(s2), u));
						break;
					}
					}
				}

				catch (Exception e) {
				}
			}
			break;
		}

		case 105: {
			if (s2 != null) {
				try {
					int count = StringUtils2.countChar(s2, '.');
					switch (count) {
					case 0: {
						int i2 = Integer.parseInt(s2);
						s = "" + i2;
						break;
					}

					// Type 105 keeps up to 2 places, so "2.345" is rounded to 2 places before
					// localizing.
					case 1:
						u = decimalPlaces(s2);

						u = Math.min(u, 2);
						s = localizeDecimal(StringUtils2.formatDecimalPlaces(Double.valueOf(s2), u));
						break;
					}

				}

				catch (Exception e) {
				}
			}
			break;

		}
		// Scales the value to five units of the ratio range. With ratioA 0, ratioB 10 and value
		// "4", 5*4/10 gives 2.0 before it is formatted to one place.
		case 106: {
			PreparedAnswer pt = i >= super.answerTable.secondGroup.length
					? null :
						super.answerTable.secondGroup[i];


			if (pt != null) {

				float f2 = 0.0F;
				float f3 = 0.0F;

				if (pt.ratioA != null) {
					f2 = pt.ratioA.floatValue();
				}

				else {
					f2 = ValueFormatter.defaultRatioA(b);
				}

				if (pt.ratioB != null) {
					f3 = pt.ratioB.floatValue();
				}

				else {
					f3 = ValueFormatter.defaultRatioB(b);
				}

				try {
					float f = Float.parseFloat(s2);

					s = localizeDecimal(StringUtils2.formatDecimalPlaces(5.0F * f / (f3 - f2), 1));
					if (s.endsWith("0")) {
						s = s.substring(0, 1);
					}

				}

				catch (Exception e) {
				}
			}

			break;

		}

		// Expresses the value as a percentage of the range width, ratioB minus ratioA. Value "25"
		// with bounds 0 and 50 gives 50.0.
		case 104: {
			PreparedAnswer pt = i >= super.answerTable.secondGroup.length
					? null :
						super.answerTable.secondGroup[i];

			if (pt != null) {
				float f2 = 0.0F;
				float f3 = 0.0F;

				if (pt.ratioA != null) {
					f2 = pt.ratioA.floatValue();
				}

				else {
					f2 = ValueFormatter.defaultRatioA(b);
				}

				if (pt.ratioB != null) {
					f3 = pt.ratioB.floatValue();
				}

				else {
					f3 = ValueFormatter.defaultRatioB(b);
				}

				try {
					float f = Float.parseFloat(s2);

					s = localizeDecimal(StringUtils2.formatFloat(100.0F * f / (f3 - f2), 1, true));
				}

				catch (Exception e) {
				}
			}

			break;
		}

		}

		return s;
	}

	public String getAnswerLabel(int i) {
		String s = null;
		byte b = getAnswerType(i);
		switch (b) {
		case 101: {
			String s2 = null;
			// A type 101 tile that shows only an image (both buckets below 2 and an image present,
			// the same test as getMultiFlag) gets no text. Otherwise text3 is used, and in both
			// cases the text goes through truncate with 3.
			if (getAnswerBucketC(i) < 2
					&& getAnswerBucketB(i) < 2 &&
			getAnswerImage(i) != null) {
			}

			else {
				s2 = getAnswerText3(i);
			}

			s = ScreenSearchHelper.truncate(s2, 3);
			break;
		}

		case 104:
			s = "%";
			break;

		default:
			s = ScreenSearchHelper.truncate(getAnswerText3(i), 3);
			break;

		}

		return s;
	}

	@Override
	public boolean getMultiFlag(int i) {
		return getAnswerBucketC(i) < 2
				&& getAnswerBucketB(i) < 2
				&& getAnswerImage(i) != null;
	}

	@Override
	public EdgeInsets getAnswerBox(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		byte b = 1;
		byte b2 = 1;
		byte b3 = 1;
		byte b4 = 1;

		if (pt != null) {
			// Each side takes its option code only when the code is set and at most 3; otherwise
			// the side stays 1. A negative code also passes this check. No prepared answer gives
			// EdgeInsets.ZERO, not 1 on each side.
			b = pt.optionCodeA != null && pt.optionCodeA
					.byteValue() <= 3
							? pt.optionCodeA.byteValue() :
								b;
			b2 = pt.optionCodeB != null && pt.optionCodeB
					.byteValue() <= 3
							? pt.optionCodeB.byteValue() :
								b2;
			b3 = pt.optionCodeC != null && pt.optionCodeC
					.byteValue() <= 3
							? pt.optionCodeC.byteValue() :
								b3;
			b4 = pt.optionCodeD != null && pt.optionCodeD
					.byteValue() <= 3
							? pt.optionCodeD.byteValue() :
								b4;

			return new EdgeInsets(b, b2, b3, b4);
		}

		return EdgeInsets.ZERO;
	}

	@Override
	public EdgeInsets getAnswerPadding(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		// Same rule as getAnswerBox, but each side defaults to 3.
		byte b = 3;
		byte b2 = 3;
		byte b3 = 3;
		byte b4 = 3;

		if (pt != null) {
			b = pt.extraOptionA != null
					&& pt.extraOptionA.byteValue() <= 3
							? pt.extraOptionA.byteValue() :
								b;
			b2 = pt.extraOptionB != null
					&& pt.extraOptionB.byteValue() <= 3
							? pt.extraOptionB.byteValue() :
								b2;
			b3 = pt.extraOptionC != null
					&& pt.extraOptionC.byteValue() <= 3
							? pt.extraOptionC.byteValue() :
								b3;
			b4 = pt.extraOptionD != null
					&& pt.extraOptionD.byteValue() <= 3
							? pt.extraOptionD.byteValue() :
								b4;

			return new EdgeInsets(b, b2, b3, b4);
		}

		return EdgeInsets.ZERO;
	}

	public String getAnswerDisplayText(int i) {
		String s = null;
		byte b = getAnswerType(i);
		switch (b) {
		case 101: {
			// Type 101 shows the title when bucketC is 2, and otherwise the caption only if the
			// tile is visible. Type 105 shows the title only for bucketC above 0, type 102 shows
			// the caption, and all other types show the title.
			s = getAnswerBucketC(i) != 2
					? (isAnswerVisible(i) ? getAnswerCaption(i) : null)
					: getAnswerTitle(i);
			break;
		}

		case 105: {
			s = getAnswerBucketC(i) > 0
					? getAnswerTitle(i)
							: null;
			break;

		}
		case 102: {
			s = getAnswerCaption(i);
			break;
		}

		default: {
			s = getAnswerTitle(i);
			break;

		}
		}

		return s;
	}

	@Override
	public String getTypedText(int i) {
		return getAnswerCaption(i);
	}

	public boolean isAnswerEditable(int i) {
		byte b = getAnswerType(i);
		// Needs a non-empty caption and a bucketC threshold that is stricter for type 105 (above
		// 1) than for other types (at least 1).
		return (b == 105
				? getAnswerBucketC(i) >
				1 && !StringUtils2.isEmpty(getAnswerCaption(i)) :
					getAnswerBucketC(i)
					>= 1
					&& !StringUtils2.isEmpty(getAnswerCaption(i)));
	}

	public boolean isAnswerVisible(int i) {
		byte b = getAnswerType(i);
		boolean z = false;

		// Type 101 is visible unless it is an image-only tile. Type 102 needs a caption. Type 103
		// needs a bucketC other than 0 and 1, plus display text. Type 105 is always visible. Types
		// 104 and 106 need display text and no caption, and for bucketC 2 no note either; any
		// other bucketC hides them. All other types are hidden.
		switch (b) {
		case 101: {
			z = getAnswerBucketC(i) == 2
					|| getAnswerBucketB(i) == 2
					|| getAnswerImage(i) == null;
			break;
		}

		case 102:
			z = !StringUtils2.isEmpty(getAnswerCaption(i));
			break;

		case 103: {
			int i2 = getAnswerBucketC(i);
			z = i2 == 0
					|| i2 == 1 ? false
							: !StringUtils2.isEmpty(getAnswerDisplayText(i));
			break;

		}
		case 105:
			z = true;
			break;

		case 104:
		case 106: {
			switch (getAnswerBucketC(i)) {
			case 1:
				z = StringUtils2.isEmpty(getAnswerCaption(i))
				&& !StringUtils2.isEmpty(getAnswerDisplayText(i));
				break;

			case 2:
				z = StringUtils2.isEmpty(getAnswerCaption(i))
				&& StringUtils2.isEmpty(getAnswerNote(i))
				&& !StringUtils2.isEmpty(getAnswerDisplayText(i));
				break;
			}
			break;

		}
		default:
			z = false;
			break;
		}

		return z;
	}

	public boolean isAnswerSelectable(int i) {
		// Requires the answer to be editable, to have a note and to have bucketC of at least 2;
		// getSourceByte uses this to pick its default colour code.
		return isAnswerEditable(i)
				&& !StringUtils2.isEmpty(getAnswerNote(i))
				&& getAnswerBucketC(i) >= 2;
	}

	@Override
	public boolean getMultiState(int i) {
		PreparedAnswer pt = i >= super.answerTable.secondGroup.length
				? null :
					super.answerTable.secondGroup[i];

		return pt == null
				? false : pt.isUnderline;
	}

	// ---- the readers of the tile views over the methods above ----

	@Override
	public byte getMode() {
		return questionType;
	}

	/** The kind of tile (101 to 106) that RowScreenView builds for the answer: its answer type. */
	@Override
	public byte getItemType(int i) {
		return getAnswerType(i);
	}

	/**
	 * The primitive byte and kind expose bucketB and bucketC, including their type defaults.
	 */
	@Override
	public byte getPrimitiveByte(int i) {
		return getAnswerBucketB(i);
	}

	@Override
	public byte getPrimitiveKind(int i) {
		return getAnswerBucketC(i);
	}

	@Override
	public boolean getPrimitiveState(int i) {
		return isAnswerLocked(i);
	}

	@Override
	public float getFirstFloat(int i) {
		return getRatioA(i);
	}

	@Override
	public float getSecondFloat(int i) {
		return getRatioB(i);
	}

	@Override
	public String getMultiText(int i) {
		return formatAnswerValue(i);
	}

	@Override
	public String getLinkText(int i) {
		return formatAnswerValue(i);
	}

	@Override
	public String getMultiLabel(int i) {
		return getAnswerLabel(i);
	}

	@Override
	public String getStringValue(int i) {
		return getAnswerLabel(i);
	}

	@Override
	public String getSourceText(int i) {
		return getAnswerDisplayText(i);
	}

	@Override
	public boolean getSourceFlag(int i) {
		return isAnswerVisible(i);
	}

	@Override
	public boolean getTypedFlag(int i) {
		return isAnswerEditable(i);
	}

	@Override
	public boolean getTargetFlag(int i) {
		return isAnswerSelectable(i);
	}

	/**
	 * The target byte is the width code, and the typed byte below is the style code.
	 */
	@Override
	public byte getTargetByte(int i) {
		return getAnswerWidth(i);
	}

	@Override
	public byte getTypedByte(int i) {
		return getAnswerStyle(i);
	}

	@Override
	public Point2 getTypedPoint(int i) {
		return getAnswerOrigin(i);
	}

	/**
	 * The multi and link points, like getAnswerPoint above, all return the same bounds from
	 * getAnswerBoundsC.
	 */
	@Override
	public Point2 getMultiPoint(int i) {
		return getAnswerBoundsC(i);
	}

	@Override
	public Point2 getLinkPoint(int i) {
		return getAnswerBoundsC(i);
	}
}
