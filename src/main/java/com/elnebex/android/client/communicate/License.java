/*
 * Implements an Apache HttpClient request interceptor that adds a jx_license header to each
 * request it processes, using the string given to the constructor.
 */
package com.elnebex.android.client.communicate;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class License implements HttpRequestInterceptor{

	private String license;

	public License(String license){
		this.license = license;
	}
	
	@Override
	public void process(org.apache.http.HttpRequest request, HttpContext context)
			throws HttpException, IOException {
		
		// addHeader appends rather than replaces, so a request processed twice carries two
		// jx_license headers.
		request.addHeader("jx_license", license);
	}

}
