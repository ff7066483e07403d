/*
 * Routes the process's HTTP, HTTPS and socket traffic through one proxy host and port, and can
 * remove that routing again. setProxy installs a custom default ProxySelector and sets the
 * proxy-related system properties. clearProxy restores the selector saved on the first setProxy
 * and removes those properties. defaultSelector is the shared state that links the two calls.
 */
package com.zenbeno.unitysdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class TaiyouProxyManager {

	private static final String APPLICATION_NAME = "android.app.Application";
	static final int PROXY_CHANGED = 193;
	private static final String TAG = "TaiyouProxyManager";
	private static final String PROXY_CHANGE_ACTION = "android.intent.action.PROXY_CHANGE";
	// The default ProxySelector before the first setProxy; clearProxy puts it back.
	private static ProxySelector defaultSelector;

	public static boolean setProxy(final String host, final int port, String user, String password, Context context)
	{
		try {
			Log.d("ZenbeNoSDKPlugin", "Set Proxy: "+host);
			// Only the first call, at start or after clearProxy, saves the selector, so repeated
			// setProxy calls still let clearProxy return to the original one.
			if (defaultSelector == null) defaultSelector = ProxySelector.getDefault();

			ProxySelector.setDefault(new ProxySelector() {
				// Save old default ProxySelector
				private final ProxySelector def = ProxySelector.getDefault();

				@Override
				public List<Proxy> select(URI uri) {
					Log.d("ZenbeNoSDKPlugin", "Proxy happen: "+uri.getScheme()+"://"+uri.getHost());
					// Filter the URIs to be proxied
					if("https".equalsIgnoreCase(uri.getScheme())||"http".equalsIgnoreCase(uri.getScheme())||"socket".equalsIgnoreCase(uri.getScheme())) {
						// Proxy all web requests
						Log.d("ZenbeNoSDKPlugin", "Proxy hit: "+uri.getHost()+" via "+host);
						// An HTTP-type proxy is used for all three schemes, including socket; a
						// port outside 0 to 65535 makes InetSocketAddress throw here, at selection
						// time, not inside setProxy.
						return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
					}
					else {
						// Revert to the default behaviour
						return def.select(uri);
					}
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
					Log.d("ZenbeNoSDKPlugin", "Proxy connectFailed: "+uri.getScheme()+"://"+uri.getHost());
					throw new UnsupportedOperationException("Not supported yet.");
				}
			});
			// Host and port are repeated under each protocol's keys, so code that reads system
			// properties instead of the ProxySelector also uses the proxy.
			System.setProperty("proxySet", "true");
			System.setProperty("proxyHost", host);
			System.setProperty("proxyPort", ""+port);
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", ""+port);
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", ""+port);

			System.setProperty("ftp.proxyHost", host);
			System.setProperty("ftp.proxyPort", ""+port);

			System.setProperty("socksProxyHost", host);
			System.setProperty("socksProxyPort", ""+port);

			System.setProperty("socks.proxyHost", host);
			System.setProperty("socks.proxyPort", ""+port);

			// False is returned only if installing the selector or setting a property threw.
			return true;
		}
		catch (Exception e) {
			Log.d("ZenbeNoSDKPlugin", "set Proxy fail ",e);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Removes the system properties and puts back the ProxySelector that setProxy replaced.
	 */
	public static void clearProxy(){
		try {
			Log.d("ZenbeNoSDKPlugin", "remove Proxy");
			if (defaultSelector != null) {
				ProxySelector.setDefault(defaultSelector);
				// Reset so that a later setProxy saves the default that is current at that time.
				defaultSelector = null;
			}

			// Removes each host and port key that setProxy sets, plus the user and password keys
			// for http and https.
			Properties properties = System.getProperties();
			properties.remove("proxyHost");
			properties.remove("proxyPort");
			properties.remove("http.proxyHost");
			properties.remove("http.proxyPort");
			properties.remove("http.proxyUser");
			properties.remove("http.proxyPassword");
			properties.remove("https.proxyHost");
			properties.remove("https.proxyPort");
			properties.remove("https.proxyUser");
			properties.remove("https.proxyPassword");
			properties.remove("ftp.proxyHost");
			properties.remove("ftp.proxyPort");
			properties.remove("socksProxyHost");
			properties.remove("socksProxyPort");
			properties.remove("socks.proxyHost");
			properties.remove("socks.proxyPort");
		}
		catch (Exception e) {
			Log.d("ZenbeNoSDKPlugin", "clear Proxy fail ",e);
			e.printStackTrace();
		}
	}
}
