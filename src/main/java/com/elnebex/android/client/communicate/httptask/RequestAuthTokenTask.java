/*
 * Requests an authentication token for the stored username. The constructor builds the token URL
 * from configured parts and the username into parameterT. run performs a GET on the URL in
 * params[0], parses the XML into a username and token pair, and returns the token only if the
 * username matches and the token is non-empty. Every other outcome throws
 * AuthTokenGenerationException. handleResult and handleException pass the outcome to the abstract
 * callbacks.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.exception.AuthTokenGenerationException;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import java.io.BufferedInputStream;

public abstract class RequestAuthTokenTask extends BetterHttpBaseTask<String,Object>{

	protected JottaXmlParser parser;

	public RequestAuthTokenTask() {
		super(null);
		parameterT = Configuration.HTTPS_WWW_ELNEBEX_COM_REST_TOKEN +
								SettingManager.getInstance().getUsername() + Configuration.CREATE_TOKEN;
		parser = new JottaXmlParser();

	}

	@Override
	protected String run(Object... params) throws Exception {
		String url = (String)params[0];
		HttpRequest  resp = makeGetRequest(url);
		BufferedInputStream is = null;
		try {
			is = resp.buffer();
			String[] keys = parser.parseTokenResponseXml(parser.parseInputStream(is));
			// The parsed response must be exactly two strings, username first and token second. A
			// null or other-length result is rejected.
			if(keys == null || keys.length != 2 ) {
				throw new AuthTokenGenerationException();
			}
			String username = keys[0];
			String token = keys[1];
			if(username != null && username.equals(SettingManager.getInstance().getUsername()) && !StringUtil.isEmpty(token)) {
				return token;
			} else {
				throw new AuthTokenGenerationException();
			}
		} finally {
			// Closes the stream on success and on every throw path.
			if (is != null) { is.close(); }
		}
	}
		
	@Override
	protected void handleResult(String result) {
		onResultReady(result);
	}

	@Override
	protected void handleException() {
		onFail(exception);
	}
	
	public abstract void onResultReady(String result);
	public abstract void onFail(Exception exception);
}
