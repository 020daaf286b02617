/*
 * Holds the string tags that name each web API call. Fields in an interface are implicitly public,
 * static and final, so any class can read them as WebAPICallTag.X, or implement the interface and
 * use them unqualified.
 */
package com.elladex.android.enums;

public interface WebAPICallTag {

    static final String GET_SESSION_KEY = "getSessionKey";
    static final String AUTH_USER_CREDENTIALS = "authenticateUserCredentials";
    static final String ADD_USER = "addUser";
    static final String GET_USER = "getUser";
    static final String UPDATE_USER = "updateUser";
    static final String GET_LOYALTY_ACTIONS = "getLoyaltyActions";
    static final String GET_EVENTS = "getEvents";
    /**
     * Names and values do not always follow the same pattern. GET_GUEST_LISTS holds
     * "getGuestlists", and GET_PHOTOS and ADD_PHOTOS hold the singular "getPhoto" and "addPhoto".
     * Tags should therefore be compared through these constants rather than retyped.
     */
    static final String GET_GUEST_LISTS = "getGuestlists";
    static final String ADD_GUEST_LISTS = "addGuestlist";
    static final String GET_GALLERIES = "getGalleries";
    static final String GET_PHOTOS = "getPhoto";
    static final String ADD_PHOTOS = "addPhoto";
    static final String GET_ADVERTS = "getAdverts";
    static final String ADD_CHECKIN = "addCheckin";
    static final String GET_METADATA = "getMetadata";
    static final String GET_LOYALTY_USER_POINTS = "getLoyaltyUserPoints";
    static final String GET_LOYALTY_VOUCHERS = "getLoyaltyVouchers";
    static final String ADD_USER_REDEMPTION = "addUserRedemption";
    static final String ADD_PURCHASE = "addPurchase";
    static final String GET_SECTIONS = "getSections";
    static final String GET_SECTION_CONTENT = "getSectionContent";
    static final String ADD_PUSH_NOTIFICATIONS_DEVICE_TOKEN = "addPushNotificationsDeviceToken";
}
