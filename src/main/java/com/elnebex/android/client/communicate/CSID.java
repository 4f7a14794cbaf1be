/*
 * Adds a jx_csid header carrying the string given to the constructor to each request the Apache
 * HTTP client passes to this interceptor.
 */
package com.elnebex.android.client.communicate;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class CSID  implements HttpRequestInterceptor {
	
	private String csid;
	
	public CSID(String csid) {
		this.csid = csid;
	}
	
	@Override
	public void process(org.apache.http.HttpRequest request, HttpContext context) throws HttpException, IOException {
		request.addHeader("jx_csid", csid);
	}

}
