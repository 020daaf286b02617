/*
 * Holds the fixed strings and numbers the app uses to talk to its JSON web service and to read its
 * metadata: a base service address, method path suffixes, query key names, metadata, section and
 * settings key names, colour key names, and a few numeric limits and type codes. Nothing is
 * computed here. The String and int members are compile-time constants, so javac copies their
 * values into the classes that use them, and changing one means recompiling those classes. Several
 * colour constants share one key string, so they read the same setting.
 */
package com.elladex.android.helpers;

import java.util.Locale;

public class Constants {

    /**
     * The private constructor stops instantiation; every member is static, so callers reach each
     * one through the class name.
     */
    private Constants() {
        // use as utility class
    }

    /**
     * Base address for service calls. It has no trailing slash, so appending a method suffix that
     * begins with "/", such as WEBSERVICE_METHOD_GET_SECTIONS, gives exactly one separator between
     * the two parts.
     */
    public static final String WEBSERVICE_URL = "https://wcf.service-host.example/EllaDexService.svc/json/2012/09";
    /**
     * Query key names. The app key name is lowercase while the rest are uppercase, and the string
     * is the key itself, so its case is part of what it matches.
     */
    public static final String URL_KEY_APPKEY = "appkey";
    public static final String URL_KEY_AUTHTOKEN = "AUTHTOKEN";
    public static final String URL_KEY_USERID = "USERID";
    public static final String URL_KEY_SESSIONKEY = "SESSIONKEY";
    public static final String URL_KEY_FIRSTNAME = "FIRSTNAME";
    public static final String URL_KEY_LASTNAME = "LASTNAME";
    public static final String URL_KEY_GENDER = "GENDER";
    /**
     * Both identifier strings use doubled backslashes. In Java source "\\*" becomes \* at run
     * time, which a regular expression reads as a literal asterisk, and "\\|" becomes a literal
     * pipe. Used as regex pieces, the start pair therefore matches "*|" and the end pair matches
     * "|*". Used as plain text rather than as a regex, the backslashes would stay in the string.
     */
    public static final String URL_KEY_IDENTIFIER_START = "\\*\\|";
    public static final String URL_KEY_IDENTIFIER_END = "\\|\\*";
    /**
     * These full addresses repeat the base address as literal text instead of building on
     * WEBSERVICE_URL, so changing the base does not change them and each needs its own edit.
     */
    public static final String URL_USER_REGISTER =
            "https://wcf.service-host.example/EllaDexService.svc/json/2012/09/PersonRegister";
    public static final String URL_USER_LOGIN =
            "https://wcf.service-host.example/EllaDexService.svc/json/2012/09/PersonLogin";
    public static final String URL_FACEBOOK_LOGIN =
            "https://wcf.service-host.example/EllaDexService.svc/json/2012/09/FacebookLogin";
    public static final String URL_FORGOT_PASSWORD =
            "https://wcf.service-host.example/EllaDexService.svc/json/2012/09/ForgotPassword";

    public static final String DEVICE_OS_NAME = "Android";
    /**
     * A fixed locale keeps formatted and parsed text the same whatever the device language is.
     * With the MMM pattern below, month names come out as US English abbreviations.
     */
    public static final Locale CURRENT_LOCALE = Locale.US;
    /**
     * A pattern in the java.text.SimpleDateFormat style: a two-digit day, abbreviated month text
     * and a four-digit year, joined by hyphens.
     */
    public static final String DATE_FORMAT = "dd-MMM-yyyy";
    public static final int MAX_PHOTO_DIMENSION = 1000;
    /**
     * Both of these int codes equal 2. They are separate from the SETTINGS_DEVICE_TYPE and
     * SETTINGS_APP_TYPE constants further down, which are string key names used for lookup.
     */
    public static final int DEVICE_TYPE = 2;
    public static final int APP_TYPE = 2;
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String SHARED_PREFERENCES = "sharedPreferences";
    public static final int MIN_PASSWORD_LENGTH = 4;
    /**
     * The three submenu type codes are 0, 1 and 2. They must stay distinct, since each type is
     * told apart from the others only by its number.
     */
    public static final int SUBMENU_TYPE_ORIGINAL = 0;
    public static final int SUBMENU_TYPE_IMAGETEXT = 1;
    public static final int SUBMENU_TYPE_FULLIMAGE = 2;

