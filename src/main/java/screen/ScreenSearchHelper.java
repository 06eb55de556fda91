/*
 * Filters an array of PreparedAnswer elements against a search string, reads values out of the
 * ¤-separated answer text, validates typed input and derives layout insets and sizes from
 * AppSettings. searchElementIndices drives the search: for each element it translates answer and
 * hint text through the textCache, lower-cases both unless the search is case sensitive, and asks
 * matchesTextCondition whether they match, with spacer elements handled per spacer mode. Most
 * value readers go through getFieldSegment, which picks one ¤-delimited segment of the answer
 * text; getIntAttribute, isYesFlag, isNotNoFlag, parseLevels and the bound helpers build on it.
 * The class holds no fields, so results depend only on the arguments and, for the calendar
 * helpers, the default locale and time zone.
 */
package screen;

import android.graphics.Bitmap;

import app.core.AppContext;
import app.core.ImageConverter;

import org.apache.commons.validator.routines.EmailValidator;

import app.bitmap.BitmapUtils2;

import app.imagecodec.ColorUtils;
import app.imagecodec.ImageSize;

import app.image.ImageFilter;

import app.manager.AppSettings;
import app.manager.ServiceManager;

import navigation.PreparedAnswer;

import options.OptionItem;

import app.style.EdgeInsets;

