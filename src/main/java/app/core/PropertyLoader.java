/*
 * Reads a Properties file by name from the app's private files directory; any failure, including a
 * missing file, yields an empty Properties instead of an exception.
 */
package app.core;

import android.content.Context;

import java.io.BufferedInputStream;
import java.util.Properties;

public class PropertyLoader
{
	public final Context context;

	public PropertyLoader(Context context)
	{
		this.context = context;
	}

	public final Properties loadProperties(String name)
	{
		final Properties out = new Properties();
		try
		{
			final BufferedInputStream in = new BufferedInputStream(context.openFileInput(name));
			try
			{
				out.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{
		}
		return out;
	}
}