    /**
     * Method suffixes that are appended to WEBSERVICE_URL. Each begins with "/" and is case-exact,
     * so the sections call, for example, becomes the base address followed by "/GetSections".
     */
    public static final String WEBSERVICE_METHOD_GET_SECTIONS = "/GetSections";
    public static final String WEBSERVICE_METHOD_GET_SECTION_CONTENT = "/GetSectionContentBySectionId";
    public static final String WEBSERVICE_METHOD_GET_VENUES = "/GetVenues";
    public static final String WEBSERVICE_METHOD_GET_EVENTS = "/GetEvents";
    public static final String WEBSERVICE_METHOD_GET_GUESTLISTS = "/GetGuestlists";
    public static final String WEBSERVICE_METHOD_GET_ADVERTS = "/GetAdvertisements";
    public static final String WEBSERVICE_METHOD_GET_GALLERIES = "/GetGalleries";
    public static final String WEBSERVICE_METHOD_GET_PHOTOS = "/GetPhotosByGalleryId";
    public static final String WEBSERVICE_METHOD_GET_METADATA = "/GetMetadata";
    public static final String WEBSERVICE_METHOD_ADD_USER = "/AddUser";
    public static final String WEBSERVICE_METHOD_UPDATE_USER = "/UpdateUser";
    public static final String WEBSERVICE_METHOD_GET_USER = "/GetUser";
    public static final String WEBSERVICE_METHOD_AUTHENTICATE_USER = "/ValidateUser";
    public static final String WEBSERVICE_METHOD_POST_PHOTO = "/AddPhoto";
    public static final String WEBSERVICE_METHOD_POST_CHECKIN = "/AddCheckin";
    public static final String WEBSERVICE_METHOD_POST_PURCHASE = "/AddPurchase";
    public static final String WEBSERVICE_METHOD_POST_GUESTLIST_REQUEST = "/AddGuestlistRequest";
    public static final String WEBSERVICE_METHOD_POST_INVITATION = "/AddInvitation";
    public static final String WEBSERVICE_METHOD_POST_FORM = "/PostForm";
    public static final String WEBSERVICE_METHOD_GET_FORM_BY_SECTION_ID = "/GetFormBySectionId";
    public static final String WEBSERVICE_METHOD_DEVICE_HANDSHAKE = "/DeviceHandshake";
    public static final String WEBSERVICE_METHOD_LOG_ACTIONS = "/LogEvents";
    public static final String WEBSERVICE_METHOD_POST_APP_SHARE = "/AddAppShare";
    public static final String WEBSERVICE_METHOD_GET_LOYALTY_ACTIONS = "/GetLoyaltyActions";
    public static final String WEBSERVICE_METHOD_GET_LOYALTY_VOUCHERS = "/GetLoyaltyVouchers";
    public static final String WEBSERVICE_METHOD_POST_LOYALTY_USER_REDEMPTION = "/AddLoyaltyUserRedemption";
    public static final String WEBSERVICE_METHOD_GET_LOYALTY_USER_POINTS = "/GetLoyaltyUserPoints";
    public static final String WEBSERVICE_METHOD_POST_REGISTER_REMOTE_NOTIFICATIONS_DEVICE_TOKEN = "/RegisterRemoteNotificationsDeviceToken";
    public static final int WEBSERVICE_MAX_SESSION_RETRIES = 2;

    /**
     * This has the same text, "Settings", as SETTINGS_ROOT below. They are separate constants, so
     * changing one leaves the other unchanged.
     */
    public static final String METADATA_SETTINGS_KEY = "Settings";
    public static final String METADATA_SECTIONS_KEY = "Sections";

    /**
     * Key names read from section attributes. Only the string value matters: renaming a constant
     * is harmless, but changing its text changes which attribute is found.
     */
    public static final String SECTION_ATTRIBUTE_NAME_SUBJECT = "Subject";
    public static final String SECTION_ATTRIBUTE_NAME_TOEMAIL = "ToEmail";
    public static final String SECTION_ATTRIBUTE_NAME_APPSHAREDSECTIONID = "AppSharedSectionId";
    public static final String SECTION_ATTRIBUTE_NAME_URL = "Url";
    public static final String SECTION_ATTRIBUTE_NAME_HEADERIMAGEURL = "HeaderImageUrl";
    public static final String SECTION_ATTRIBUTE_NAME_HEADERIMAGESCROLLABLE = "HeaderImageScrollable";
    public static final String SECTION_ATTRIBUTE_NAME_PURCHASEVALUELABEL = "PurchaseValueLabel";
    public static final String SECTION_ATTRIBUTE_NAME_STYLEID = "StyleId";
    public static final String SECTION_ATTRIBUTE_NAME_STYLEIMAGEHEIGHT = "StyleImageHeight";
    public static final String SECTION_ATTRIBUTE_NAME_STYLEIMAGEWIDTH = "StyleImageWidth";
    public static final String SECTION_ATTRIBUTE_NAME_STYLEROWHEIGHT = "StyleRowHeight";
    public static final String SECTION_ATTRIBUTE_NAME_STYLETITLEMAXLINES = "StyleTitleMaxLines";
    public static final String SECTION_ATTRIBUTE_NAME_STYLESUBTITLEMAXLINES = "StyleSubtitleMaxLines";

