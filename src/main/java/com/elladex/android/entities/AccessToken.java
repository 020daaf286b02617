package com.elladex.android.entities;

/**
 * AccessToken class which holds the secret used for authentication.
 * 
 *
 */
public class AccessToken {
	public String secret;
	
	/**
	 * Starts with an empty secret rather than null. The other constructor stores whatever it is
	 * given, including null.
	 */
	public AccessToken() {
		secret = "";
	}
	
	public AccessToken(String secret) {
		this.secret = secret;
	}
	
	public String getSecret() {
		return secret;
	}
	
	public void setSecret(String secret) {
		this.secret = secret;
	}
}
