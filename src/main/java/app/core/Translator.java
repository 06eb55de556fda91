/*
 * Loads UI texts and the list of offered languages from classpath resources under lang/, and
 * formats dates and times for the current language. The constructor must run loadLanguages, then
 * take the code from the default locale, then loadTexts and setLocale. setLanguage repeats the
 * last two steps for a new code. Missing texts or names fall back to the key or code itself, and
 * every format method passes its formatter through adjustTimeFormat before setting its time zone.
 */
package app.core;

import android.content.Context;

import app.imagecodec.DateParser;
import app.util2.ValueUtils;
import app.util3.StringUtils2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class Translator {
  public Context context;
  public Properties texts;
  public Properties languageNames;
  public String languageCode;
  public String[] languages;
  public Locale locale;
  public char decimalSeparator;

  public Translator(Context context) {
    this.context = context;
    this.texts = new Properties();
    this.languageNames = new Properties();
    loadLanguages();
    languageCode = Locale.getDefault().getLanguage();
    loadTexts();
    setLocale(languageCode);
  }

  /**
   * Resources come from the class loader, not the Context assets. A missing resource throws
   * FileNotFoundException with the bare name instead of returning null.
   */
  public final InputStream openResource (String name) throws IOException {
    ClassLoader classloader = Translator.class.getClassLoader();
    String path = "lang/" + name;
    InputStream is = classloader.getResourceAsStream(path);
    if (is == null) {
      throw new FileNotFoundException(name);
    } else {
      return is;
    }
  }

  /**
   * Any failure leaves the result empty, which loadLanguages treats as no restriction on
   * languages.
   */
  public final Properties loadVoiceCommandLanguages()
  {
    Properties result = new Properties();

    InputStream fis = null;
    try
    {
      fis = context.getAssets().open("voicecommands/languages.txt");
      result.load(fis);
    }
    catch (Exception e)
    {
      // do nothing
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        } catch (IOException ioe)
        {
          // do nothing
        }
      }
    }

    return result;
  }

  /**
   * Any failure here, including a missing languages.txt, becomes an IllegalStateException, so the
   * constructor cannot finish without that resource.
   */
  public final void loadLanguages() {
    InputStream is = null;
    try {
      is = openResource("languages.txt");
      languageNames.load(is);

      Properties voiceCommandsLanguages = loadVoiceCommandLanguages();

      ArrayList<String> languageList = new ArrayList<String>();

      // Remove languages that are not supported by voice commands.
      for (Enumeration<Object> e = languageNames.keys() ; e.hasMoreElements() ;) {
        String curren = (String)e.nextElement();
        // With a non-empty voice command list, only codes found in both files are kept; names for
        // de, en-gb and fr with voice commands for de and fr give the sorted array [de, fr].
        if (voiceCommandsLanguages.size() > 0)
        {
          if (voiceCommandsLanguages.containsKey(curren))
          {
            languageList.add(curren);
          }
        }
        else
        {
          languageList.add(curren);
        }
      }
      Collections.sort(languageList);
      this.languages = languageList.toArray(new String[]{});
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalStateException("Client must have this resouce file!");
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ioe) {
          // do nothing
        }
      }
    }
  }

  public final void loadTexts()
  {
    // Clearing first keeps keys from the previous language from lingering. If neither
    // <languageCode>.texts nor en-gb.texts loads, getText returns bare keys for whatever is
    // missing.
    texts.clear();

    InputStream is = null;
    try {
      is = openResource("" + languageCode+".texts");
      texts.load(is);
    } catch (Exception e) {
      try {
    	// The first stream is closed before is is reassigned, because the finally block only
    	// closes the stream that is holds last.
    	if (is != null) {
          try {
            is.close();
          } catch (IOException ioe) {
            // do nothing
          }
    	}
        is = openResource("en-gb.texts");
        texts.load(is);
      } catch (Exception e2) {
        // do nothing
      }
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ioe) {
          // do nothing
        }
      }
    }
  }

  /**
   * Builds a new SimpleDateFormat from the rewritten pattern, and returns other DateFormat types
   * unchanged. In 24-hour mode "h:mm a" becomes "H:mm". Because the result can be a new object,
   * callers set the time zone only after this call.
   */
  public final DateFormat adjustTimeFormat(DateFormat df) {
    DateFormat fdf = df;

    if (df instanceof SimpleDateFormat) {
      SimpleDateFormat sdf = (SimpleDateFormat)df;
      String pattern = sdf.toPattern();
      if (ValueUtils.isUsing24HourFormat(context)) {
        fdf = new SimpleDateFormat(pattern.replace("h", "H").replace(" a", ""));
      } else {
        // For 12-hour time, "HH:mm" becomes "hh:mm a"; any existing " a" is removed first so the
        // marker appears once, after the seconds when present.
        pattern = pattern.replace("H", "h");
        pattern = pattern.replace(" a", ""); // strip an existing marker so it is not added twice
        pattern = pattern.contains("ss") ? pattern.replace("ss", "ss a") : pattern.replace("mm", "mm a");
        fdf = new SimpleDateFormat(pattern);
      }
    }

    return fdf;
  }

  public String[] getLanguages() {
    if (languageNames == null) {
      loadLanguages();
    }
    return languages;
  }

  public String getDefaultLocaleName() {
    return Locale.getDefault().toString();
  }

  public String getLanguageName(String code) {
    String name = languageNames.getProperty(code);
    if (name == null) {
      name = code;
    }
    return name;
  }

  public String formatDate(String date, byte sty) throws Exception {
    java.util.Date d = DateParser.parseDate(date, true);
    DateFormat df = adjustTimeFormat(DateFormat.getDateInstance(toDateStyle(sty)));

    // Parsed date strings are shown in UTC, while formatTimestamp uses the device zone for epoch
    // milliseconds.
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(d);
  }

  public String formatTimestamp(long timestamp, byte sty) throws Exception {
    java.util.Date d = new java.util.Date(timestamp);
    // Both the date and the time part take the style mapped from sty; formatDateTime always uses
    // SHORT for the time.
    DateFormat df = adjustTimeFormat(DateFormat.getDateTimeInstance(toDateStyle(sty), toDateStyle(sty)));

    df.setTimeZone(java.util.TimeZone.getDefault());
    return df.format(d);
  }

  public String formatDateTime(String dateTime, byte sty) throws Exception {
    java.util.Date d = DateParser.parseDateTime(dateTime, true);
    DateFormat df = adjustTimeFormat(DateFormat.getDateTimeInstance(toDateStyle(sty), DateFormat.SHORT));

    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(d);
  }

  public String formatTime(String time) throws Exception {
    java.util.Date d = DateParser.parseTime(time, true);
    DateFormat df = adjustTimeFormat(DateFormat.getTimeInstance(DateFormat.SHORT));

    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(d);
  }

  public String getText(String key) {
    // getText("ok") reads text-ok and returns "ok" itself when that entry is absent.
    String text = texts.getProperty("text-" + key);
    if (text == null) {
      text = key;
    }
    return text;
  }

  public void setLanguage(String langCode) throws Exception {
    this.languageCode = langCode;
    loadTexts();
    setLocale(this.languageCode);
  }

  public final void setLocale(String code) {
    // "en-gb" becomes Locale("en", "gb") and "de" becomes Locale("de"). A null split or any other
    // part count falls back to the default locale, and the locale's decimal separator is cached,
    // e.g. ',' for de.
    String[] items = StringUtils2.split(code, "-");
    if (items == null || (items.length != 1 && items.length != 2)) {
      this.locale = Locale.getDefault();
    } else {
      if (items.length == 1) {
        this.locale = new Locale(items[0]);
      } else if (items.length == 2) {
        this.locale = new Locale(items[0], items[1]);
      }
    }
    DecimalFormatSymbols symbols = ((DecimalFormat)DecimalFormat.getInstance(locale)).getDecimalFormatSymbols();
    decimalSeparator = symbols.getDecimalSeparator();
  }

  public final int toDateStyle(byte sty) {
    // Only 1 (MEDIUM) and 2 (LONG) change the style; 0 and any other value, negatives included,
    // give SHORT.
    int d = DateFormat.SHORT;
    switch (sty) {
      case 1:
        d = DateFormat.MEDIUM;
        break;
      case 2:
        d = DateFormat.LONG;
        break;
    }
    return d;
  }
}
