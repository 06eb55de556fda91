/*
 * Input filter that maps both '.' and ',' in inserted text to the given decimal separator, when
 * one is set, and then accepts the text only if it fully matches the regular expression.
 */
package app.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util3.StringUtils2;

public class DecimalInputFilter implements InputFilter {
	public final Character decimalSeparator;
	public final String pattern;

	public DecimalInputFilter(Character decimalSeparator, String pattern) {
		this.decimalSeparator = decimalSeparator;
		this.pattern = pattern;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (decimalSeparator != null && !StringUtils2.isEmpty(decimalSeparator.toString())) {
			source = source.toString().replace(".", decimalSeparator.toString()).replace(",",
					decimalSeparator.toString());
		}
		Pattern mPattern = Pattern.compile(pattern);
		Matcher matcher = mPattern.matcher(source);

		// Only the inserted chunk is matched, not the whole field; for example, with separator ','
		// an inserted "1.5" becomes "1,5". Returning "" drops the insertion.
		if (matcher.matches()) {
			return source;
		} else {
			return "";
		}
	}
}
