/*
 * Shared values for web service calls: endpoint, response key, timeout and retry limit.
 */
package com.elladex.android.networking;

public class WebAPIConstants {
public static final String TOKEN = "";	
	
	public static final String URL_GET_TOKEN = "https://wcf.venue-service.example/EllaDexService.svc/json/2012/09";
	public static final String RESPONSE_KEY = "d";
	/**
	 * Evaluates to 10800.
	 */
	public static final int SOCKET_TIMEOUT = 3600 * 3;
	public static final int MAX_RETRIES = 3;
}
