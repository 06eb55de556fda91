/*
 * Formats each log record as an optional timestamp of the current time at formatting, an optional
 * level name and the localized message, with optional line breaks before and after the message.
 * Each thread reuses one builder and one date formatter kept in static caches shared by all
 * instances.
 */
package app.util;

import com.unboundid.util.StaticUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter
	implements Serializable
{
	public static final ThreadLocal<StringBuilder> builderCache =
		new ThreadLocal<StringBuilder>();

	public static final ThreadLocal<SimpleDateFormat> dateFormatCache =
		new ThreadLocal<SimpleDateFormat>();

	// The pattern for the timestamp written before each record, or null for none.
	public final String datePattern;
	public final boolean showLevel;
	public final boolean breakBeforeMessage;
	public final boolean breakAfterMessage;

	public LogFormatter(
		String datePattern,
		boolean showLevel,
		boolean breakBeforeMessage,
		boolean breakAfterMessage)
	{
		this.datePattern = datePattern;
		this.showLevel = showLevel;
		this.breakBeforeMessage = breakBeforeMessage;
		this.breakAfterMessage = breakAfterMessage;
	}

	@Override
	public String format(LogRecord record)
	{
		// Each thread reuses its builder, so it is emptied first; toString copies the text, so
		// earlier results stay intact.
		StringBuilder builder = builderCache.get();
		if (builder == null)
		{
			builder = new StringBuilder();
			builderCache.set(builder);
		}
		else
			builder.setLength(0);

		if (datePattern != null)
		{
			SimpleDateFormat dateFormat = dateFormatCache.get();
			if (dateFormat == null)
			{
				dateFormat = new SimpleDateFormat(datePattern);
				dateFormatCache.set(dateFormat);
			}
			builder.append(dateFormat.format(new Date()));
		}
		if (showLevel)
		{
			// Spaces go only after earlier text, so with no date or level the message has no
			// leading space.
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(record.getLevel().toString());
		}
		if (breakBeforeMessage)
			builder.append(StaticUtils.EOL);
		else if (builder.length() > 0)
			builder.append(' ');
		builder.append(formatMessage(record));
		if (breakAfterMessage)
			builder.append(StaticUtils.EOL);
		return builder.toString();
	}
}
