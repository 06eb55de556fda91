/*
 * Uncaught-exception handler that formats the exception and one level of cause with their stack
 * traces. It writes the report to a private file, passes it as an AppException to the startup
 * delegate if one exists, deletes the file, and finally hands the exception to the handler that
 * was default at construction.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.error.AppException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	public Activity activity = null;
	public Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public CrashReporter(Activity app) {
		this.activity = app;
		// Captures whatever default handler exists when this object is created, so it should be
		// built before being installed as the default.
		this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception)
	{
		StackTraceElement[] arr = exception.getStackTrace();
		StringBuilder errReport = new StringBuilder(exception.toString() + "\n\n");

		errReport.append("--------- Stack trace ---------\n\n");

		for (int i=0; i<arr.length; i++) {
			errReport.append("    ")
				.append(arr[i].toString())
				.append("\n");
		}
		errReport.append("-------------------------------\n\n");

		errReport.append("--------- Cause ---------\n\n");
		// Only the direct cause is reported; deeper causes in the chain are not included.
		Throwable cause = exception.getCause();

		if (cause != null) {
			errReport.append(cause.toString()).append("\n\n");
			arr = cause.getStackTrace();

			for (int i=0; i<arr.length; i++) {
				errReport.append("    ")
						.append(arr[i].toString())
						.append("\n");
			}
		}

		errReport.append("-------------------------------\n\n");

		String err = errReport.toString();

		if (!err.isEmpty()) {
			FileOutputStream trace = null;
			try {
				// Private mode overwrites any earlier report file of the same name.
				trace = activity.openFileOutput("crash_stack.trace", Context.MODE_PRIVATE);
				trace.write(err.getBytes(Charset.defaultCharset()));
			}
			catch(IOException ioe) {
				android.util.Log.e("crashlog", "IOException: " + ioe);
			}
			finally {
				if (trace != null) {
					try {
						trace.close();
					}
					catch(IOException ioe) {
						android.util.Log.e("crashlog", "trace.close() failed: " + ioe);
					}
				}
			}
		}

		if (!err.isEmpty()) {
			AppException exc = new AppException((short) 4, err, null, (byte) 3);
			StartupDelegate controller = ClientProxy.getInstance().host.getStartupDelegate();
			if (controller != null) {
				controller.reportException(exc);
			}
		}
		// The file is deleted once reporting is done, so it survives only while this handler is
		// running.
		activity.deleteFile("crash_stack.trace");

		// Forwarding to the previous handler lets normal crash handling continue after the report.
		defaultExceptionHandler.uncaughtException(thread, exception);
	}
}
