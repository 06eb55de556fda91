/*
 * Static helpers for a survey app. The main one, validateAnswerConstraint, checks an answer
 * definition against its answer format and constraint code. It returns an error message, or null
 * when the definition passes or is not checked. Kotlin-style null and state checks throw
 * exceptions whose stack traces are cut back by trimStackTraceTo, so they seem to start at the
 * caller. Also here: binary searches over sorted array prefixes, array size rounding, decimal
 * separator swapping, and builders of Point2 (style, size, value) triples that prefer per-answer
 * or per-call overrides over AppSettings defaults. The only shared state is sharedInstance, which
 * pause creates lazily.
 */
package survey.validation;


import app.style.Point2;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import kotlin.NotImplementedError;
import kotlin.UninitializedPropertyAccessException;

import navigation.PreparedAnswer;

import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.customization.CustomizationManager;
import app.callback.CallbackHandler;

import app.util3.StringUtils2;

import app.imagecodec.ColorUtils;

import screen.ScreenSearchHelper;
import app.format.FormatHelper;

import callback.DbNames;

import rules.ValidationRules;

public class AnswerValidator implements Authenticator {
   /**
    * Created on the first call to pause; no other method in this class assigns it.
    */
   public static AnswerValidator sharedInstance;
   public static final int ZERO = 0;
   public static final int[] EMPTY_INTS = new int[0];
   public static final long[] EMPTY_LONGS = new long[0];
   public static final Object[] EMPTY_OBJECTS = new Object[0];

   /**
    * Converts the element count to bytes at 4 per int, rounds the bytes up with idealArraySize,
    * then converts back; for example 10 ints give 40 bytes, rounded to 52, so 13 slots.
    */
   public static int idealIntArraySize(int paramInt) {
      return idealArraySize(paramInt * 4) / 4;
   }

   /**
    * Same rounding at 8 bytes per long: 10 longs give 80 bytes, rounded to 116, so 14 slots.
    */
   public static int idealLongArraySize(int paramInt) {
      return idealArraySize(paramInt * 8) / 8;
   }

   /**
    * A null continuation fails the "<this>" parameter check. Otherwise the result of intercepted()
    * is returned when the continuation is a ContinuationImpl and that result is non-null; in every
    * other case the argument comes back unchanged.
    */
   public static final Continuation interceptedOrSelf(Continuation continuation) {
      checkParameterNotNull(continuation, "<this>");
      ContinuationImpl continuationImpl;
      if (continuation instanceof ContinuationImpl) {
         continuationImpl = (ContinuationImpl)continuation;
      } else {
         continuationImpl = null;
      }

      if (continuationImpl != null) {
         Continuation<Object> intercepted = continuationImpl.intercepted();
         if (intercepted != null) {
            continuation = intercepted;
         }
      }

      return continuation;
   }