    /**
     * Names of the settings object and of its nested colours object, under which the keys below
     * are looked up.
     */
    public static final String SETTINGS_ROOT = "Settings";
    public static final String SETTINGS_COLOURS_ROOT = "Colours";

    public static final String SETTINGS_APP_NAME = "AppName";
    public static final String SETTINGS_APPKEY = "AppKey";
    public static final String SETTINGS_APP_STORE_URL = "AppStoreUrl";
    public static final String SETTINGS_MARKETING_CONSENT_SHOW = "MarketingConsentShow";
    public static final String SETTINGS_MARKETING_CONSENT_PRE_CHECKED = "MarketingConsentPreChecked";
    public static final String SETTINGS_MARKETING_CONSENT_TEXT = "MarketingConsentText";
    public static final String SETTINGS_TERMS_AGREE_SHOW = "TermsAgreeShow";
    public static final String SETTINGS_TERMS_AGREE_SECTION_ID = "TermsAgreeSectionId";
    public static final String SETTINGS_FB_PLACE_ID = "FBPlaceId";
    public static final String SETTINGS_ASK_CONSENT_PHOTO = "AskConsentPhoto";
    public static final String SETTINGS_FB_CHECKIN_MESSAGE_REQUIRED = "FBCheckinMessageRequired";
    public static final String SETTINGS_FB_CAN_READ_STREAM = "FBCanReadStream";
    public static final String SETTINGS_FB_APP_ID = "FBAppId";
    public static final String SETTINGS_FB_LOCAL_APP_ID = "FBLocalAppId";
    public static final String SETTINGS_RESET_FAECBOOK = "ResetFacebook";
    public static final String SETTINGS_SHOW_LOGIN_AT_LAUNCH = "ShowLoginAtLaunch";
    public static final String SETTINGS_APP_TYPE = "AppType";
    public static final String SETTINGS_DEVICE_TYPE = "DeviceType";