import app.util3.StringUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static helpers for the screen search, answer layout values and input validation. */
public class ScreenSearchHelper {

/**
 * Visible elements get their text through getDisplayText, which picks a segment or the whole
 * answer text by type; invisible ones fall back to the translated labelText. A null element gives
 * null.
 */
public static String resolveElementText(PreparedAnswer e, Hashtable textCache) {
	if (e == null) {
		return null;
	}
	return isTextElement(e) ? getDisplayText(e, textCache) : StringUtils2.translate(textCache, e.labelText);
}

/**
 * Scans forward from startIndex while the following elements share its levelA, returning true at
 * the first one whose trimmed, translated answer or hint text satisfies the condition; it stops
 * with false at the first element on another level or at the array end. searchForCI must already
 * be trimmed and, for a case-insensitive search, lower-cased, since only the element texts are
 * lowered here. Example: levels 2,2,2,1 searched from index 0 check indices 1 and 2 only.
 */
public static boolean matchesFollowing(PreparedAnswer[] elements, int startIndex, Hashtable textCache, String searchForCI, boolean caseSensitiveSearch, byte extraSearchTextMode, boolean searchInHint) {
	byte baseLevel = elements[startIndex].levelA;
	for (int next = startIndex + 1;  (next < elements.length);  ++next) {
		if (baseLevel == elements[next].levelA) {
			String textCI = StringUtils2.translate(textCache, elements[next].answerText.trim());
			String hintTextCI = StringUtils2.translate(textCache, elements[next].getHintText().trim());
			if (!caseSensitiveSearch) {
				textCI = textCI.toLowerCase();
				hintTextCI = hintTextCI.toLowerCase();
			}
			if (matchesTextCondition(searchForCI, textCI, hintTextCI, extraSearchTextMode, searchInHint)) {
				return true;
			}
		} else if (baseLevel != elements[next].levelA) {
			return false;
		}
	}
	return false;
}

/**
 * Reads segment 5 and accepts only Y or N in either case; an empty, missing or other value counts
 * as false, so only y or Y returns true.
 */
public static boolean isYesFlag(PreparedAnswer pa, Hashtable textCache) {
	final String internalValue = getFieldSegment(5, pa, textCache);
	if (StringUtils2.isEmpty(internalValue) || (!internalValue.toUpperCase().equals("Y") && !internalValue.toUpperCase().equals("N"))) {
		return false;
	}
	return internalValue.toUpperCase().equals("Y");
}

/**
 * Segment 4 defaults to true: an empty or missing value, or any value other than n or N, returns
 * true, so only an explicit N turns it off.
 */
public static boolean isNotNoFlag(PreparedAnswer pa, Hashtable textCache) {
	final String internalValue = getFieldSegment(4, pa, textCache);
	return StringUtils2.isEmpty(internalValue) || (!internalValue.toUpperCase().equals("N"));
}

/**
 * True only for value code 29 with a non-empty option list where every option value parses as a
 * long; for example "1" and "20" pass, while "1.5" or "" makes the result false.
 */
public static boolean allNumeric(PreparedAnswer pa, OptionItem[] cache) {
	if (pa == null  ||  pa.valueCode != 29  ||  cache.length == 0) {
		return false;
	}
	for (int i = 0; (i < cache.length);  ++i) {
		final String cachedText = cache[i].value;
		try {
			Long.parseLong(cachedText);
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}
	return true;
}

/**
 * A null element, a cleared isOptional or a cleared isSimple all give false before the option
 * count is looked at.
 */
public static boolean isRequiredInput(PreparedAnswer pa) {
	if (pa == null) {
		return false;
	}
	if (!pa.isOptional  ||  !pa.isSimple) {
		return false;
	}
	// these value codes additionally need at least one option
	return (pa.valueCode != 6  &&  pa.valueCode != 29  &&  pa.valueCode != 38)  ||  pa.answerItems.length > 0;
}

/**
 * Scales a Bitmap to fit maxSize through BitmapUtils2.scale. Any other object, a null image, or
 * any exception while fetching the converter from the context or while scaling yields null,
 * because the catch block leaves scaled unset.
 */
public static Object scaleBitmap(ServiceManager mageServiceManager, Object image, ImageSize maxSize) {
	Bitmap scaled = null;
	try {
		final ImageFilter imgs = ((AppContext) mageServiceManager.spiFactory).imageConverter;
		final int width = maxSize.width;
		final int height = maxSize.height;
		Objects.requireNonNull((ImageConverter) imgs);
		if (image != null  &&  image instanceof Bitmap) {
			scaled = BitmapUtils2.scale((Bitmap) image, width, height);
		}
	}
	catch (Exception ex) {
	}
	return scaled;
}

/**
 * Returns the indices, as Integer objects, of the elements that pass the search. A null or empty
 * search string keeps every element in array order. Spacer mode 3 judges spacers (value code 9) by
 * their own text and lets the following plain elements inherit that verdict, while disabled
 * value-code-33 group heads pull in their whole group on a match. All other modes test each
 * element directly and then apply the spacer rules of the chosen mode.
 */
public static Integer[] searchElementIndices(PreparedAnswer[] elements, Hashtable textCache, String searchForCI, boolean caseSensitiveSearch, byte extraSearchTextMode, byte spacerModeValue, byte searchMode) {
	
	boolean allElementsAreValid = false;
	// A null search string is turned into an empty one so that the later trim and lower-casing
	// cannot fail; both null and empty select every element.
	if (searchForCI == null) {
		allElementsAreValid = true;
		searchForCI = "";
		// continue nonetheless
	}
	else if (StringUtils2.isEmpty(searchForCI)) {
		allElementsAreValid = true;
		// continue nonetheless
	}
	
	final int spacerMode = spacerModeValue;
	// Search modes 5, 9, 16, 17, 36, 37, 45, 46 and 50 to 52 also match against the hint text;
	// every other mode matches the answer text alone.
	final boolean searchInHint;
	switch (searchMode) {  // some searches should always be extended to include the hint text
		case 5:
		case 9:
		case 16:
		case 17:
		case 36:
		case 37:
		case 45:
		case 46:
		{
			searchInHint = true;
			break;
		}
		default: {
			searchInHint = false;  // by default, only the answertext is searched
			break;
		}
		case 50:
		case 51:
		case 52: {
			searchInHint = true;
			break;
		}
	}
	
	// Collects the accepted indices in the order they are found; they are copied into an array at
	// the end.
	Vector indices = new Vector();
	
	// The search string is normalized once, in the same way as every element text below, so that
	// matchesTextCondition compares strings of matching case.
	searchForCI = searchForCI.trim();
	if (!caseSensitiveSearch) {
		searchForCI = searchForCI.toLowerCase();
	}
	
	if (allElementsAreValid  ||  spacerMode == 3) {
		if (allElementsAreValid) {
			for (int i = 0;  (i < elements.length);  ++i) {
				indices.addElement(new Integer(i));
			}
		}
		else {
			// spacer mode 3: elements of a matching group are included together
			boolean lastSpacerValid = false;
			// lastSpacerValid carries the verdict of the latest value-code-9 element to each
			// following element that is neither a spacer nor a group head, and it is false before
			// the first spacer. Example: spacer A matches and items x and y follow, so x and y are
			// included even when their own text does not match.
			for (int i = 0;  (i < elements.length);  ++i) {
				String textCI = StringUtils2.translate(textCache, elements[i].answerText.trim());
				String hintTextCI = StringUtils2.translate(textCache, elements[i].getHintText().trim());
				if (!caseSensitiveSearch) {
					textCI = textCI.toLowerCase();
					hintTextCI = hintTextCI.toLowerCase();
				}
				final byte valueCode = elements[i].valueCode;
				boolean elementIsValid;
				// A spacer is judged on its own text and sets the verdict for the elements after
				// it.
				if (valueCode == 9) {
					elementIsValid = matchesTextCondition(searchForCI, textCI, hintTextCI, extraSearchTextMode, searchInHint);
					lastSpacerValid = elementIsValid;
				}
				else if (valueCode == 33  &&  elements[i].levelCode != -1  &&  !elements[i].isEnabled) {
					elementIsValid = matchesTextCondition(searchForCI, textCI, hintTextCI, extraSearchTextMode, searchInHint);
					if (elementIsValid) {
						final byte groupId = elements[i].levelCode;
						for (int member = 0;  (member < elements.length);  ++member) {
							Integer memberIndex = new Integer(member);
							if (elements[member].levelCode == groupId  &&  elements[i].isEnabled) {
								if (matchesFollowing(elements, i, textCache, searchForCI, caseSensitiveSearch, extraSearchTextMode, searchInHint)) {
									indices.add(new Integer(i));
									final byte baseLevel = elements[i].levelA;
									int next = i + 1;
									for (;  (i < elements.length);  ++i) {
										if (baseLevel == elements[next].levelA) {
											String followingTextCI = StringUtils2.translate(textCache, elements[i].answerText.trim());
											String followingHintTextCI = StringUtils2.translate(textCache, elements[i].getHintText().trim());
											if (!caseSensitiveSearch) {
												followingTextCI = followingTextCI.toLowerCase();
												followingHintTextCI = followingHintTextCI.toLowerCase();
											}
											if (matchesTextCondition(searchForCI, followingTextCI, followingHintTextCI, extraSearchTextMode, searchInHint)) {
												indices.add(new Integer(next));
											}
										}
									}
								}
							}
							else if (elements[member].levelCode == groupId  &&  !indices.contains(memberIndex)) {
								indices.addElement(memberIndex);
							}
						}
					}
				}
				else {
					// A plain element takes the verdict of the last spacer seen; a non-matching
					// group head keeps its own false without changing that verdict.
					elementIsValid = lastSpacerValid;
				}
				Integer elementIndex = new Integer(i);
				// The contains check is needed because group expansion may already have added this
				// index.
				if (elementIsValid  &&  !indices.contains(elementIndex)) {
					indices.addElement(elementIndex);
				}
			}
		}
	} else {
		boolean elementIsValid;
		// For spacer mode 2, lastFoundSpacer remembers the index of the latest spacer so that it
		// can be emitted just before the first matching element after it; Integer.MIN_VALUE means
		// no spacer has been seen yet.
		int lastFoundSpacer = Integer.MIN_VALUE;
		for (int i = 0;  (i < elements.length);  ++i) {
			String textCI = StringUtils2.translate(textCache, elements[i].answerText.trim());
			// In this branch the hint text is cut to 255 characters (252 plus an ellipsis) before
			// matching, so only its first 252 characters can match when it is longer.
			String hintTextCI = truncate(StringUtils2.translate(textCache, elements[i].getHintText().trim()), 255);
			if (!caseSensitiveSearch) {
				textCI = textCI.toLowerCase();
				hintTextCI = hintTextCI.toLowerCase();
			}
			final byte valueCode = elements[i].valueCode;
			// Every element is first judged on its own text; spacers and enabled value-code-33
			// elements then have that verdict replaced below.
			elementIsValid = matchesTextCondition(searchForCI, textCI, hintTextCI, extraSearchTextMode, searchInHint);
			
			// Operator precedence reads this as value code 9, or value code 33 and disabled. Modes
			// -1 and 1 always keep spacers, mode 0 uses allElementsAreValid, which is false in
			// this branch, so spacers are dropped, mode 2 hides the spacer but records its index,
			// mode 3 leaves the verdict as it is, and any other mode throws.
			if (valueCode == 9  ||  valueCode == 33  &&  !elements[i].isEnabled/* a spacer */) {
				switch (spacerMode) {
					case -1:
					case 1: {
						elementIsValid = true;
						break;
					}
					case 0: {
						elementIsValid = allElementsAreValid;
						break;
					}
					case 2: {
						elementIsValid = false;
						lastFoundSpacer = i;
						break;
					}
					case 3: {
						break;
					}
					default: {  // should never happen
						throw new RuntimeException("Synevel Screen Search Helper: unknown or invalid spacer mode: " + spacerMode);
					}
				}
			}
			
			// Enabled value-code-33 elements are judged only by whether a following element on the
			// same levelA matches, not by their own text.
			if ((elements[i].valueCode == 33)  &&  (elements[i].isEnabled)) {
				elementIsValid = matchesFollowing(elements, i, textCache, searchForCI, caseSensitiveSearch, extraSearchTextMode, searchInHint);
			}
			// In search modes 2 and 14 any element that has text is kept even without a match.
			if (!elementIsValid) {
				if (elements[i].hasText()  &&  (searchMode == 2  ||  searchMode == 14)) {
					elementIsValid = true;
				}
			}

			// In spacer mode 2 the recorded spacer is added once, ahead of the first matching
			// element after it; later matches under the same spacer find it already present.
			// Example: a spacer at 4 and matches at 6 and 7 give 4, 6, 7.
			if (elementIsValid) {
				if (spacerMode == 2  &&  lastFoundSpacer != Integer.MIN_VALUE) {
					Integer lastValidSpacerIndex = new Integer(lastFoundSpacer);
					if (!indices.contains(lastValidSpacerIndex)) {
						indices.addElement(lastValidSpacerIndex);
					}
				}
				indices.addElement((Object)new Integer(i));
			}
			
		}
	}
	// Vector.copyInto fills the array in collection order, so the result keeps the order in which
	// indices were found.
	Integer[] finalEntryIndices = new Integer[indices.size()];
	indices.copyInto(finalEntryIndices);
	return finalEntryIndices;
}

/**
 * Mode 1 tests a prefix, 2 a suffix, 3 delegates to StringUtils2.containsText, and 0 or -1 test a
 * plain substring; the hint text counts only when searchInHint is set. Any other mode throws a
 * RuntimeException. In modes 1, 2, 0 and -1 an empty searchForCI always matches, since every
 * string starts with, ends with and contains the empty string.
 */
public static boolean matchesTextCondition(String searchForCI, String textCI, String hintTextCI, byte extraSearchTextMode, boolean searchInHint) {
	switch (extraSearchTextMode) {
		case 1: {
			if  (!textCI.startsWith(searchForCI)  &&  (!searchInHint  ||  !hintTextCI.startsWith(searchForCI)))  {
				return false;
			}
			break;
		}
		case 2: {
			if (!textCI.endsWith(searchForCI)  &&  (!searchInHint  ||  !hintTextCI.endsWith(searchForCI))) {
				return false;
			}
			break;
		}
		case 3: {
			if (!StringUtils2.containsText(textCI, searchForCI)  &&  (!searchInHint  ||  !StringUtils2.containsText(hintTextCI, searchForCI))) {
				return false;
			}
			break;
		}
		case -1:
		case 0: {
			if ((textCI.indexOf(searchForCI) == -1)  &&  (!searchInHint  ||  (hintTextCI.indexOf(searchForCI) == -1))) {
				return false;
			}
			break;
		}
		default: {  // this should not happen at all
			throw new RuntimeException("Synevel Screen Search Helper: unknown or invalid text condition type: " + extraSearchTextMode);
		}
	}
	return true;
}

/**
 * Only the isVisible flag decides; a null element is not a text element.
 */
public static boolean isTextElement(PreparedAnswer pa) {
	if (pa == null) {
		return false;
	}
	return pa.isVisible;
}

/**
 * With mustCheck false every value passes. For each checked value code below an empty value
 * passes, and unknown value codes always pass.
 */
public static boolean validateInput(String value, byte valueCode, boolean mustCheck, String[] allowedValues) {
	if (!mustCheck) {
		return true;
	}
	switch (valueCode) {
		// Codes 2 and 35 need a whole number that fits in a long; for example "-5" passes, while
		// "5.0" or a lone "-" fails.
		case 2:
		case 35: {
			if (!StringUtils2.isEmpty(value)) {
				if (value.equals("-")) {
					return false;
				}
				try {
					Long.parseLong(value);
				}
				catch (Exception ex) {
					return false;
				}
			}
			return true;
		}
		// Code 5 accepts a decimal number: "3,5" is read as 3.5, while "1,000.5" becomes "1.000.5"
		// and fails.
		case 5: {
			if (!StringUtils2.isEmpty(value)) {
				if (value.equals("-")) {
					return false;
				}
				try {
					Double.parseDouble(value.replace(",", "."));  // a comma is accepted as decimal separator
				}
				catch (Exception ex) {
					return false;
				}
			}
			return true;
		}
		// Code 29 checks against allowedValues: a null list rejects any non-empty value, an empty
		// list accepts anything, and otherwise the value must equal one entry exactly, case
		// included.
		case 29: {
			if (!StringUtils2.isEmpty(value)) {
				if (allowedValues == null) {
					return false;
				}
				if (allowedValues.length != 0) {
					return Arrays.asList(allowedValues).contains(value);
				}
			}
			return true;
		}
		// Code 3 must pass all four patterns: the overall character layout, no two of the listed
		// punctuation characters in a row, non-empty parentheses that are never nested, and not
		// both a hyphen and a dot.
		case 3: {
			if (!StringUtils2.isEmpty(value)) {
				return value.matches("^([+]?|[*]{0,})[0-9]{0,4}[ ]?(\\([0-9]{1,6}\\))?[PpWw#Nn,;0-9 ()/-]{4,}[#]?[.0-9 ()/-]{0,}$")
						&&  value.matches("^[*]{0,}(?!.*[+*-.#:/;,]{2}).+")
						&&  value.matches("^([^\\(\\)]{0,}(\\([^\\(\\)]+\\)){0,})+$")
						&&  !value.matches("^(.*?[-].*?[.].*?)$|^(.*?[.].*?[-].*?)$");
			}
			return true;
		}
		// Code 4 requires one of the listed schemes followed by "://" and then only characters
		// from the allowed set. The value is lower-cased before matching, so letter case never
		// matters, and the pattern is compiled anew on each call.
		case 4: {
			if (StringUtils2.isEmpty(value)) {
				return true;
			}
			Pattern urlRegexPattern = Pattern.compile("^(?i)(https?|ftp|telnet|file|btspp|socket|datagram|gps|comm|nokiacomm|exec|lib|crash|webapp)(://)[0-9a-zA-Z_!~\\*'\\.\\/:\\%\\@\\?\\=\\&\\+\\-$;|\\[\\]]*$");
			Matcher urlRegexMatcher = urlRegexPattern.matcher(value.toLowerCase());
			return urlRegexMatcher.matches();
		}
		case 1: {  // e-mail address: user part and either an IP address or a domain
			if (StringUtils2.isEmpty(value)) {
				return true;
			}
			// The address is checked by Commons Validator: a user part of at most 64 characters
			// and either a bracketed IP address or a valid domain; a trailing dot is rejected.
			return EmailValidator.getInstance().isValid(value);
		}
		default: {
			return true;
		}
	}
}

/**
 * Null or empty strings, strings within the limit and negative limits come back unchanged. A limit
 * of 0 gives "", 1 to 3 give a plain cut, and larger limits keep the limit minus 3 characters plus
 * "...", so "abcdefgh" with 6 gives "abc...". A shortened result is exactly desiredLength long.
 */
public static String truncate(String contents, int desiredLength) {
	if (StringUtils2.isEmpty(contents)  ||  contents.length() <= desiredLength) {
		return contents;
	}
	if (desiredLength < 0) {
		// can not do anything with this
		return contents;
	}
	switch (desiredLength) {
		case 0: {
			contents = "";  // 0 ==> no string!
			break;
		}
		case 1:
		case 2:
		case 3: {
			// 1,2,3 ==> only return the substring (all other options would cause errors)
			contents = contents.substring(0, desiredLength);
			break;
		}
		default: {
			contents = contents.substring(0, desiredLength - 3).concat("...");  // -3 to have space for the elipsis
			break;
		}
	}
	return contents;
}

/**
 * Looks up the options cached under the element's key. A null element, a null cache or a missing
 * entry all yield an empty array, never null, and a hit returns the cached array itself.
 */
public static OptionItem[] getChoices(PreparedAnswer pa, Hashtable optionsCache) {
	if (pa == null  ||  optionsCache == null) {
		return new OptionItem[0];
	}
	final OptionItem[] cacheItem = (OptionItem[])optionsCache.get(pa.getKey());
	return cacheItem == null ? new OptionItem[0] : cacheItem;
}

/**
 * Each side takes the element's own code when it is set and the matching default otherwise, so
 * sides can be overridden one by one; a null element gives EdgeInsets.ZERO whatever the defaults.
 */
public static EdgeInsets resolveInsets(PreparedAnswer pa, byte defaultTopValue, byte defaultRightValue, byte defaultBottomValue, byte defaultLeftValue) {
	if (pa == null) {  // wrong input data
		return EdgeInsets.ZERO;
	}
	final byte topValue =    pa.optionCodeA != null ? pa.optionCodeA.byteValue() : defaultTopValue;
	final byte rightValue =  pa.optionCodeB != null ? pa.optionCodeB.byteValue() : defaultRightValue;
	final byte bottomValue = pa.optionCodeC != null ? pa.optionCodeC.byteValue() : defaultBottomValue;
	final byte leftValue =   pa.optionCodeD != null ? pa.optionCodeD.byteValue() : defaultLeftValue;
	return new EdgeInsets(topValue, rightValue, bottomValue, leftValue);
}

/**
 * Margin defaults come from AppSettings; settings must not be null, even when pa is, because its
 * fields are read before the call.
 */
public static EdgeInsets resolveInsetsFromStyle(PreparedAnswer pa, AppSettings settings) {
	return resolveInsets(pa, settings.answerMarginTop, settings.answerMarginRight, settings.answerMarginBottom,  settings.answerMarginLeft);
} 

/**
 * Same per-side fallback as resolveInsets, but it reads the extraOption fields.
 */
public static EdgeInsets resolveAltInsets(PreparedAnswer pa, byte defaultTopValue, byte defaultRightValue, byte defaultBottomValue, byte defaultLeftValue)  // for extra insets
{
	if (pa == null) {  // wrong input data
		return EdgeInsets.ZERO;
	}
	final byte topValue =    pa.extraOptionA != null ? (pa.extraOptionA).byteValue() : defaultTopValue;
	final byte rightValue =  pa.extraOptionB != null ? (pa.extraOptionB).byteValue() : defaultRightValue;
	final byte bottomValue = pa.extraOptionC != null ? (pa.extraOptionC).byteValue() : defaultBottomValue;
	final byte leftValue =   pa.extraOptionD != null ? (pa.extraOptionD).byteValue() : defaultLeftValue;
	return new EdgeInsets(topValue, rightValue, bottomValue, leftValue);
}

/**
 * Fills the defaults from the answer padding values in AppSettings.
 */
public static EdgeInsets resolveAltInsetsFromStyle(PreparedAnswer pa, AppSettings settings) {
	return resolveAltInsets(pa, settings.answerPaddingTop, settings.answerPaddingRight, settings.answerPaddingBottom,  settings.answerPaddingLeft);
}


/**
 * Uses the default locale and time zone as they are at the moment of the call.
 */
public static Calendar getCurrentCalendar() {
	return getCalendar(Locale.getDefault());
}

/**
 * Each call returns a new Calendar set to the current time in the default time zone.
 */
public static Calendar getCalendar(Locale locale) {
	return Calendar.getInstance(TimeZone.getDefault(), locale);
}

/**
 * A null or -1 value counts as unset and yields the default; otherwise the value is returned,
 * passed through ColorUtils.invert when requested. The comparison with -1 unboxes, so it compares
 * by value.
 */
public static int resolveIntOrDefault(Integer mageValue, boolean invertValueUIntToInt, int defaultIntValue) {
	if (mageValue == null  ||  mageValue == -1) {
		return  defaultIntValue;
	}
	return invertValueUIntToInt ? ColorUtils.invert(mageValue) : mageValue;
}

/**
 * Reads segment 2 as a comma-separated list and returns exactly resultArrayLength levels, each 1
 * by default. Entries outside 1 to 18 or not numeric keep the default 1 and don't update the
 * padding value; positions past the list repeat the last valid number. Example: "3,x,25" with
 * length 5 gives 3, 1, 1, 3, 3.
 */
public static int[] parseLevels(PreparedAnswer pa, Hashtable textCache, int resultArrayLength) {
	final String levelString = getFieldSegment(2, pa, textCache);  // get the correct segment; not all that is there into this dataField
	final int[] result = new int[resultArrayLength];
	for (int i = 0; i < resultArrayLength; ++i) {  // initialize
		result[i] = 1;
	}
	if (StringUtils2.isEmpty(levelString)) {
		return result;
	}
	final String[] levelStringParts = StringUtils2.split(levelString, ",");
	int lastNumber = 1;
	for (int i = 0; i < resultArrayLength; ++i) {
		if (i >= levelStringParts.length) {
			result[i] = lastNumber;  // if the original list of elements was shorter than the number of elements, levels are padded with the last found number
		}
		else {
			try {
				final int number = Integer.parseInt(levelStringParts[i]);
				if (number < 1  ||  number > 18) {  // 18 is the highest level possible.
					continue;
				}
				result[i] = number;  // this is just 'normal case', everything ok
				lastNumber = number;
			}
			catch (NumberFormatException ignore) {
				continue;
			}
		}
	}
	return result;
}

/**
 * Only value codes 23 and 24 are split, and other codes return null. The translated value text is
 * split on ¤ and returned only when it has exactly expectedLength parts; a null element, a null
 * split result or another count give an array of expectedLength nulls.
 */
public static String[] splitParts(PreparedAnswer pa, int expectedLength, Hashtable textCache) {
	if (pa != null) {
		if (pa.valueCode != 23  &&  pa.valueCode != 24) {
			return null;
		}
		final String stickOrderElementString = StringUtils2.translate(textCache, pa.getValueText());
		final String[] parts = StringUtils2.split(stickOrderElementString, "\u00a4");
		if (parts != null  &&  parts.length == expectedLength) {
			return parts;
		}
	}
	return new String[expectedLength];
}

/**
 * Returns the bucketA value, or -1 when the element or that value is missing.
 */
public static byte getOptionalMode(PreparedAnswer pa) {
	return pa == null  ||  pa.bucketA == null ? -1 : (pa.bucketA).byteValue();
}

/**
 * Bounds come from ratioA and ratioB when set, or else from integer segments 1 and 2 with defaults
 * of -2^30 and 2^30-1. The upper bound is capped at about 2^30, and that cap is also returned when
 * the lower bound is not below the upper one; for example, ratios 10 and 5 give the cap, not 5.
 */
public static float getUpperBound(PreparedAnswer pa, Hashtable textCache) {  // use high limit as standard value if none given
	final int lowerLim = getIntAttribute(1, pa, textCache, -1073741824);
	final int upperLim = getIntAttribute(2, pa, textCache, 1073741823);
	Float minValue = null;
	Float maxValue = null;
	if (pa == null) {
		// keep nulls
	} else {
		minValue = pa.ratioA;
		maxValue = pa.ratioB;
	}
	if (minValue == null) {
		minValue = new Float(lowerLim);
	}
	if (maxValue == null) {
		maxValue = new Float(upperLim);
	}
	return  minValue >= maxValue  ||  maxValue > 1.0737418E09F ? 1.0737418E09F : maxValue;
}

/**
 * Mirrors getUpperBound: the lower bound is floored at about -2^30, and that floor is returned
 * when the bounds are inverted or equal, so a range of 5 to 5 yields the floor.
 */
public static float getLowerBound(PreparedAnswer pa, Hashtable textCache) {  // use equivalent low threshold by default
	final int lowerLim = getIntAttribute(1, pa, textCache, -1073741824);
	final int upperLim = getIntAttribute(2, pa, textCache, 1073741823);
	Float minValue = null;
	Float maxValue = null;
	if (pa == null) {
		// keep nulls
	} else {
		minValue = pa.ratioA;
		maxValue = pa.ratioB;
	}
	if (minValue == null) {
		minValue = new Float(lowerLim);
	}
	if (maxValue == null) {
		maxValue = new Float(upperLim);
	}
	return  minValue >= maxValue  ||   minValue < -1.0737418E09F ? -1.0737418E09F : minValue;
}

/**
 * Uses ratioC or segment 3 (default 1), but falls back to 1 when the step is below 1 or does not
 * evenly divide upper minus lower. Example: for 0 to 10 a step of 3 gives 1, while 2.5 stays 2.5.
 * pa must not be null here, since ratioC is read directly.
 */
public static float getStepSize(PreparedAnswer pa, Hashtable textCache, float lowerLim, float upperLim) {
	final int defaultStepSize = getIntAttribute(3, pa, textCache, 1);
	Float stepSize = pa.ratioC;
	if (stepSize == null) {
		stepSize = new Float(defaultStepSize);
	}
	return  stepSize < 1.0f  ||   (upperLim - lowerLim) % stepSize != 0.0f ? 1.0f : stepSize;  // only steps of at least 1 that divide the range are used
}

/**
 * Returns the translated hint text, or null when the element is null or the hint is empty, so
 * callers only need a null check.
 */
public static String getNonEmptyText(PreparedAnswer pa, Hashtable textCache) {
	String result = null;
	if (pa != null) {
		final String text = StringUtils2.translate(textCache, pa.getHintText());
		if (!StringUtils2.isEmpty(text)) {
			result = text;
		}
	}
	return result;
}

/**
 * Element types other than 7 and 13, and value codes 68 or 9 of any type, use the answer text:
 * value codes 17, 18, 20, 21, 23 and 24 show only segment 0, the others the whole translated text.
 * Types 7 and 13 with any other value code show segment 3, and a null element gives null.
 */
public static String getDisplayText(PreparedAnswer pa, Hashtable textCache) {
	if (pa != null) {
		final byte elementType = pa.type;
		final byte valueType = pa.valueCode;
		if ((elementType != 7  &&  elementType != 13)  ||  valueType == 68  ||  valueType == 9) {
			switch (valueType) {
				case 17:
				case 18:
				case 20:
				case 21:
				case 23:
				case 24:
				{
					return getFieldSegment(0, pa, textCache);
				}
				default: {
					return StringUtils2.translate(textCache, pa.answerText);
				}
			}
		}
		return getFieldSegment(3, pa, textCache);
	}
	return null;
}

/**
 * The element's colorCode, when present, overrides the label alignment from the settings.
 */
public static byte resolveGravity(PreparedAnswer pa, AppSettings appState) {
	return  pa == null  ||  pa.colorCode == null ?  appState.labelAlignment : (pa.colorCode).byteValue();
}

/**
 * Elements of type 9 get no side margins, and every such element after index 0 gets at least 2 on
 * top; other types use all four item margins. Example: a top margin of 1 stays 1 at index 0 and
 * becomes 2 afterwards.
 */
public static EdgeInsets getInsetsPrimary(AppSettings settings, byte elementType, int elementIndex) {
	if (elementType == 9) {
		final byte gravityTop = elementIndex > 0 ? maxByte(settings.mainScreenItemMarginTopValue, (byte)2) : settings.mainScreenItemMarginTopValue;
		final byte gravityRight = 0;
		final byte gravityBottom = settings.mainScreenItemMarginBottomValue;
		final byte gravityLeft = 0;
		return new EdgeInsets(gravityTop, gravityRight, gravityBottom, gravityLeft);
	}
	return new EdgeInsets(settings.mainScreenItemMarginTopValue, settings.mainScreenItemMarginRightValue, settings.mainScreenItemMarginBottomValue, settings.mainScreenItemMarginLeftValue);
}

/**
 * Elements of type 9 get at least 3 of top and bottom padding, so a setting of 1 becomes 3 while 5
 * stays 5.
 */
public static EdgeInsets getInsetsSecondary(AppSettings settings, byte elementType) {
	if (elementType == 9) {
		final byte gravityTop = maxByte(settings.mainScreenItemPaddingTopValue, (byte)3);
		final byte gravityRight = settings.mainScreenItemPaddingRightValue;
		final byte gravityBottom = maxByte(settings.mainScreenItemPaddingBottomValue, (byte)3);
		final byte gravityLeft = settings.mainScreenItemPaddingLeftValue;
		return new EdgeInsets(gravityTop, gravityRight, gravityBottom, gravityLeft);
	}
	return new EdgeInsets(settings.mainScreenItemPaddingTopValue, settings.mainScreenItemPaddingRightValue, settings.mainScreenItemPaddingBottomValue, settings.mainScreenItemPaddingLeftValue);
}

/**
 * Builds the screen margin from the settings; getOuterInsets does the same with the screen
 * padding.
 */
public static EdgeInsets getBorderInsets(AppSettings settings) {
	return new EdgeInsets(settings.mainScreenMarginTop, settings.mainScreenMarginRightValue, settings.mainScreenMarginBottomValue, settings.mainScreenMarginLeftValue);
}

public static EdgeInsets getOuterInsets(AppSettings settings) {
	return new EdgeInsets(settings.mainScreenPaddingTopValue, settings.mainScreenPaddingRightValue, settings.mainScreenPaddingBottomValue, settings.mainScreenPaddingLeftValue);
}

/**
 * Like getFieldSegment, but it reads pa.resolveText() and always translates through the textCache.
 * Whatever getPart returns is cut at its first ¤, so at most one segment comes back.
 */
public static String getSegment(int index, PreparedAnswer pa, Hashtable textCache) {
	final String allData = pa == null ? null : StringUtils2.getPart(StringUtils2.translate(textCache, pa.resolveText()), '\u00a4', index);
	if (allData == null) {
		return null;
	}
	final int indexOfSepChar = allData.indexOf('\u00a4');
	return indexOfSepChar < 0 ? allData : allData.substring(0, indexOfSepChar);
}

/**
 * Parses the chosen segment as an int; a missing, empty or non-numeric segment, or any exception
 * while reading it, gives defaultValue. For example "12" gives 12 and "1.5" gives the default.
 */
public static int getIntAttribute(int mageDataIndex, PreparedAnswer pa, Hashtable textCache, int defaultValue) {
	try {
		final String stringValue = getFieldSegment(mageDataIndex, pa, textCache);
		if (!StringUtils2.isEmpty(stringValue)) {
			return Integer.parseInt(stringValue);
		}
	}
	catch (Exception ignore) {
	}
	return defaultValue;
}

/**
 * Reads answerText, translating it only when a textCache is given, and picks the segment at the
 * index; a null element or a missing segment gives null.
 */
public static String getFieldSegment(int mageDataSubsegmentIndex, PreparedAnswer pa, Hashtable textCache)
{
	final String allData = pa == null ? null : StringUtils2.getPart(textCache != null ? StringUtils2.translate(textCache, pa.answerText) : pa.answerText, '\u00a4', mageDataSubsegmentIndex);
	if (allData == null) {
		return null;
	}
	final int indexOfSepChar = allData.indexOf('\u00a4');
	return indexOfSepChar < 0 ? allData : allData.substring(0, indexOfSepChar);
}

/**
 * Segment 4 must hold 0, 1 or 2; a missing or unparseable value, or one such as 3 or -1, becomes
 * 2.
 */
public static byte getOrientationMode(PreparedAnswer pa, Hashtable textCache) {
	byte orientationMode = (byte)getIntAttribute(4, pa, textCache, 2);  // allowing 0, 1 and 2 as valid values
	if (orientationMode < 0  ||  orientationMode > 2) {  // catch errors
		orientationMode = 2;
	}
	return orientationMode;
}

/**
 * Mode 0 scales to a quarter, 1 to a third, 2 to a half, 3 to two thirds and 4 to three quarters,
 * and the float result is truncated toward zero: 100 gives 33 in mode 1 and 200 gives 133 in mode
 * 3.
 */
public static int scaleByMode(byte iconSizeMode, int imageDimension) {
	final float scalingFactor;
	switch (iconSizeMode) {
		case 1: {
			scalingFactor = (((float)imageDimension) / 3.0f);
			break;
		}
		case 0: {
			scalingFactor = (((float)imageDimension) / 4.0f);
			break;
		}
		case 2: {
			scalingFactor = ((float)imageDimension /  2.0f);
			break;
		}
		default: {  // unknown modes keep the dimension unchanged
			return imageDimension;
		}
		case 3: {
			scalingFactor = (((float)imageDimension * 2) /  3.0f);
			break;
		}
		case 4: {
			scalingFactor = ((float)imageDimension * 0.75f);
			break;
		}
	}
	return (int)scalingFactor;
}

/**
 * Compares as signed bytes, so the inset helpers raise a negative setting to their floor as well.
 */
public static byte maxByte(byte b1, byte b2) {
	return b1 <= b2 ? b2 : b1;
}
}