   /**
    * Splits on the ¤ separator and treats the answer as excluded when it has fewer than four
    * parts, or when its fourth part is X or Y in either case. For example "a¤b¤c¤x" is excluded
    * and "a¤b¤c¤n" is not; a null split result counts as not excluded.
    */
   public static boolean isExcludedAnswer(String answer) {
      String[] parts = StringUtils2.split(answer, "\u00a4");
      if (parts != null) {
         if (parts.length < 4) {
            return true;
         }

         String flag = parts[3];
         if (flag.equalsIgnoreCase("X") || flag.equalsIgnoreCase("y")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns null both when the definition is valid and when no check applies, and an error text
    * otherwise. Format 5 uses the full constraint switch at the end. Formats 9 and 16 go straight
    * to the shorter mode/range switch. Format 35 checks image or location triggers. Formats 36 and
    * 37 fall through to the shorter switch, and any other format returns null.
    */
   public static String validateAnswerConstraint(byte answerFormat, byte constraint, String answerText, String answerValue, String[] answerItemValues, boolean skipValidation, boolean skipTextValidation, boolean allowLocationTrigger) {
      // Set to true only from a fully parsed replacement value; staying false makes the trigger
      // branch report an invalid replacement.
      boolean replacementValid = false;
      // predefined input box values must fill each box exactly unless disabled with "N"
      boolean strictValidation = true;
      if (answerFormat != 5) {
         if (answerFormat != 9 && answerFormat != 16) {
            switch (answerFormat) {
               case 35:
                  switch (constraint) {
                     case 55:
                     case 56:
                     case 57:
                        if (!skipValidation && !skipTextValidation) {
                           // A non-blank answerText without ':' passes as an image trigger without
                           // further checks.
                           boolean triggerValid = !StringUtils2.isBlank(answerText);
                           // The answerText is split and checked as coordinates only when
                           // answerText contains ':'. A non-blank answerText is otherwise
                           // accepted as it stands.
                           if (triggerValid && answerText.contains(":")) {
                              String[] coordinates = StringUtils2.split(answerText, ":");
                              // A location trigger needs allowLocationTrigger and exactly two
                              // numeric coordinates. "48.1:11.5" passes, while "48.1:abc" fails,
                              // and with allowLocationTrigger false any text containing ':' fails.
                              if (allowLocationTrigger && coordinates != null && coordinates.length == 2) {
                                 try {
                                    Double.parseDouble(coordinates[0]);
                                    Double.parseDouble(coordinates[1]);
                                 } catch (NumberFormatException e) {
                                    triggerValid = false;
                                 }
                              } else {
                                 triggerValid = false;
                              }
                           }

                           if (!triggerValid) {
                              return new String("TriggerValue in the answerText must define an image trigger (valid local file link) or a location trigger value in format [latitude:longitude].");
                           }

                           // The answerValue must split into exactly three ¤ parts: a non-blank
                           // first part, a double and an int. "img.png¤1.5¤3" passes, and
                           // "img.png¤1.5" fails for having two parts. A blank answerValue also
                           // fails, because the else branch copies a false value.
                           boolean replacementParsed = !StringUtils2.isBlank(answerValue);
                           if (replacementParsed) {
                              String[] replacementParts = StringUtils2.split(answerValue, "\u00a4");
                              if (replacementParts != null && replacementParts.length == 3) {
                                 try {
                                    Double.parseDouble(replacementParts[1]);
                                    Integer.parseInt(replacementParts[2]);
                                 } catch (NumberFormatException e) {
                                    replacementParsed = false;
                                 }

                                 if (!StringUtils2.isBlank(replacementParts[0])) {
                                    replacementValid = replacementParsed;
                                 }
                              }
                           } else {
                              replacementValid = replacementParsed;
                           }

                           if (!replacementValid) {
                              return new String("ReplacementValue in the answerValue is invalid. Must be defined in format [local file link||text¤scale¤id].");
                           }
                        }

                        // Also reached when either skip flag is set, so skipped trigger
                        // definitions are always accepted.
                        return null;
                     default:
                        // Format 35 accepts only constraints 55 to 57; any other constraint is
                        // reported as an error.
                        return new String("Invalid constraint: " + constraint);
                  }
               case 36:
               case 37:
                  break;
               default:
                  return null;
            }
         }

         // Shorter dispatch for formats 9, 16, 36 and 37: 19 goes to the mode check, 20 and 21 to
         // the range check, and everything else, including 18, passes.
         switch (constraint) {
            case 19:
               return ValidationRules.checkMode(constraint, answerText, answerValue, skipValidation, skipTextValidation);
            case 20:
            case 21:
               return ValidationRules.checkRange(constraint, answerText, answerValue, skipValidation, skipTextValidation);
            default:
               return null;
         }
      }

      switch (constraint) {
         // Only an answerText with exactly two ¤ parts is checked, and its second part must be an
         // int from 1 to 10. "Label¤12" and "Label¤a" fail, while "Label" and "Label¤3¤x" pass
         // unchecked.
         case 17:
            if (!skipValidation && !skipTextValidation && !StringUtils2.isBlank(answerText)) {
               String[] parts = StringUtils2.split(answerText, "\u00a4");
               if (parts.length == 2) {
                  try {
                     int value = Integer.parseInt(parts[1]);
                     if (value < 1 || value > 10) {
                        return "The answer text must conform to the following format Label[¤1-10]" + describeConstraintContext(constraint, answerText, answerValue);
                     }
                  } catch (NumberFormatException e) {
                     return new StringBuilder("The answer text must conform to the following format Label[¤1-10]")
                             .append(describeConstraintContext(constraint, answerText, answerValue)).toString();
                  }
               }
            }

            return null;
         case 18:
         case 20:
         case 21:
            return ValidationRules.checkRange(constraint, answerText, answerValue, skipValidation, skipTextValidation);
         case 19:
            return ValidationRules.checkMode(constraint, answerText, answerValue, skipValidation, skipTextValidation);
         // This check runs unless skipValidation is set; skipTextValidation does not stop it. For
         // each non-blank item, the second and third ¤ parts, when present, must pass
         // ColorUtils.isValidHexColor. The first failing item's text is the one reported.
         case 22:
            if (!skipValidation && answerItemValues != null) {
               for (int index = 0; index < answerItemValues.length; ++index) {
                  String itemValue = answerItemValues[index];
                  if (!StringUtils2.isBlank(itemValue)) {
                     String[] itemParts = StringUtils2.split(itemValue, "\u00a4");
                     if (itemParts.length > 1 && !ColorUtils.isValidHexColor(itemParts[1])) {
                        return new StringBuilder("The value for the answer item value must conform to the following format TagValue[¤#rrggbb[¤#rrggbb]]")
                                .append(describeItemConstraint(constraint, itemValue)).toString();
                     }

                     if (itemParts.length > 2 && !ColorUtils.isValidHexColor(itemParts[2])) {
                        return new StringBuilder("The value for the answer item value must conform to the following format TagValue[¤#rrggbb[¤#rrggbb]]")
                                .append(describeItemConstraint(constraint, itemValue)).toString();
                     }
                  }
               }
            }

            return null;
         // Parses Label¤boxes¤sizes[¤separator¤strict¤mask]. A blank answerText, or one with fewer
         // than two ¤ characters, gets the format error at the end of this case unless a skip flag
         // is set.
         case 23:
         case 24:
            if (!skipValidation && !skipTextValidation) {
               if (!StringUtils2.isBlank(answerText) && StringUtils2.countChar(answerText, '\u00a4') >= 2) {
                  String[] parts = StringUtils2.split(answerText, "\u00a4");
                  int partCount = parts.length;
                  try {
                     // A non-numeric box count lands in the outer catch and gives the same format
                     // error.
                     int boxCount = Integer.parseInt(parts[1]);
                     if (boxCount < 1 || boxCount > 10) {
                        return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + describeConstraintContext(constraint, answerText, answerValue);
                     }

                     int[] charsPerBox = new int[boxCount];
                     // Sizes are comma-separated, and boxes past the listed sizes reuse the last
                     // size, or 1 if none was parsed. For "Code¤3¤4" every box gets 4 chars; for
                     // "Code¤3¤4,2" the sizes are 4, 2, 2. Sizes beyond the box count are ignored.
                     String[] boxSizes = StringUtils2.split(parts[2], ",");
                     // boxes without an explicit size reuse the previous size
                     int lastSize = 1;
                     for (int index = 0; index < boxCount; ++index) {
                        if (index >= boxSizes.length) {
                           charsPerBox[index] = lastSize;
                        } else {
                           try {
                              int size = Integer.parseInt(boxSizes[index]);
                              if (size < 1 || size > 18) {
                                 return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + describeConstraintContext(constraint, answerText, answerValue);
                              }

                              charsPerBox[index] = Integer.parseInt(boxSizes[index]);
                              lastSize = charsPerBox[index];
                           } catch (NumberFormatException e) {
                              return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + describeConstraintContext(constraint, answerText, answerValue);
                           }
                        }
                     }

                     // A blank separator is allowed; only one longer than one character is
                     // rejected.
                     if (partCount > 3) {
                        String separator = parts[3];
                        if (!StringUtils2.isBlank(separator) && separator.length() > 1) {
                           return "The separator char for an input boxes item may only have a length of one character" + describeConstraintContext(constraint, answerText, answerValue);
                        }
                     }

                     // Blank or Y keeps strict validation on, N turns it off, and any other value
                     // is a format error.
                     if (partCount > 4) {
                        String strictFlag = parts[4];
                        if (!StringUtils2.isBlank(strictFlag) && !strictFlag.toUpperCase().equals("Y")) {
                           if (!strictFlag.toUpperCase().equals("N")) {
                              return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + describeConstraintContext(constraint, answerText, answerValue);
                           }

                           strictValidation = false;
                        }
                     }

                     // The mask flag is only checked to be blank, Y or N; nothing else here reads
                     // it.
                     if (partCount > 5) {
                        String maskFlag = parts[5];
                        if (!StringUtils2.isBlank(maskFlag) && !maskFlag.toUpperCase().equals("Y") && !maskFlag.toUpperCase().equals("N")) {
                           return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + describeConstraintContext(constraint, answerText, answerValue);
                        }
                     }

                     // No predefined value, or one that is blank once every ¤ is removed, needs no
                     // further checks.
                     if (answerValue != null && StringUtils2.isBlank(answerValue.replace("\u00a4", "")) || StringUtils2.isBlank(answerValue)) {
                        return null;
                     }

                     // Boxes start as empty strings, so boxes without a predefined value read as
                     // blank below.
                     String[] predefinedValues = new String[boxCount];
                     for (int index = 0; index < boxCount; ++index) {
                        predefinedValues[index] = "";
                     }

                     // Values past the box count are dropped; for example, with two boxes, "1¤2¤3"
                     // keeps only "1" and "2".
                     String[] valueParts = StringUtils2.split(answerValue, "\u00a4");
                     for (int index = 0; index < valueParts.length; ++index) {
                        if (index + 1 <= boxCount) {
                           predefinedValues[index] = valueParts[index];
                        }
                     }

                     // In strict mode each box needs exactly its char count, and a blank box
                     // fails. Otherwise blanks pass and only overlong values fail. For "Code¤2¤3"
                     // with value "123¤45", strict mode rejects the second box, while
                     // "Code¤2¤3¤¤N" accepts it.
                     for (int index = 0; index < boxCount; ++index) {
                        try {
                           String predefinedValue = predefinedValues[index];
                           if (!StringUtils2.isBlank(predefinedValue)) {
                              if (strictValidation && predefinedValue.length() != charsPerBox[index]) {
                                 return "The predefined value for the input boxes item is not valid since it not strictly matches the required number of chars per input box" + describeConstraintContext(constraint, answerText, answerValue);
                              }

                              if (predefinedValue.length() > charsPerBox[index]) {
                                 return "The predefined value for the input boxes item is not valid as the number of characters per input box is exceeded" + describeConstraintContext(constraint, answerText, answerValue);
                              }

                              // Constraint 24 also needs every non-blank box to parse as a long; a
                              // parse failure reaches the catch below.
                              if (constraint == 24) {
                                 Long.parseLong(predefinedValue);
                              }
                           } else if (strictValidation) {
                              return "The predefined value for the input boxes item is not valid since it not strictly matches the required number of chars per input box" + describeConstraintContext(constraint, answerText, answerValue);
                           }
                        } catch (NumberFormatException e) {
                           return "The predefined value for the input boxes item contains values which are not positive numeric values" + describeConstraintContext(constraint, answerText, answerValue);
                        }
                     }

                     return null;
                  } catch (NumberFormatException e) {
                     return new StringBuilder("The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]")
                             .append(describeConstraintContext(constraint, answerText, answerValue)).toString();
                  }
               }

               return new StringBuilder("The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]")
                       .append(describeConstraintContext(constraint, answerText, answerValue)).toString();
            }

            return null;
         default:
            return null;
      }
   }

   /**
    * Finds the last frame whose class name equals className and keeps only the frames after it.
    * With no match, lastMatch stays -1 and the whole trace is kept. The same throwable is changed
    * and returned.
    */
   public static Throwable trimStackTraceTo(Throwable throwable, String className) {
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      int length = stackTrace.length;
      int index = 0;

      int lastMatch;
      for(lastMatch = -1; index < length; ++index) {
         if (className.equals(stackTrace[index].getClassName())) {
            lastMatch = index;
         }
      }

      throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastMatch + 1, length));
      return throwable;
   }

   /**
    * Interruption ends the sleep early and is caught, so the method still returns normally.
    */
   public static void pause(long millis) {
      if (sharedInstance == null) {
         sharedInstance = new AnswerValidator();
      }

      Objects.requireNonNull(sharedInstance);

      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   /**
    * The trim removes this class's frames, so the error seems to be thrown by the caller.
    */
   public static void throwNotImplemented() {
      NotImplementedError error = new NotImplementedError();
      trimStackTraceTo(error, AnswerValidator.class.getName());
      throw error;
   }

   /**
    * For propertyName "user" the message reads "lateinit property user has not been initialized".
    */
   public static void throwUninitialized(String propertyName) {
      String message = "lateinit property " + propertyName + " has not been initialized";
      UninitializedPropertyAccessException exception = new UninitializedPropertyAccessException(message);
      trimStackTraceTo(exception, AnswerValidator.class.getName());
      throw exception;
   }

   /**
    * Two nulls are equal, a null and a non-null value are not, and otherwise first.equals decides.
    */
   public static boolean equalsNullSafe(Object first, Object second) {
      boolean equal;
      if (first == null) {
         equal = second == null;
      } else {
         equal = first.equals(second);
      }

      return equal;
   }

   /**
    * Searches only the first size elements, which must be in ascending order. Returns the index of
    * a match, or ~insertion point when there is none. For [2, 5, 9] with value 6, low ends at 2
    * and the result is ~2 = -3. With size 0 the result is -1, and with duplicates any matching
    * index may be returned.
    */
   public static int binarySearchInts(int[] array, int size, int value) {
      int low = 0;
      int high = size - 1;

      while(low <= high) {
         // Addition binds tighter than >>>, so this is (low + high) >>> 1. The unsigned shift
         // keeps the midpoint positive even if the sum overflows.
         int mid = low + high >>> 1;
         int midValue = array[mid];
         if (midValue < value) {
            low = mid + 1;
         } else {
            if (midValue <= value) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~low;
   }

   /**
    * Same search as binarySearchInts over long values, with the same ~insertion point result for a
    * miss.
    */
   public static int binarySearchLongs(long[] array, int size, long value) {
      int low = 0;
      int high = size - 1;

      while(low <= high) {
         int mid = low + high >>> 1;
         long midValue = array[mid];
         if (midValue < value) {
            low = mid + 1;
         } else {
            if (midValue <= value) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~low;
   }

   /**
    * Both bounds are inclusive. Locale.US keeps the digits in the message fixed, for example
    * "count is out of range of [0, 10] (too high)" for 11.
    */
   public static long checkLongInRange(long value, long lower, long upper, String valueName) {
      if (value >= lower) {
         if (value <= upper) {
            return value;
         } else {
            throw new IllegalArgumentException(String.format(Locale.US, "%s is out of range of [%d, %d] (too high)", valueName, lower, upper));
         }
      } else {
         throw new IllegalArgumentException(String.format(Locale.US, "%s is out of range of [%d, %d] (too low)", valueName, lower, upper));
      }
   }

   /**
    * Zero passes; only negative values throw, using the given message as is.
    */
   public static int checkNonNegative(int value, String message) {
      if (value >= 0) {
         return value;
      } else {
         throw new IllegalArgumentException(message);
      }
   }

   /**
    * Throws IllegalStateException rather than NullPointerException; the message is built by
    * DbNames.concat from the expression and " must not be null".
    */
   public static void checkNotNullState(Object value, String expression) {
      if (value == null) {
         IllegalStateException exception = new IllegalStateException(DbNames.concat(expression, " must not be null"));
         trimStackTraceTo(exception, AnswerValidator.class.getName());
         throw exception;
      }
   }

   /**
    * Throws a NullPointerException with no message, with this class's frames trimmed from its
    * trace.
    */
   public static void checkNotNull(Object value) {
      if (value == null) {
         NullPointerException exception = new NullPointerException();
         trimStackTraceTo(exception, AnswerValidator.class.getName());
         throw exception;
      }
   }

   public static void checkNotNullMessage(Object value, String message) {
      if (value == null) {
         NullPointerException exception = new NullPointerException(message);
         trimStackTraceTo(exception, AnswerValidator.class.getName());
         throw exception;
      }
   }

   /**
    * Same as checkNotNullState but throws NullPointerException.
    */
   public static void checkNotNullNamed(Object value, String expression) {
      if (value == null) {
         NullPointerException exception = new NullPointerException(DbNames.concat(expression, " must not be null"));
         trimStackTraceTo(exception, AnswerValidator.class.getName());
         throw exception;
      }
   }

   /**
    * The message names a method taken from the stack by buildNullParameterMessage, plus the
    * parameter name.
    */
   public static void checkParameterNotNull(Object value, String paramName) {
      if (value == null) {
         NullPointerException exception = new NullPointerException(buildNullParameterMessage(paramName));
         trimStackTraceTo(exception, AnswerValidator.class.getName());
         throw exception;
      }
   }

   /**
    * Same as checkParameterNotNull but throws IllegalArgumentException.
    */
   public static void checkArgumentNotNull(Object value, String paramName) {
      if (value == null) {
         IllegalArgumentException exception = new IllegalArgumentException(buildNullParameterMessage(paramName));
         trimStackTraceTo(exception, AnswerValidator.class.getName());
         throw exception;
      }
   }

   public static String buildNullParameterMessage(String paramName) {
      // The method named is read from a fixed depth of 4 in the current thread's stack. Which
      // method that is therefore depends on how many calls lie between the null check and this
      // line.
      StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
      StringBuilder message = new StringBuilder();
      message.append("Parameter specified as non-null is null: method ");
      message.append(caller.getClassName());
      message.append('.');
      message.append(caller.getMethodName());
      message.append(", parameter ");
      message.append(paramName);
      return message.toString();
   }

   /**
    * True for the same reference, for two nulls, or when first.equals(second); a null first with a
    * non-null second is false.
    */
   public static boolean isEqualOrSame(Object first, Object second) {
      boolean equal;
      if (first != second && (first == null || !first.equals(second))) {
         equal = false;
      } else {
         equal = true;
      }

      return equal;
   }

   /**
    * Gives suffixes such as " [constraint=22, answerItemValue=tag¤#ff0000]", appended to
    * item-value error texts.
    */
   public static String describeItemConstraint(byte constraint, String answerItemValue) {
      StringBuilder builder = new StringBuilder();
      builder.append(" [constraint=");
      builder.append((int)constraint);
      builder.append(", answerItemValue=");
      builder.append(answerItemValue);
      builder.append("]");
      return builder.toString();
   }

   public static String describeConstraintContext(byte constraint, String answerText, String answerValue) {
      // Builds the constraint and answerText part here; FormatHelper.appendAndBuild receives the
      // builder, answerValue and the closing "]".
      return FormatHelper.appendAndBuild(new StringBuilder(" [constraint=").append(constraint).append(", answerText=").append(answerText).append(", answerValue="), answerValue, "]");
   }

   /**
    * Each of fontStyle and fontSize falls back to the back-text settings when null. The value goes
    * through ScreenSearchHelper.resolveIntOrDefault with the custom options' max value.
    */
   public static Point2 createDefaultLimits(Byte fontStyle, Byte fontSize, Integer value, AppSettings settings, CustomizationManager customization, CallbackHandler callbackHandler) {
      byte style;
      if (fontStyle != null) {
         style = fontStyle;
      } else {
         style = settings.backTextFontStyle;
      }

      byte size;
      if (fontSize != null) {
         size = fontSize;
      } else {
         size = settings.backTextFontSize;
      }

      Objects.requireNonNull(callbackHandler);
      int resolved = ScreenSearchHelper.resolveIntOrDefault(value, true, customization.customOptions.getMaxValue());
      return new Point2(style, size, resolved);
   }

   public static Point2 createLimits(PreparedAnswer answer, AppSettings settings, CustomizationManager customization) {
      Byte weightCode;
      byte size;
      // The answer's weightCode fills the size slot and its heightCode the style slot; a null
      // answer or a null code falls back to the dialog popup item settings.
      if (answer != null && (weightCode = answer.weightCode) != null) {
         size = weightCode;
      } else {
         size = settings.dialogPopupItemTextFontSizeValue;
      }

      Byte heightCode;
      byte style;
      if (answer != null && (heightCode = answer.heightCode) != null) {
         style = heightCode;
      } else {
         style = settings.dialogPopupItemTextFontStyleValue;
      }

      // The third value always comes from the custom options' minimum, whatever the answer holds.
      int minValue = customization.customOptions.getMinValue();
      return new Point2(style, size, minValue);
   }

   /**
    * Falls back to the label font settings for size and style. The answer's rowCount, when set,
    * becomes the third value, otherwise the custom options' precision does.
    */
   public static Point2 createLimitsWithUnit(PreparedAnswer answer, AppSettings settings, CustomizationManager customization, CallbackHandler callbackHandler) {
      Byte weightCode;
      byte size;
      if (answer != null && (weightCode = answer.weightCode) != null) {
         size = weightCode;
      } else {
         size = settings.labelFontSize;
      }

      Byte heightCode;
      byte style;
      if (answer != null && (heightCode = answer.heightCode) != null) {
         style = heightCode;
      } else {
         style = settings.labelFontStyle;
      }

      int value;
      if (answer != null && answer.rowCount != null) {
         Objects.requireNonNull(callbackHandler);
         value = answer.rowCount.intValue();
      } else {
         value = customization.customOptions.getPrecision();
      }

      return new Point2(style, size, value);
   }

   /**
    * Swaps the alternate separator for the default locale's decimal separator. With ',' as the
    * default, "3.5" becomes "3,5". Blank values and values without the alternate separator come
    * back unchanged.
    */
   public static String localizeDecimalSeparator(String value) {
      char alternateSeparator = getAlternateDecimalSeparator();
      return !StringUtils2.isBlank(value) && value.indexOf(alternateSeparator) > -1 ? value.replace(alternateSeparator, DecimalFormatSymbols.getInstance().getDecimalSeparator()) : value;
   }

   /**
    * Same fallback scheme as createDefaultLimits, but with the OK text font settings as defaults.
    */
   public static Point2 createAlternateLimits(Byte fontStyle, Byte fontSize, Integer value, AppSettings settings, CustomizationManager customization, CallbackHandler callbackHandler) {
      byte style;
      if (fontStyle != null) {
         style = fontStyle;
      } else {
         style = settings.okTextFontStyle;
      }

      byte size;
      if (fontSize != null) {
         size = fontSize;
      } else {
         size = settings.okTextFontSize;
      }

      Objects.requireNonNull(callbackHandler);
      int resolved = ScreenSearchHelper.resolveIntOrDefault(value, true, customization.customOptions.getMaxValue());
      return new Point2(style, size, resolved);
   }

   /**
    * 44 and 46 are the char codes of ',' and '.', so the result is always whichever of the two the
    * default locale does not use as its decimal separator.
    */
   public static char getAlternateDecimalSeparator() {
      char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
      byte alternate;
      if (decimalSeparator == '.') {
         alternate = 44;
      } else {
         alternate = 46;
      }

      return (char)alternate;
   }

   public static Point2 createDefaultRange(ServiceManager serviceManager) {
      // A fixed style 0 and size 1, with the precision taken from the synevel manager's options.
      return new Point2((byte)0, (byte)1, serviceManager.synevelManager.customOptions.getPrecision());
   }

   /**
    * The style and size fall back to the conditional font settings. useCustomCount picks between
    * the custom options' getValue(89) and their default count for the third value.
    */
   public static Point2 createConditionalLimits(boolean useCustomCount, Byte fontStyle, Byte fontSize, Integer value, AppSettings settings, CustomizationManager customization, CallbackHandler callbackHandler) {
      byte style;
      if (fontStyle != null) {
         style = fontStyle;
      } else {
         style = settings.conditionalFontStyle;
      }

      byte size;
      if (fontSize != null) {
         size = fontSize;
      } else {
         size = settings.conditionalFontSize;
      }

      Objects.requireNonNull(callbackHandler);
      int count;
      if (useCustomCount) {
         count = customization.customOptions.getValue(89);
      } else {
         count = customization.customOptions.getDefaultCount();
      }

      return new Point2(style, size, count);
   }

   /**
    * The answer's extraCode fills the size slot and its tagCode the style slot; otherwise the
    * value hint settings are used, and the third value is the custom options' step count.
    */
   public static Point2 createReversedLimits(PreparedAnswer answer, AppSettings settings, CustomizationManager customization) {
      Byte extraCode;
      byte size;
      if (answer != null && (extraCode = answer.extraCode) != null) {
         size = extraCode;
      } else {
         size = settings.valueHintFontSize;
      }

      Byte tagCode;
      byte style;
      if (answer != null && (tagCode = answer.tagCode) != null) {
         style = tagCode;
      } else {
         style = settings.valueHintFontStyle;
      }

      int stepCount = customization.customOptions.getStepCount();
      return new Point2(style, size, stepCount);
   }

   /**
    * Returns the smallest value of the form 2^shift − 12, for shift from 4 up, that is at least
    * need. For example 40 gives 52 and 100 gives 116; zero or a negative need gives 4.
    */
   public static int idealArraySize(int need) {
      int shift = 4;

      int result;
      while(true) {
         result = need;
         if (shift >= 32) {
            break;
         }

         int candidate = (1 << shift) - 12;
         if (need <= candidate) {
            result = candidate;
            break;
         }

         ++shift;
      }

      return result;
   }

   /**
    * Returning null tells OkHttp not to retry with credentials, so a 401 or 407 response goes back
    * to the caller unchanged.
    */
   @Override
   public Request authenticate(Route route, Response response) {
      return null;
   }
}
