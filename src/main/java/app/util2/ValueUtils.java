package app.util2;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import app.classes.ClassBackedType;
import app.client.ClientProxy;
import app.core.Translator;
import app.dispatch.StartupDelegate;
import app.functions.UnaryFunction;
import app.imagecodec.DateParser;
import app.list.PreparedFlags;
import app.list.ValueStore;
import logging.Logger;
import app.checksum.Checksum;
import app.model4.Sortable;
import app.model4.ValueComparer;
import app.query.ColumnCondition;
import app.query.Condition;
import app.query.LogicalCondition;
import app.script.DigitReader;
import app.script.CacheEntry;
import app.types.TypeDescriptor;
import app.util3.StringUtils2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenlaro.client.android.app.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import survey.validation.AnswerValidator;

public class ValueUtils {

    /**
     * Any value that is not a Hashtable after unwrapping, null included, gets a new empty
     * Hashtable, so callers never receive null. Writes to that fresh table are not seen anywhere
     * else.
     */
    public static Hashtable toHashtable(Object o) {
        Object object = CacheEntry.unwrap(o);
        if (object instanceof Hashtable)
            return (Hashtable) object;
        else
            return new Hashtable();
    }

    public static byte[] toBytes(Object o) {
        Object object = CacheEntry.unwrap(o);

        // A byte array is returned as the same instance, not copied.
        if (object instanceof byte[]) {
            return (byte[]) object;
        }

        // Every other value, null included, is converted through toText first, so null, Hashtables
        // and unwrapped nulls all encode the empty text.
        return StringUtils2.getBytes(toText(object));
    }

    public static boolean toBoolean(Object o) {
        if (o == null)
            return false;
        // Unwrapping happens after the null check, so a null argument never reaches
        // CacheEntry.unwrap here.
        Object object = CacheEntry.unwrap(o);
        if (object instanceof Boolean)
            return (Boolean) object;
        else if (object instanceof Long)
            return ((Long) object) != 0;
        else {
            // Only the word "true", in any case and with surrounding blanks, counts as true. "
            // TRUE " gives true, but "1", "yes" and an Integer 1 give false, because an Integer
            // falls into this branch rather than the Long branch.
            String text = object.toString().trim().toLowerCase();
            return text.equals("true");
        }
    }

