/*
 * Performs one Basic-authenticated POST that looks up a user DN, following the same steps as the
 * auth token fetch but with the DN endpoint and UserDN classes. Settings supply the proxy and
 * credentials, and a one-off Volley queue, proxied when usable, carries a UserDNRequest. Both its
 * success and error callbacks report back to the service through sendEvent.
 */
package app.external;

import android.util.Base64;
import android.util.Log;

import app.client.ClientProxy;
import app.client.PropertiesStore;
import app.io.ConnectionInfo;
import app.manager.AppSettings;
import com.zenlaro.client.android.services.UserDNService;

import java.net.URL;
import java.nio.charset.Charset;

public class UserDNFetchTask implements Runnable
{

	public final UserDNService service;

	public UserDNFetchTask(UserDNService userDNService)
	{
		this.service = userDNService;
	}

	@Override
	public void run()
	{
		AppSettings settings = ClientProxy.getInstance().host.startup.config;
		/**
		 * Step 1: Determine if we need to use a proxy
		 */
		final ConnectionInfo proxyAddress = settings.proxy;
		UserDNProxyConnection connection = null;
		if (proxyAddress != null && proxyAddress.isUsable())
		{
			connection = new UserDNProxyConnection(this.service, proxyAddress);
		}
		// Instantiate the request queue for the current Android Context.
		final com.android.volley.RequestQueue volley_request = com.android.volley.toolbox.Volley.newRequestQueue(this.service.getBaseContext(), connection);
		volley_request.addRequestFinishedListener(new com.android.volley.RequestQueue.RequestFinishedListener<Object>()
		{
			@Override
			public void onRequestFinished(com.android.volley.Request<Object> request)
			{
				// Stops the queue's threads once its single request completes either way, since
				// the queue is never reused.
				volley_request.stop();
			}
		});
		/**
		 * Step 2: Prepare & send request to retrieve auth token
		 */
		long os_username = settings.userId;
		long os_password = settings.secret;
		// Remains null when SyncURL is absent or empty, or when parsing it or getDnUrl throws;
		// that case is only logged.
		String url = null;
		try
		{
			String syncUrl = ((PropertiesStore) ClientProxy.getInstance().registry).getProperty("SyncURL", null);
			if (syncUrl != null && !syncUrl.isEmpty())
			{
				url = this.service.getDnUrl(new URL(syncUrl));
			}
		}
		catch (Exception e)
		{
			Log.e("UserDNService", "Couldn't get request url to fetch auth token");
		}
		// Example: userId 42 and secret 7 become "42:7", Base64 "NDI6Nw=="; NO_WRAP keeps a
		// trailing newline out of the header.
		String creds = String.format("%s:%s", os_username, os_password);
		String base64 = Base64.encodeToString(creds.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
		// Prepare and commit a request
		UserDNRequest req = new UserDNRequest(this.service,
		                         1,
		                         url,
		                         new UserDNEventHandler(this.service),
		                         new UserDNResponseHandler(this.service),
		                         base64);
		volley_request.add(req);
	}
}
