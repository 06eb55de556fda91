/*
 * When run, clears the WebView cache, including disk files, through a throwaway WebView on the
 * host context.
 */
package app.core;

import android.webkit.WebView;

import app.client.ClientProxy;

public class CacheCleaner implements Runnable
{
	public CacheCleaner(AppContext context)
	{
	}

	@Override
	public void run()
	{
		final WebView webView = new WebView(ClientProxy.getInstance().host);
		webView.clearCache(true);
	}
}