    /**
     * Null and anything that cannot be parsed give 0, never an exception. Types not listed below,
     * such as Integer, are converted through their toString, so Integer 3 gives 3.0.
     */
    public static double toDouble(Object o) {
        if (o == null)
            return 0;
        Object object = CacheEntry.unwrap(o);
        if (object instanceof Long)
            return (double) (Long) object;
        else if (object instanceof Double)
            return (double) (Double) object;
        else if (object instanceof Boolean)
            return (Boolean) object ? 1 : 0;
        else if (object instanceof byte[] && ((byte[]) object).length > 100)
            return 0;
        else {
            try {
                String txt = (object instanceof byte[] ? toText(object) : object.toString()).trim();
                // we don't accept something like "1,999.99" - decimal point has to be "."
                if (!StringUtils2.isBlank(txt) && txt.contains(",")) {
                    // Throwing here reaches the catch below, so a rejected comma gives the same 0
                    // as unparsable text.
                    throw new Exception();
                }
                return Double.parseDouble(txt);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Short, Byte, Integer and Long are widened exactly. A Double is truncated toward zero, so 2.9
     * gives 2 and -2.9 gives -2.
     */
    public static long toLong(Object o) {
        if (o == null)
            return 0;
        Object object = CacheEntry.unwrap(o);
        if (object instanceof Short)
            return (long) (Short) object;
        if (object instanceof Byte)
            return (long) (Byte) object;
        if (object instanceof Integer)
            return (long) (Integer) object;
        if (object instanceof Long)
            return (long) (Long) object;
        else if (object instanceof Double)
            return ((Double) object).longValue();
        else if (object instanceof Boolean)
            return (Boolean) object ? 1 : 0;
        else {
            try {
                return (long) toDouble(object instanceof byte[] ? object : object.toString().trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Unlike toLong, a null argument stays null here, so callers can tell a missing value from a
     * stored 0.
     */
    public static Long toLongObject(Object o) {
        if (o == null)
            return null;
        return new Long(toLong(o));
    }

    /**
     * Never returns null. A null argument, a wrapper that unwraps to null, a Hashtable, and bytes
     * that fail to decode all give the empty text.
     */
    public static String toText(Object object) {
        if (object == null)
            return "";
        Object o = CacheEntry.unwrap(object);
        if (o == null)
            return "";
        if (o instanceof Hashtable)
            return "";
        if (o instanceof byte[]) {
            String textValue = StringUtils2.decodeBytes((byte[]) o);
            if (textValue == null)
                return "";
            else
                return textValue;
        }
        if (o instanceof Double) {
            // The pattern "*0.0*" shows the whole integer part and between one and seven fraction
            // digits, taken from the value itself. So 3.0 keeps ".0" and 2.5 ends in ".5".
            String result = formatNumber("*0.0*", (Double) o, null);
            return result;
        }
        // Fall back, toString should not do any harm
        return o.toString();
    }

    public static String toNullableText(Object value) {
        if (value == null)
            return null;
        return toText(value);
    }

    /**
     * Returns null when there is no error, and also when the check is not required or txt is
     * blank. Otherwise it returns a translated message. A null helper throws even when no check
     * would run.
     */
    public static String validateNumericRange(Translator helper, String txt, int minimum, int maximum, boolean requiresNumericRange) {
        // Validation
        if (helper == null) {
            throw new IllegalArgumentException();
        }
        if (requiresNumericRange && !StringUtils2.isBlank(txt)) {
            // validate whether it is numeric and inside the range boundaries
            String message = null;
            try {
                // parseInt does not trim, so " 5" and "3.5" both produce the numeric error. The
                // bounds are inclusive: with a range of 1 to 10, "10" passes and "11" gets the
                // range message with %min% and %max% filled in.
                int enteredValue = Integer.parseInt(txt);
                if (enteredValue < minimum || enteredValue > maximum) {
                    message = helper.getText("validation-error-stepper-range").replace("%min%", Integer.toString(minimum)).replace("%max%", Integer.toString(maximum));
                }
            } catch (NumberFormatException e) {
                message = helper.getText("validation-error-numeric");
            }
            return message;
        }
        // no validation errors, no messages
        return null;
    }

    
	/**
	 * When a transform is given, its result is cast to CharSequence, so a transform that returns
	 * some other type throws ClassCastException. Without a transform, the element's own type picks
	 * how it is appended.
	 */
	public static final void appendValue(Appendable appendable, Object element, UnaryFunction transform) throws IOException {
		if (transform != null) {
			appendable.append((CharSequence) transform.invoke(element));
		} else {
			if(element == null ){
				// Casting null selects the append(CharSequence) overload, which under the
				// Appendable contract appends the four characters "null".
				appendable.append((CharSequence) element);
			} else {
				if(element instanceof CharSequence){
					appendable.append((CharSequence) element);
				} else {
					if(element instanceof Character){
						// A Character is appended as a single char rather than through
						// String.valueOf.
						appendable.append((char) element);
					} else {
					    String text = String.valueOf(element);
					    appendable.append(text);
					}
				}
			}
		}
	}

    /**
     * Formats <code>toFormat</code> according to <code>maskpattern</code>.
     * Every '_' in the mask is replaced by the next char of <code>toFormat</code>, every '#'
     * skips the next char of <code>toFormat</code>, all other mask chars are copied.
     * <code>\</code> copies the following mask char literally. Once all chars of
     * <code>toFormat</code> are used, remaining '_' are dropped and other mask chars are copied.
     * Chars of <code>toFormat</code> left over after the mask are appended.
     * Example: mask <code>(___) ___</code> formats <code>123456</code> as <code>(123) 456</code>.
     */
    public static String applyMaskPattern(String toFormat, String maskpattern) {
        // A null or empty mask or input skips all the work, and toFormat comes back as passed,
        // null included.
        StringBuffer output = new StringBuffer();
        if (!(maskpattern == null || "".equals(maskpattern) || toFormat == null || "".equals(toFormat))) {
            // detection of success
            boolean formatCompleted = false;
            boolean skipNext = false;

            // Input and mask are handled byte by byte in the default charset, and each byte is
            // cast back to a char.
            byte[] toFormatBytes = toFormat.getBytes();
            byte[] maskBytes = maskpattern.getBytes();

            int toFormatCounter = 0;

            for (int i = 0; i < maskBytes.length; i++) {
                char maskChar = (char) maskBytes[i];

                // skipNext handling
                if (!skipNext && maskChar == '\\') {
                    skipNext = true;
                } else

                // this char influences format?
                if (!formatCompleted && !skipNext && ('_' == maskChar || '#' == maskChar)) {

                    if ('#' == maskChar) {
                    	// source char is skipped
                    } else {
                        // toFormatCounter is always below the input length here, because
                        // formatCompleted turns true as soon as the counter reaches that length.
                        // For example, mask "##-__" with input "1234" skips 1 and 2, copies '-',
                        // then takes 3 and 4, giving "-34".
                        output.append((char) toFormatBytes[toFormatCounter]);
                    }

                    // iterate source counter
                    toFormatCounter++;
                    // all chars copied?
                    if (toFormatCounter == toFormatBytes.length) {
                        formatCompleted = true;
                    }

                } else { // no: char does not influence format
                    // char literal handling
                    if (!skipNext) {
                        // This branch also handles '_' slots left after the input runs out, and
                        // those are dropped. Mask "(___)" with input "12" gives "(12)".
                        if ('_' == maskChar) {
                            // nothing is appended to format
                        } else {
                            // char belongs to format
                            output.append(maskChar);
                        }
                    } else {
                        // simply append value
                        output.append(maskChar);
                    }
                    skipNext = false;
                }
            }
            // iterate over rest of source string
            for (; toFormatCounter < toFormatBytes.length; toFormatCounter++) {
                output.append((char) toFormatBytes[toFormatCounter]);
            }
            toFormat = output.toString();
        }
        return toFormat;
    }

    /**
     * Appends a description of the object to the string builder.
     * Appends "null" for a null object. Otherwise
     * "%className%{%identityHashCode in hex%" is appended.
     */
    public static void appendObjectDescription(Object obj, StringBuilder sb) {
        if (obj == null) {
        	sb.append("null");
        } else {        	
        	// Anonymous classes have an empty simple name. They fall back to the full name cut
        	// after the last dot, so "pkg.Outer$1" becomes "Outer$1".
        	String name = obj.getClass().getSimpleName();
        	
        	if(name.length() <= 0){
        		name = obj.getClass().getName();
            	
            	int lastdp = name.lastIndexOf('.');
            	
            	if(lastdp>0){
            		name = name.substring(lastdp+1);
            	}
        	}
        	        	
        	sb.append(name);
        	// Only the opening brace is appended here.
        	sb.append('{');        	
        	sb.append(Integer.toHexString(System.identityHashCode(obj)));
        }
    }  


    /**
     * variableType 65 uses DateParser.parseDate, 66 uses parseTime and 67 uses parseDateTime. Any
     * other type leaves the value null, and null is returned with no shift. A RuntimeException is
     * passed to errorHandler and gives null, so errorHandler has to be non-null whenever parsing
     * can fail.
     */
    public static Date parseDateByType(String dateString, byte variableType, StartupDelegate errorHandler) {
        try {
            Date value = null;
            switch (variableType) {
                case 65:
                    value = DateParser.parseDate(dateString, true);
                    break;
                case 66:
                    value = DateParser.parseTime(dateString, true);
                    break;
                case 67:
                    value = DateParser.parseDateTime(dateString, true);
                    break;
            }

            TimeZone currentTimeZone = TimeZone.getDefault();
            TimeZone utcTimeZone = DateParser.utc;
            // The parsed instant is moved back by the default zone's offset, computed from the
            // date's own fields so that daylight-saving rules for that day apply. In a zone two
            // hours ahead of UTC the offset is 7,200,000 ms, and the result is two hours earlier.
            if (value != null && currentTimeZone != null) {
                // 1) determine time components
                int fields[] = DateParser.toFields(value, currentTimeZone);
                // 2) determine offset in milliseconds
                int offsetMillis = currentTimeZone.getOffset(fields[Calendar.YEAR] >= 0 ? 1 : 0, fields[Calendar.YEAR], fields[Calendar.MONTH], fields[Calendar.DAY_OF_MONTH], fields[Calendar.DAY_OF_WEEK], DateParser.dayOfWeek(fields));
                // 3a) Shift to UTC Time Zone
                value = new Date(value.getTime() - offsetMillis);
            }
            return value;
        } catch (RuntimeException e) {
            errorHandler.reportException(e);
        }
        return null;
    }

    public static ViewGroup findQuestionView(View view) {
        // Finds the nearest ViewGroup, starting with the view itself, that carries a non-null tag
        // under R.id.tag_question_view.
        return findTaggedParent(view, R.id.tag_question_view);
    }

    /**
     * Returns the view itself or its nearest parent that is a ViewGroup carrying a tag with the given key.
     */
    public static ViewGroup findTaggedParent(View view, int tagKey) {
        if (view == null) {
            return null;
        }
        // A tagged view that is not a ViewGroup does not match, and the search goes on upward from
        // it.
        if (view.getTag(tagKey) != null && view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        ViewParent parent = view.getParent();
        // Each recursive call climbs one parent. The search ends with null at the first parent
        // that is not a View, such as the root's view parent.
        if (parent != null && parent instanceof View) {
            return findTaggedParent((View) parent, tagKey);
        }
        return null;
    }

    public static Condition parseSingleCondition(String conditionName, Hashtable spec) {
        // parseConditions, as written below, returns either zero conditions or one, or throws. So
        // this error is raised only for an empty spec, reported as finding 0.
        Condition[] conditions = parseConditions(spec);
        if (conditions.length != 1) {
            StringBuffer found = new StringBuffer();
            for (int i = 0; i < conditions.length; i++) {
                found.append(conditions[i].toString());
                found.append("; ");
            }
            throw new IllegalArgumentException("Expected single entry for condition " + conditionName + " but found " + conditions.length + " : " + found.toString());
        }
        return conditions[0];
    }

    public static Condition[] parseConditions(Hashtable spec) {
        // A spec with a "col" key always becomes a single column condition, and any other keys in
        // it are ignored. It also needs "op" and "val". For example, col "age", op "GE" and val
        // 18L give ColumnCondition("age", 3, "18").
        if (spec.containsKey("col")) {
            Condition[] result = new Condition[1];
            if (!spec.containsKey("col")) {
                throw new IllegalArgumentException("Wrong column condition specification. Missing 'col' node.");
            }
            if (!spec.containsKey("op")) {
                throw new IllegalArgumentException("No operation specified for column condition.");
            }
            if (!spec.containsKey("val")) {
                throw new IllegalArgumentException("No value specified for column condition.");
            }
            String column = (String) spec.get("col");
            String operationName = (String) spec.get("op");
            byte operation;
            // Operation names are matched without regard to case and mapped to the byte codes 0 to
            // 14 that ColumnCondition receives. The "_ic" variants get codes of their own.
            if (operationName.equalsIgnoreCase("eq")) {
                operation = 0;
            } else if (operationName.equalsIgnoreCase("neq")) {
                operation = 1;
            } else if (operationName.equalsIgnoreCase("gt")) {
                operation = 2;
            } else if (operationName.equalsIgnoreCase("ge")) {
                operation = 3;
            } else if (operationName.equalsIgnoreCase("lt")) {
                operation = 4;
            } else if (operationName.equalsIgnoreCase("le")) {
                operation = 5;
            } else if (operationName.equalsIgnoreCase("like")) {
                operation = 6;
            } else if (operationName.equalsIgnoreCase("startswith")) {
                operation = 7;
            } else if (operationName.equalsIgnoreCase("endswith")) {
                operation = 8;
            } else if (operationName.equalsIgnoreCase("isnull")) {
                operation = 9;
            } else if (operationName.equalsIgnoreCase("eq_ic")) {
                operation = 10;
            } else if (operationName.equalsIgnoreCase("like_ic")) {
                operation = 11;
            } else if (operationName.equalsIgnoreCase("startswith_ic")) {
                operation = 12;
            } else if (operationName.equalsIgnoreCase("endswith_ic")) {
                operation = 13;
            } else if (operationName.equalsIgnoreCase("in")) {
                operation = 14;
            } else {
                throw new IllegalArgumentException("Unkown operation '" + operationName + "'");
            }
            Object value = spec.get("val");
            ColumnCondition condition;
            // A String value is passed as it is, a Long is passed as its decimal text, and a
            // Hashtable is passed on as a structured value. Any other type throws.
            if (value != null && value instanceof String) {
                condition = new ColumnCondition(column, operation, (String) value);
            } else if (value != null && value instanceof Long) {
                condition = new ColumnCondition(column, operation, ((Long) value).toString());
            } else if (value != null && value instanceof Hashtable) {
                condition = new ColumnCondition(column, operation, (Hashtable) value);
            } else {
                throw new IllegalArgumentException("Passed value " + value + " is of unkown type.");
            }
            result[0] = condition;
            return result;
        }
        // Without "col", the spec has to be empty, which gives no conditions, or hold exactly one
        // logical key. Two keys, such as "and" and "or" together, throw.
        if (spec.size() <= 0) {
            return new Condition[0];
        }
        if (spec.size() > 1) {
            throw new IllegalArgumentException("There could be only one logical expression on this level of filter. Found " + spec.size());
        }
        LogicalCondition logical;
        if (spec.containsKey("not")) {
            // "not" maps to code 2, "and" to 0 and "or" to 1. The nested value is cast to
            // Hashtable, so a non-table value throws ClassCastException.
            logical = new LogicalCondition((byte) 2, (Hashtable) spec.get("not"));
        } else if (spec.containsKey("and")) {
            logical = new LogicalCondition((byte) 0, (Hashtable) spec.get("and"));
        } else if (spec.containsKey("or")) {
            logical = new LogicalCondition((byte) 1, (Hashtable) spec.get("or"));
        } else {
            throw new IllegalArgumentException("Unkown logical operation.");
        }
        return new Condition[]{logical};
    }

    /**
     * Returns the wrapper class for a primitive type, otherwise the type's class itself.
     */
    public static final Class toObjectType(TypeDescriptor type) {
        AnswerValidator.checkParameterNotNull(type, "<this>");
        // The cast requires a ClassBackedType. Any other TypeDescriptor implementation throws
        // ClassCastException.
        Class javaClass = ((ClassBackedType) type).getJavaClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        // Each of the nine primitive classes, void included, is matched by its name and replaced
        // with its wrapper class.
        switch (javaClass.getName()) {
            case "double":
                javaClass = Double.class;
                break;
            case "int":
                javaClass = Integer.class;
                break;
            case "byte":
                javaClass = Byte.class;
                break;
            case "char":
                javaClass = Character.class;
                break;
            case "long":
                javaClass = Long.class;
                break;
            case "void":
                javaClass = Void.class;
                break;
            case "boolean":
                javaClass = Boolean.class;
                break;
            case "float":
                javaClass = Float.class;
                break;
            case "short":
                javaClass = Short.class;
                break;
            default:
                break;
        }
        return javaClass;
    }

    /**
     * Reformats a time string given in the pattern to 12-hour form with an AM/PM marker
     * when the device does not use the 24-hour format.
     */
    public static String formatTimeWithMeridiem(Context ctx, String time, String pattern, Locale locale) {
        if (!isUsing24HourFormat(ctx)){
        	// The input is always parsed with the UK locale. Only the output uses the caller's
        	// locale.
        	SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.UK);
            String meridiem = "";
            try {
				Date date = sdf.parse(time);
				// The output pattern is the lowercased input pattern with " a" added. With
				// "HH:mm", this turns "14:30" into "02:30 PM" in an English locale.
				SimpleDateFormat sdfNew = new SimpleDateFormat(pattern.toLowerCase()+" a", locale);
				meridiem = sdfNew.format(date);
			} catch (ParseException e) {
				// Text that does not match the pattern is returned unchanged, just as on a 24-hour
				// device.
				return time;
			}
            return meridiem;
        } else {
            return time;
        }        
    }

    /**
     * autoType selects the formatting: 15 localizes the decimal separator, 25 formats date and
     * time, 26 formats a date, 27 formats a time, and anything else is shown raw. When both
     * valueStore and question are given, the value is read from the store by question.name and
     * formatted with question.displayFormat. Otherwise autoAnswer and autoWidget are used.
     */
    public static String formatDateLabel(ValueStore valueStore, PreparedFlags question, byte autoType, String autoAnswer, byte autoWidget) {
        try{
            // The translator is fetched inside the try, so a failure to get it is logged like any
            // other and gives back autoAnswer.
            Translator helper = ClientProxy.getInstance().helper;

            switch (autoType) {
                case 15:
                    if( valueStore != null && question != null ){
                        String rawValue = valueStore.decodeValue(question.name);
                        return AnswerValidator.localizeDecimalSeparator(rawValue);
                    } else {
                        return AnswerValidator.localizeDecimalSeparator(autoAnswer);
                    }
                case 25:
                    if( valueStore != null && question != null ){
                        String timePart = valueStore.formatTime(question.name);
                        return helper.formatDateTime(timePart, question.displayFormat);
                    } else {
                        return helper.formatDateTime(autoAnswer, autoWidget);
                    }
                case 26:
                    if( valueStore != null && question != null ){
                        String datePart = valueStore.formatDate(question.name);
                        return helper.formatDate(datePart, question.displayFormat);
                    } else {
                        return helper.formatDate(autoAnswer, autoWidget);
                    }
                case 27:
                    if( valueStore != null && question != null ){
                        String timePart = valueStore.formatDuration(question.name);
                        return helper.formatTime(timePart);
                    } else {
                        return helper.formatTime(autoAnswer);
                    }
                default:
                    if( valueStore != null && question != null ){
                        return valueStore.decodeValue(question.name);
                    }
                    return autoAnswer;
            }
        } catch (Exception e){
            // Any exception in any branch is logged, and the caller gets the unformatted
            // autoAnswer.
            Logger.error(e, new StringBuilder("Exception in getDateLabelValue method: "), ValueUtils.class.getName());
            return autoAnswer;
        }
    }

    public static boolean isGooglePlayAvailable(Context context) {
        try {
            // Returns true only for ConnectionResult.SUCCESS. Any other status gives false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            Log.e("GoogleMapsAndroidUtil", "Throwable: " + Log.getStackTraceString(t));
            return false;
        }
    }

    public static boolean isUsing24HourFormat(Context ctx) {
        // Follows the device's 12/24-hour setting as reported by DateFormat.is24HourFormat for
        // this context.
        if (DateFormat.is24HourFormat(ctx)) {
            return true;
        } else {
            return false;
        }
    }


    
	public static final List singletonList2(Object element) {
		// The list is immutable and holds exactly one element, which may be null.
		List list = Collections.singletonList(element);
		AnswerValidator.checkNotNullNamed(list, "singletonList(element)");
		return list;
	}

    /**
     * Formats a number according to a digit pattern such as "*0.0*".
     * <p>
     * The part before the decimal separator ('.' or ',') gives the minimum count of integer
     * digits; a leading '*' lets the whole integer part show, and '?' marks integer digits that
     * are shown as blanks when only zeros are left. The part after the separator gives the
     * fraction digits; '?' marks trailing zeros that are shown as blanks, and a trailing '*'
     * shows the value's own fraction digits, up to seven. When <code>separateInput</code> is
     * not null, it is inserted between groups of three digits.
     */
    public static String formatNumber(String style, double value, String separateInput) {
        // NaN and infinities give the empty text and never reach the digit logic.
        if (Double.isNaN(value)) {
            return "";
        }
        if (Double.isInfinite(value)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();

        // analyse how to format digits before point char
        String decPointStr = null, decFmt = null;


        char decPointChar = 0;
        // Only the first '.' or ',' splits the pattern, and the same char is written as the
        // separator in the output. With neither char, decPointChar stays 0, decFmt stays null and
        // no fraction is written.
        for (int i = 0; i < style.length(); i++) {
            char c = style.charAt(i);
            if (c == ',' || c == '.') {
                decPointChar = c;
                decFmt = style.substring(i + 1);
                decPointStr = style.substring(0, i);
                break;
            }
        }
        if (decPointStr != null || decFmt != null) {
            style = decPointStr;
        }

        boolean showNegValues = style == null ? true : style.startsWith("*");

        // A leading '*' is not counted as a digit, so "*0" asks for one integer digit. Each '?' in
        // the integer part is counted in decOptional.
        int decDigits = style == null ? 0 : style.length();
        if (showNegValues)
            decDigits--;
        int decOptional = style == null ? 0 : (style.length() - StringUtils2.replace(style, "?", "").length());

        int decDigitsDec = decFmt == null ? 0 : decFmt.length();
        int decOptionalDec = decFmt == null ? 0 : (decFmt.length() - StringUtils2.replace(decFmt, "?", "").length());

        // A trailing '*' in the fraction pattern lets up to seven fraction digits come from the
        // value itself.
        int padLeftAfter = decFmt != null && decFmt.endsWith("*") ? 7 : 0;

        if (padLeftAfter > 0) {
            String valstr = Double.toString(value);
            // decompose into decimcal and exponential parts
            int eIndex = valstr.toUpperCase().indexOf("E");
            int ePart = 0;
            // The exponent moves the count of fraction digits. For 1.0E-5 the mantissa "1.0" has
            // the fraction "0", and ePart becomes -4 after the trailing-zero rule below. The count
            // is then 1 - (-4) = 5.
            if (eIndex > -1) {
                String[] repr = new String[2];
                repr[0] = valstr.substring(0, eIndex);
                repr[1] = valstr.substring(eIndex + 1);
                valstr = repr[0];
                // parse exponential part
                try {
                    ePart = (int) Double.parseDouble(repr[1]);
                    if (ePart < 0) {
                        // a trailing zero in the mantissa does not count as a fraction digit
                        if (valstr.endsWith("0"))
                            ePart++;
                    }
                } catch (NumberFormatException err) {
                }
            }

            // find fraction digits
            String valFrac = "";

            for (int i = 0; i < valstr.length(); i++) {
                char c = valstr.charAt(i);
                if (c == ',' || c == '.') {
                    valFrac = valstr.substring(i + 1);
                    break;
                }
            }
            // max digits comes from 0..padLeft..inf
            decDigitsDec = Math.max(decDigitsDec - 1, Math.min(padLeftAfter, valFrac.length() - ePart));


        }
        // Rounding works at the widest precision whose scaled value a double still holds to the
        // unit (below 2^53). Digits beyond decDigitsDec are trimmed later.
        int maxDigitsDec = Math.max(decDigitsDec, padLeftAfter);
        // With seven digits requested, 1e10 scales to 1e17, which is over 2^53. So the loop lowers
        // the precision to five digits, where 1e15 fits, but never below decDigitsDec.
        while (maxDigitsDec > decDigitsDec && Math.abs(value) * Checksum.pow(10, maxDigitsDec) >= Checksum.pow(2, 53))
            maxDigitsDec--;

        // The rounding term is half a unit of the last kept digit plus a tiny nudge, with the same
        // sign as the value. Because the long cast below truncates toward zero, halves round away
        // from zero. With two digits, 2.345 becomes 235 and -2.345 becomes -235.
        double roundPrecision = 0;
        if (value > 0)
            roundPrecision = 0.5 * Checksum.pow(10, -maxDigitsDec) + 0.000000005;
        else
            roundPrecision = -(0.5 * Checksum.pow(10, -maxDigitsDec)) - 0.000000005;

        // round: 0.4999 -> 0 ; 0.5 -> 1
        long ValueRounded = (long) ((value + roundPrecision) * Checksum.pow(10, maxDigitsDec));

        // determine sign
        String preCharSign = null;
        if (ValueRounded / Checksum.pow(10, maxDigitsDec) < 0)
            preCharSign = "-";

        // ValueRounded holds the value scaled by 10^maxDigitsDec. Dividing it back out gives the
        // integer digits, and the remainder, used further down, gives the fraction digits.
        long integerPart = (long) (ValueRounded / Checksum.pow(10, maxDigitsDec));
        DigitReader dec = new DigitReader(integerPart);
        Vector digits = new Vector();
        int i = 0;

        // digits before point
        digitloop:
        for (i = 0; i < decDigits; i++) {
            String digit = dec.nextDigit();
            if (digit != null) {

                // The last decOptional slots filled, which are the leftmost, come from the '?'
                // marks. A "0" in one of them becomes a blank when the reader's remaining text
                // holds nothing but '0' chars.
                if (i >= decDigits - decOptional) {
                    if (digit.endsWith("0")) {
                        boolean nonZeroFound = false;
                        for (int j = ((String) dec.remaining).length() - 1; j >= 0; j--) {
                            if (((String) dec.remaining).charAt(j) != '0') {
                                nonZeroFound = true;
                                break;
                            }
                        }
                        if (!nonZeroFound) {
                            // skip zeros (if only zeros after)
                            digits.insertElementAt(" ", 0);
                            continue digitloop;
                        }
                    }

                }

                // add integer digit
                digits.insertElementAt(digit, 0);

            } else {
                // Once the reader has no digits left, a required slot gets "0". An optional slot
                // takes a pending minus sign once, so the sign sits right next to the digits
                // instead of in front of the blanks, and further optional slots get blanks.
                if (i >= decDigits - decOptional) { // optional
                    if (preCharSign != null) {
                        digits.insertElementAt(preCharSign, 0);
                        preCharSign = null;
                    } else {
                        digits.insertElementAt(" ", 0);
                    }
                } else {
                    digits.insertElementAt("0", 0); // required digit
                }
            }
        }

        // show rest if necessary (int part of number is longer than fmt)
        if (integerPart != 0 && showNegValues) {
            do {
                String digit = dec.nextDigit();
                if (digit != null) {
                    // add integer digit
                    digits.insertElementAt(digit, 0);
                } else {
                    break;
                }
            } while (true);
        }

        // A sign that found no optional slot goes in front of everything.
        if (preCharSign != null) {
            digits.insertElementAt(preCharSign, 0);
            preCharSign = null;
        }

        for (i = 0; i < digits.size(); i++)
            sb.append(digits.elementAt(i));

        if (decDigitsDec > 0) {
            // point after fixed number of digits
            sb.append(Character.toChars(decPointChar)); // decimal point, style
            // than decimal digits
            String decfloatstr = StringUtils2.padLeft(maxDigitsDec, Long.toString(Math.abs((long) (ValueRounded % Checksum.pow(10, maxDigitsDec)))));


            // add missing zeros (scale fix)
            while (decfloatstr.length() < maxDigitsDec) {
                decfloatstr = decfloatstr + "0";
            }

            // drop trailing zeros beyond the requested fraction digits
            while (padLeftAfter > 0 && decfloatstr.length() > decDigitsDec && decfloatstr.endsWith("0")) {
                decfloatstr = decfloatstr.substring(0, decfloatstr.length() - 1);
            }
            int i2 = 0;
            // Up to decOptionalDec trailing zeros, one per '?', are removed and then added back as
            // spaces, so the width stays the same. With "0?", the fraction "50" becomes "5 ".
            for (i = 0; i < decOptionalDec; i++) {
                if (decfloatstr.endsWith("0")) {
                    i2++;
                    decfloatstr = decfloatstr.substring(0, decfloatstr.length() - 1);
                }
            }

            // replace dropped optional zeros by spaces
            for (i = 0; i < i2; i++) {
                decfloatstr = decfloatstr + " ";
            }
            sb.append(decfloatstr);
        }

        // Grouping takes off a leading '-' and splits at the separator char. It groups the integer
        // part from the right, so its first group holds length % 3 digits, or 3 when that is 0.
        // With "," as the separator, "1234567" becomes "1,234,567" and "123456" becomes "123,456".
        if (separateInput != null) {

            String output = sb.toString();
            boolean negativeValue = output.startsWith("-");
            if (negativeValue) output = output.substring(1);
            String decs = "";

            // split string of decimals and floating point if required
            int p = output.indexOf(decPointChar);
            if (p != -1) {
                decs = output.substring(p + 1);
                output = output.substring(0, p);
            }

            // split string into digitsBeforePoint groups fitting separation requirements
            int nGrp = output.length() / 3;

            // special case: if output.length % 3 is 0, the first part already holds a full group

            if (output.length() % 3 == 0) {
                nGrp--;
            }
            int firstPart = output.length() % 3;
            if (firstPart == 0) {
                firstPart = 3;
            }
            firstPart = Math.min(firstPart, output.length());

            StringBuffer formattedOutput = new StringBuffer();
            formattedOutput.append(output.substring(0, firstPart));
            output = output.substring(firstPart);

            for (p = 0; p < nGrp; p++) {
                formattedOutput.append(separateInput);
                formattedOutput.append(output.substring(0, 3));
                output = output.substring(3);
            }

            // check for empty decimal part (string length 0) and avoid
            // "adding" the decChar there
            if (!StringUtils2.isBlank(decs)) {
                formattedOutput.append(decPointChar);
            }

            // group the fraction digits the same way
            nGrp = decs.length() / 3;
            // special case: if decs.length % 3 is 0, the last part holds a full group
            if (decs.length() % 3 == 0) {
                nGrp--;
            }
            for (p = 0; p < nGrp; p++) {
                formattedOutput.append(decs.substring(0, 3));

                formattedOutput.append(separateInput);
                decs = decs.substring(3);
            }
            formattedOutput.append(decs);

            output = formattedOutput.toString();
            if (negativeValue)
                output = "-" + output;

            return output;

        } else {
            return sb.toString();
        }
    }

	
	
    public static InputConnection applyEditorHint(InputConnection ic, EditorInfo ei, View hostView) {
    	
    	
        // The hint is filled in only when there is a connection and the editor info has no hint
        // yet. ei has to be non-null whenever ic is.
        if (ic != null && ei.hintText == null) {
            // take the hint from the nearest parent that provides one
        	ViewParent parent = hostView.getParent();
            // The walk stops at the first parent that is not a View, and null counts as one, or at
            // the first WithHint parent. Its hint is copied even if it is null.
            while (parent instanceof View) {
                if (parent instanceof WithHint) {
                    ei.hintText = ((WithHint)parent).getHint();
                    break;
                }
                parent = parent.getParent();
            }
        }
        // The connection itself is always returned unchanged. Only ei is changed.
        return ic;
    }

    /**
     * A result with zero or one element is an immutable list. Any longer list is returned as the
     * same instance, so callers should not count on being able to modify the result.
     */
    public static final List normalizeList(List list) {
        List result;
        switch(list.size()) {
            case 0:
                result = Collections.emptyList();
                break;
            case 1:
                result = singletonList2(list.get(0));
                break;
            default:
                result = list;
        }

        return result;
    }
    
    
    /**
     * Returns true for every method except GET and HEAD, which are checked with
     * AnswerValidator.isEqualOrSame.
     */
    public static final boolean requiresBody(String method) {
        AnswerValidator.checkArgumentNotNull(method, "method");
        return !AnswerValidator.isEqualOrSame(method, "GET") && !AnswerValidator.isEqualOrSame(method, "HEAD");
    }



	/**
	 * Quicksort of the inclusive range from start to end, using Sortable.compareTo and the middle
	 * element as pivot. The whole vector is sorted with start 0 and end size()-1. The sort is not
	 * stable, and every element must implement Sortable.
	 */
	public static void sortVector(Vector vector, int start, int end) {
		if(start >= end)
			return;
		Sortable p = (Sortable) vector.elementAt(start + (end - start) / 2);
		int l = start;
		int r = end;
		// Both scans stop at or before the pivot's value, which keeps the indexes inside the
		// range. When the loop ends, r < l, and the two recursive calls cover start to r and l to
		// end.
		while (l <= r) {
			while (((Sortable) vector.elementAt(l)).compareTo(p) < 0)
				l++;
			while (((Sortable) vector.elementAt(r)).compareTo(p) > 0)
				r--;
			if (l <= r) {
				Sortable temp = (Sortable) vector.elementAt(l);
				vector.setElementAt(vector.elementAt(r), l);
				vector.setElementAt(temp, r);
				l++;
				r--;
			}
		}
		if (start < r)
			sortVector(vector, start, r);
		if (l < end)
			sortVector(vector, l, end);
    }
    
    /**
     * Same partitioning as sortVector, but ordered by comp. Elements still have to be Sortable,
     * because the pivot and the swapped element are cast to it.
     */
    public static void sortVectorWith(Vector vector, int start, int end, ValueComparer comp) {
		if(start >= end)
			return;
		Sortable p = (Sortable) vector.elementAt(start + (end - start) / 2);
		int l = start;
		int r = end;
		while (l <= r) {
			while(comp.compare(vector.elementAt(l), p) < 0)
				l++;
			while (comp.compare(vector.elementAt(r), p) > 0)
				r--;
			if (l <= r) {
				Sortable temp = (Sortable) vector.elementAt(l);
				vector.setElementAt(vector.elementAt(r), l);
				vector.setElementAt(temp, r);
				l++;
				r--;
			}
		}
		if (start < r)
			sortVectorWith(vector, start, r, comp);
		if (l < end)
			sortVectorWith(vector, l, end, comp);
    }

    /*
     * Performs in-memory QuickSort of an array: sort(A, 0, A.length-1);
     */
	public static void sortArray(Sortable[] A, int start, int end, ValueComparer comp) {
		if(start >= end)
			return;

		int l = start;
		int r = end;
		Sortable p = A[start + (end - start) / 2];
		while (l <= r) {
			// A null comp falls back to the elements' own compareTo. A non-null comp is used for
			// both scans.
			if (comp != null) {
				while (comp.compare(A[l], p) < 0)
					l++;
				while (comp.compare(A[r], p) > 0)
					r--;
			} else {
				while (A[l].compareTo(p) < 0)
					l++;
				while (A[r].compareTo(p) > 0)
					r--;
			}
			if (l <= r) {
				Sortable tmp = A[l];
				A[l] = A[r];
				A[r] = tmp;
				l++;
				r--;
			}
		}
		if (start < r)
			sortArray(A, start, r, comp);
		if (l < end)
			sortArray(A, l, end, comp);
	}


	/*
     * Performs in-memory QuickSort of an array: sort(A, 0, A.length-1);
     */
	public static void sortObjectArray(Object[] A, int start, int end, ValueComparer comp) {
		// Same quicksort for plain Object arrays. comp must not be null here, because there is no
		// natural-order fallback.
		if(start >= end)
			return;

		int l = start;
		int r = end;
		Object p = A[start + (end - start) / 2];
		while (l <= r) {
			while (comp.compare(A[l], p) < 0)
				l++;
			while (comp.compare(A[r], p) > 0)
				r--;
			if (l <= r) {
				Object tmp = A[l];
				A[l] = A[r];
				A[r] = tmp;
				l++;
				r--;
			}
		}
		if (start < r)
			sortObjectArray(A, start, r, comp);
		if (l < end)
			sortObjectArray(A, l, end, comp);
	}

    
    public static final Set singletonSet(Object element) {
        // The set is immutable and holds exactly one element, which may be null.
        Set set = Collections.singleton(element);
        AnswerValidator.checkNotNullNamed(set, "singleton(element)");
        return set;
    }

	public static void sortAll(Sortable[] A) {
		// For an empty array, end is -1, so sortArray returns at once.
		sortArray(A, 0, A.length - 1, null);
	}
    
    public static final void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
    
	/**
	 * Negative sizes are returned unchanged, and sizes below 3 get one added, so 2 gives 3. Larger
	 * sizes get size / 0.75 + 1, truncated, so 12 gives 17 and 12 entries stay within a 0.75 load
	 * factor. From 2^30 up, the result is Integer.MAX_VALUE.
	 */
	public static final int hashCapacity(int expectedSize) {
		if (expectedSize < 0) {
			return expectedSize;
		} else {
			if (expectedSize < 3) {
				return expectedSize + 1;
			} else {
				return expectedSize < 1073741824 ? (int) ((float) expectedSize / 0.75F + (float) 1) : Integer.MAX_VALUE;
			}
		}
	}

    // ---- The names under which the program calls the helpers above ----

    public static String toStringValue(Object o) { return toText(o); }

    public static Long toLongValue(Object o) { return toLongObject(o); }

    /**
     * Has the same contract as parseConditions: an array of zero or one condition, or an
     * IllegalArgumentException.
     */
    public static Condition[] parseFilterConditions(Hashtable spec) { return parseConditions(spec); }

    public static ViewGroup findAncestorWithTag(View view, int tagKey) { return findTaggedParent(view, tagKey); }

    /**
     * Pass null for comp to sort by the elements' own compareTo.
     */
    public static void sort(Sortable[] a, int start, int end, ValueComparer comp) { sortArray(a, start, end, comp); }

    /** The value when there is one, else the fallback. */
    public static int resolveOrientation(Integer value, boolean useValue, int fallback) {
        // A null value falls back even when useValue is true, and useValue false ignores any value
        // given.
        return useValue && value != null ? value.intValue() : fallback;
    }
}
