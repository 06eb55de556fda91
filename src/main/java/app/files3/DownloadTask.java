package app.files3;

import android.os.AsyncTask;

import android.util.Base64;
import config.AnswerTypes;
import app.io.ConnectionInfo;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

/**
 * A task that downloads and saves a web file on a device file system.
 */

public class DownloadTask extends AsyncTask<DownloadTask.DownloadSource, Integer, Void> {
	public URL url;
	public DownloadSource callback;

	@Override
	public void onPreExecute() {
	}

	@Override
	public Void doInBackground(
		final DownloadSource... sources
	) {
		int byteLength = 0;
		InputStream in = null;
		FileOutputStream out = null;

		try {
			// Only the first source is used.
			callback = sources[0];
			out = callback.getOutputFile();

			url = callback.getDownloadURL();
			ConnectionInfo proxySettings = callback.getProxySettings();
			Proxy proxy = null;

			// A proxy is created only when the settings report it usable.
			if (proxySettings.isUsable()) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					proxySettings.address, proxySettings.port));
			}

			// The resolved string only selects the connection type; the connection itself opens
			// url, which resolveRedirects may have replaced with the redirect target.
			String redir = resolveRedirects(url.toString());
			URLConnection connection = null;

			if (redir.startsWith("https://")) {
				/* Open a secure HTTPS connection and let HTTP connections
				 * follow redirects.
				 */

				if (proxySettings.isUsable() && proxy != null) {
					connection = ((HttpsURLConnection) url.openConnection(proxy));
				} else {
					connection = ((HttpsURLConnection) url.openConnection());
				}

				// setFollowRedirects is static and affects every later HttpURLConnection in the
				// process, not just this one.
				if (connection != null)
					HttpsURLConnection.setFollowRedirects(true);
			} else if (!redir.startsWith("https://") && redir.startsWith("http://")) {
				/* Open an insecure HTTP connection and let HTTP connections
				 * follow redirects.
				 */

				if (proxySettings.isUsable() && proxy != null) {
					connection = ((HttpURLConnection) url.openConnection(proxy));
				} else {
					connection = ((HttpURLConnection) url.openConnection());
				}

				if (connection != null)
					HttpURLConnection.setFollowRedirects(true);
			} else {
				if (proxySettings.isUsable() && proxy != null) {
					connection = url.openConnection(proxy);
				} else {
					connection = url.openConnection();
				}
			}

			if (connection == null)
				return null;

			if (proxySettings.isNamedUsable() && proxy != null) {
				/* Authenticate with the proxy using basic credentials. */

				String proxyName = proxySettings.serviceName;
				// The url field is used as the proxy password here.
				String proxyPassword = proxySettings.url;

				// Basic proxy credentials are name:password in Base64; both steps
				// use the platform default charset.
				String proxyAuth = proxyName + ":" + proxyPassword;
				byte[] proxyAuthBytes = proxyAuth.getBytes(Charset.defaultCharset());
				String encodedProxyAuth = new String(
					Base64.encode(proxyAuthBytes, Base64.NO_WRAP), Charset.defaultCharset());
				connection.setRequestProperty("Proxy-Authorization", "Basic " +
					encodedProxyAuth);
			}

			connection.setConnectTimeout(15000);
			connection.connect();

			int totalSize = connection.getContentLength();
			// A zero length is replaced with 1 to avoid division by zero; an unknown length of -1
			// yields negative progress.
			byteLength = (totalSize == 0) ? 1 : totalSize;

			in = new BufferedInputStream(connection.getInputStream());
			byte data[] = new byte[1024];

			long total = 0;
			long count;

			// Progress is a percentage of bytes read: 512 of 2048 reports 25.
			while (!isCancelled() && (count = in.read(data)) != -1) {
				total += count;
				publishProgress((int) ((total * 100) / byteLength));

				if (out != null)
					out.write(data, 0, (int) count);
			}

			if (out != null)
				out.flush();
		} catch (Exception e) {
			/* A failed download leaves an empty file, which the caller reports as failed. */
			try {
				if (out != null)
					out.getChannel().truncate(0);
			} catch (Exception ignored) {
			}
		} finally {
			// The output stream comes from the caller but is closed here in every case.
			AnswerTypes.closeQuietly(out);
			AnswerTypes.closeQuietly(in);
		}

		return null;
	}

	@Override
	public void onProgressUpdate(
		final Integer... values
	) {
		callback.onProgress(values[0]);
	}

	@Override
	public void onPostExecute(
		final Void result
	) {
		callback.onComplete();
	}

	/**
	 * Resolves a single redirect of the given location and stores the new
	 * URL in {@link #url}.
	 */

	public final String resolveRedirects(
		final String location
	) {
		// The original location is returned if nothing redirects or any step fails.
		String loc = location;

		try {
			URL url = new URL(location);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Redirects are disabled so that the Location header of the first hop can be read;
			// only one hop is resolved.
			connection.setInstanceFollowRedirects(false);
			connection.connect();

			int code = connection.getResponseCode();

			if (code == HttpURLConnection.HTTP_MOVED_PERM ||
				code == HttpURLConnection.HTTP_MOVED_TEMP ||
				code == HttpURLConnection.HTTP_SEE_OTHER ||
				code == 305 ||
				code == 307) {

				String redir = connection.getHeaderField("Location");

				if (redir != null) {
					try {
						// A parsable Location replaces the url field used later for the download.
						this.url = new URL(redir);
						loc = redir;
					} catch (Exception ignored) {
						/* The location is returned as is, without disconnecting. */
						loc = redir;
						return loc;
					}
				}
			}

			connection.disconnect();
		} catch (Exception ignored) {
			/* This should not prevent us from attempting to connect to the
			 * URL at least... but it is possible that it will fail anyway.
			 */
		}

		return loc;
	}

	public interface DownloadSource {
		URL getDownloadURL();
		FileOutputStream getOutputFile();
		ConnectionInfo getProxySettings();

		void onProgress(int progress);
		void onComplete();
	}
}
