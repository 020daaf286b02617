/*
 * Lists the integer fault codes a web call can report. 0 means no fault and -1 an unknown one. The
 * 9x codes concern the session or token, the 5xx codes accounts, 1001 guest lists, and the 2xxx
 * codes loyalty.
 */
package com.elladex.android.enums;

public interface WebFaultCode {

    static final int NO_FAULT = 0;

    static final int UNKNOWN = -1;

    static final int INVALID_SESSION = 99;

    static final int INVALID_AUTHENTICATION_TOKEN = 94;

    static final int GUESTLIST_CLOSED = 1001;

    /**
     * Loyalty action faults run from 2001 to 2004 and redemption faults from 2015 to 2018. No
     * constant here covers the values in between.
     */
    static final int LOYALTY_ACTION_DISABLED = 2001;
    static final int LOYALTY_ACTION_LIMITED_REACHED = 2002;
    static final int LOYALTY_ACTION_PROXIMITY_EXCEEDED = 2003;
    static final int LOYALTY_ACTION_INVALID_VALIDATION_CODE = 2004;
    static final int LOYALTY_USER_REDEMPTION_VOUCHER_INACTIVE = 2015;
    static final int LOYALTY_USER_REDEMPTION_OUTSIDE_TIMEFRAME = 2016;
    static final int LOYALTY_USER_REDEMPTION_LIMIT_REACHED = 2017;
    static final int LOYALTY_USER_REDEMPTION_INSUFFICIENT_POINTS = 2018;

    static final int ACCOUNT_EMAIL_ALREADY_REGISTERED = 501;
    static final int ACCOUNT_LINKED_ACCOUNT_ALREADY_REGISTERED = 502;
    static final int USER_AUTHENTICATION_FAILED = 503;
}
