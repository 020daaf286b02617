/*
 * Collects the arguments for one API request in a single mutable object. Each constructor fills
 * only the subset of fields that one kind of call uses and leaves the rest at null or zero.
 * Setters let a caller add or change fields afterwards. The copy constructor reads every field
 * through its getter, so a copy starts with the same values and shares the same list, map, Date
 * and User objects as its source.
 */
package com.elladex.android.entities;

import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.UserConsent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CustomAPICallDetails {
	/**
	 * Set by the first two constructors and by the token constructor, which stores its provider
	 * here rather than in userAccountProvider.
	 */
	private AccountProvider placeAccountProvider;
	private String providerPlaceId;
	private AccountProvider userAccountProvider;
	private String providerUserId;
	private String encodedImage;
	/**
	 * Latitude and longitude are shared by three constructors. A constructor that does not take
	 * them leaves both at 0.0, which is a real coordinate, so zero cannot mark "not set".
	 */
	private double latitude;
	private double longitude;
	private String comment;
	private UserConsent consent;
	/**
	 * Stored by reference, so changes the caller later makes to this list show through
	 * getProviderFriendUserIds and through any copy.
	 */
	private ArrayList<String> providerFriendUserIds;
	private double value;
	private String validationCode;
	/**
	 * Each map has the same type as the one FormField.getDataForPost returns, with a "Key" and a
	 * "Value" entry, though nothing here checks the keys.
	 */
	private ArrayList<HashMap<String, String>> fields;
	private String regId;
	private int loyaltyVoucherId;
	private int quantity;
	private String providerToken;
	private Date tokenExpires;
	private User user;
	
	/**
	 * Fills place, user, image, location, comment, consent and friend ids. Value, validationCode,
	 * fields, regId, voucher, quantity, token and user stay null or zero.
	 */
	public CustomAPICallDetails(AccountProvider placeAccountProvider, String providerPlaceId, AccountProvider userAccountProvider, String providerUserId,
			String encodedImage, double latitude, double longitude, String comment, UserConsent consent, ArrayList<String> providerFriendUserIds) {
		this.placeAccountProvider = placeAccountProvider;
		this.providerPlaceId = providerPlaceId;
		this.userAccountProvider = userAccountProvider;
		this.providerUserId = providerUserId;
		this.encodedImage = encodedImage;
		this.latitude = latitude;
		this.longitude = longitude;
		this.comment = comment;
		this.consent = consent;
		this.providerFriendUserIds = providerFriendUserIds;
	}
	public CustomAPICallDetails(){
	}
	/**
	 * Fills place, user, value, validation code, form fields and location. encodedImage, comment,
	 * consent and friend ids stay null.
	 */
	public CustomAPICallDetails(AccountProvider placeAccountProvider, String providerPlaceId, AccountProvider userAccountProvider, String providerUserId,
			double value, String validationCode, ArrayList<HashMap<String, String>> fields, double latitude, double longitude) {
		this.placeAccountProvider = placeAccountProvider;
		this.providerPlaceId = providerPlaceId;
		this.userAccountProvider = userAccountProvider;
		this.providerUserId = providerUserId;
		this.value = value;
		this.validationCode = validationCode;
		this.fields = fields;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Sets only placeAccountProvider, providerUserId, providerToken and tokenExpires.
	 * getUserAccountProvider returns null for an object built this way.
	 */
	public CustomAPICallDetails(AccountProvider accountProvider, String providerUserId, String providerToken, Date tokenExpires) {
		this.placeAccountProvider = accountProvider;
		this.providerUserId = providerUserId;
		this.providerToken = providerToken;
		this.tokenExpires = tokenExpires;
	}
	
	/**
	 * Sets only regId. Every other field keeps its default, including a 0.0 location.
	 */
	public CustomAPICallDetails(String regId) {
		this.regId = regId;
	}

	/**
	 * Sets the voucher id, quantity and location. Quantity is stored as given, with no check for
	 * zero or negative values.
	 */
	public CustomAPICallDetails(int loyaltyVoucherId, int quantity, double latitude, double longitude) {
		this.loyaltyVoucherId = loyaltyVoucherId;
		this.quantity = quantity;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	
	
	/**
	 * Wraps a User and sets nothing else.
	 */
	public CustomAPICallDetails(User user) {
		this.user = user;
	}
	
	/* Copy constructor */
	public CustomAPICallDetails(CustomAPICallDetails source){
		// Copies field by field through the getters. The assignments copy references, so mutable
		// values such as providerFriendUserIds, fields and tokenExpires remain shared with source.
		// A null source throws NullPointerException at the first getter call.
		this.placeAccountProvider     =  source.getPlaceAccountProvider();
		this.providerPlaceId          =  source.getProviderPlaceId();
		this.userAccountProvider      =  source.getUserAccountProvider();
		this.providerUserId           =  source.getProviderUserId();
		this.encodedImage             =  source.getEncodedImage();
		this.latitude                 =  source.getLatitude();
		this.longitude                =  source.getLongitude();
		this.comment                  =  source.getComment();
		this.consent                  =  source.getConsent();
		this.providerFriendUserIds    =  source.getProviderFriendUserIds();
		this.value                    =  source.getValue();
		this.validationCode           =  source.getValidationCode();
		this.fields                   =  source.getFields();
		this.regId                    =  source.getRegId();
		this.loyaltyVoucherId         =  source.getLoyaltyVoucherId();
		this.quantity                 =  source.getQuantity();
		this.providerToken            =  source.getProviderToken();
		this.tokenExpires             =  source.getTokenExpires();
		this.user                     =  source.getUser();
	}
	public AccountProvider getPlaceAccountProvider() {
		return placeAccountProvider;
	}

	public void setPlaceAccountProvider(AccountProvider placeAccountProvider) {
		this.placeAccountProvider = placeAccountProvider;
	}

	public String getProviderPlaceId() {
		return providerPlaceId;
	}

	public void setProviderPlaceId(String providerPlaceId) {
		this.providerPlaceId = providerPlaceId;
	}

	public AccountProvider getUserAccountProvider() {
		return userAccountProvider;
	}

	public void setUserAccountProvider(AccountProvider userAccountProvider) {
		this.userAccountProvider = userAccountProvider;
	}

	public String getProviderUserId() {
		return providerUserId;
	}

	public void setProviderUserId(String providerUserId) {
		this.providerUserId = providerUserId;
	}

	public String getEncodedImage() {
		return encodedImage;
	}

	public void setEncodedImage(String encodedImage) {
		this.encodedImage = encodedImage;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public UserConsent getConsent() {
		return consent;
	}

	public void setConsent(UserConsent consent) {
		this.consent = consent;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<String> getProviderFriendUserIds() {
		return providerFriendUserIds;
	}

	public void setProviderFriendUserIds(ArrayList<String> providerFriendUserIds) {
		this.providerFriendUserIds = providerFriendUserIds;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public ArrayList<HashMap<String, String>> getFields() {
		return fields;
	}

	public void setFields(ArrayList<HashMap<String, String>> fields) {
		this.fields = fields;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public int getLoyaltyVoucherId() {
		return loyaltyVoucherId;
	}

	public void setLoyaltyVoucherId(int loyaltyVoucherId) {
		this.loyaltyVoucherId = loyaltyVoucherId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}


	public String getProviderToken() {
		return providerToken;
	}

	public void setProviderToken(String providerToken) {
		this.providerToken = providerToken;
	}

	/**
	 * Returns the stored Date itself, so calling setTime on it also changes this object's expiry.
	 */
	public Date getTokenExpires() {
		return tokenExpires;
	}

	public void setTokenExpires(Date tokenExpires) {
		this.tokenExpires = tokenExpires;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	
}