    /**
     * Colour key names under SETTINGS_COLOURS_ROOT. As with the other keys, the string is what
     * matters, and several constants further down reuse strings defined here.
     */
    public static final String SETTINGS_COLOUR_PALETTE = "ColourPalette";
    public static final String SETTINGS_COLOURS_TAB_TINT_COLOUR = "TabTintColour";
    public static final String SETTINGS_COLOURS_TAB_BAR_TINT_COLOUR = "TabBarTintColour";
    public static final String SETTINGS_COLOURS_VIEW_BACKGROUND_COLOUR = "ViewBackgroundColour";
    public static final String SETTINGS_COLOURS_VIEW_BACKGROUND_LIGHT_COLOUR = "ViewBackgroundLightColour";
    public static final String SETTINGS_COLOURS_TABLE_CELL_TITLE_TEXT_COLOUR = "TableCellTitleTextColour";
    public static final String SETTINGS_COLOURS_TABLE_CELL_SUBTITLE_TEXT_COLOUR = "TableCellSubtitleTextColour";
    public static final String SETTINGS_COLOURS_VIEW_BODY_TEXT_COLOUR = "ViewBodyTextColour";
    public static final String SETTINGS_COLOURS_TABLE_VIEW_SECTION_HEADER_BACKGROUND_COLOUR = "TableViewSectionHeaderBackgroundColour";
    public static final String SETTINGS_COLOURS_TABLE_VIEW_SECTION_HEADER_TEXT_COLOUR = "TableViewSectionHeaderTextColour";
    public static final String SETTINGS_COLOURS_TABLE_CELL_BACKGROUND_COLOUR = "TableCellBackgroundColour";
    /**
     * This key and the textView, viewHint and navDrawer keys below start with a lowercase letter,
     * unlike most keys here. The string is the lookup key, so its case is part of it.
     */
    public static final String SETTINGS_COLOURS_TABLE_CELL_HIGHLIGHT_BOX_BACKGROUND_COLOUR = "tableCellHighlightBoxBackgroundColour";
    public static final String SETTINGS_COLOURS_SUB_MENU_TABLE_CELL_ALTERNATE_TITLE_TEXT_COLOUR = "SubMenuTableCellAlternateTitleTextColour";
    public static final String SETTINGS_COLOURS_SUB_MENU_TABLE_CELL_TITLE_TEXT_COLOUR = "SubMenuTableCellTitleTextColour";
    public static final String SETTINGS_COLOURS_SUB_MENU_TABLE_CELL_ALTERNATE_SUBTITLE_TEXT_COLOUR = "SubMenuTableCellAlternateSubTitleTextColour";
    public static final String SETTINGS_COLOURS_SUB_MENU_TABLE_CELL_SUBTITLE_TEXT_COLOUR = "SubMenuTableCellSubTitleTextColour";
    public static final String SETTINGS_COLOURS_TABLE_BACKGROUND_COLOUR = "TableBackgroundColour";
    public static final String SETTINGS_COLOURS_TABLE_CELL_ALTERNATE_TITLE_TEXT_COLOUR = "TableCellAlternateTitleTextColour";
    public static final String SETTINGS_COLOURS_TABLE_CELL_ALTERNATE_SUBTITLE_TEXTCOLOUR = "TableCellAlternateSubtitleTextColour";
    public static final String SETTINGS_COLOURS_TABLE_CELL_ALTERNATE_BACKGROUND_COLOUR = "TableCellAlternateBackgroundColour";
    public static final String SETTINGS_COLOURS_BUTTON_TEXT_COLOUR = "ButtonTextColour";
    public static final String SETTINGS_COLOURS_BUTTON_BACKGROUND_COLOUR = "ButtonBackgroundColour";
    /**
     * This reuses "TabTintColour", the same string as SETTINGS_COLOURS_TAB_TINT_COLOUR, so the
     * navigation bar tint and the tab tint read one setting.
     * SETTINGS_COLOURS_LOYALTY_CONTAINER_BORDER_COLOUR below does the same.
     */
    public static final String SETTINGS_COLOURS_NAVIGATION_BAR_TINT_COLOUR = "TabTintColour";
    public static final String SETTINGS_COLOURS_PULL_TO_REFRESH_ARROW_IMAGE_NAME = "PullToRefreshArrowImageName";
    public static final String SETTINGS_COLOURS_TEXTVIEW_BACKGROUND_COLOUR = "textViewBackgroundColour";
    public static final String SETTINGS_COLOURS_TEXTVIEW_BORDER_COLOUR = "textViewBorderColour";
    public static final String SETTINGS_COLOURS_TEXTVIEW_TEXT_COLOUR = "textViewTextColour";
    public static final String SETTINGS_COLOURS_TEXTVIEW_TEXT_COLOUR_HINT = "textViewTextColourHint";
    public static final String SETTINGS_COLOURS_VIEW_HINT_TEXT_COLOUR = "viewHintTextColour";
    public static final String SETTINGS_COLOURS_NAV_DRAWER_BACKGROUND_COLOUR = "navDrawerBackground";
    /**
     * This key uses an underscore and lowercase letters, unlike its neighbours. Its separators and
     * case are part of the key.
     */
    public static final String SETTINGS_COLOURS_CANCEL_BUTTON_BACKGROUND_COLOUR = "cancel_button";
    /**
     * The loyalty container constants have no keys of their own. Background, title and body map to
     * the table cell background, title text and subtitle text keys, so loyalty styling follows
     * those table cell settings.
     */
    public static final String SETTINGS_COLOURS_LOYALTY_CONTAINER_BACKGROUND_COLOUR = "TableCellBackgroundColour";
    public static final String SETTINGS_COLOURS_LOYALTY_CONTAINER_TITLE_TEXT_COLOUR = "TableCellTitleTextColour";
    public static final String SETTINGS_COLOURS_LOYALTY_CONTAINER_BODY_TEXT_COLOUR = "TableCellSubtitleTextColour";
    public static final String SETTINGS_COLOURS_LOYALTY_CONTAINER_BORDER_COLOUR = "TabTintColour";
    /**
     * This holds the same "TintColour" string as SETTINGS_COLOURS_TINT_COLOUR, so both resolve to
     * one setting.
     */
    public static final String SETTINGS_COLOURS_TITLE_TEXT_COLOUR = "TintColour";
    public static final String SETTINGS_COLOURS_FACEBOOK_BACKGROUND_COLOUR = "FacebookBackgroundColour";
    public static final String SETTINGS_COLOURS_FACEBOOK_TEXT_COLOUR = "FacebookTextColour";
    /**
     * Three constants hold "BarTintColour": the app bar background, the bar tint and the status
     * bar style. All three therefore resolve to a single setting value.
     */
    public static final String SETTINGS_COLOURS_APPBAR_BACKGROUND_COLOUR = "BarTintColour";
    public static final String SETTINGS_COLOURS_BAR_TINT_COLOUR = "BarTintColour";
    public static final String SETTINGS_COLOURS_TINT_COLOUR = "TintColour";
    public static final String SETTINGS_COLOURS_STATUS_BAR_STYLE = "BarTintColour";
}
