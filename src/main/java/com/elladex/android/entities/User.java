/*
 * Models an app user: built from a server JSON profile, edited through getters and setters, and
 * passed between Android components as a Parcel. Only the eight profile fields read from JSON
 * cross a Parcel. The login time, password, token, provider and guest list fields are set only by
 * callers and return to their defaults when a User is rebuilt from a Parcel.
 * isValidForRegistration compares the stored password with a hashed confirmation entry.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.Gender;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    /**
     * Private fields are reached through the accessors below; the JSON and Parcel constructors set
     * them directly.
     */
    private int UserId;
    private String Email;
    private String Firstname;
    private String LastName;
    /**
     * Null when the JSON DoB is null; a Parcel stores it as milliseconds, with 0 standing for
     * null.
     */
    private Date DoB;

    public String getMobileNo() {
        return MobileNo;
    }

    public void setMobileNo(String mobileNo) {
        MobileNo = mobileNo;
    }

    private String MobileNo;
    private Gender gender;
    private UserConsent MarketingConsent;

    /**
     * Not read from JSON and not parceled; only setLoggedIn changes it.
     */
    private long LoggedIn;


    private String Password;

    /**
     * Leaves every field at its default; callers fill it through the setters.
     */
    public User() {
    }

    /**
     * A null object leaves every field at its default, including null gender and consent, which
     * writeToParcel writes as null.
     */
    public User(JSONObject jUser) throws JSONException {
        try {
            if (jUser != null) {
                // Id, Email, FName, LName, Ph, Gen and MrkConsent are required; DoB alone may be
                // null.
                this.UserId = jUser.getInt("Id");
                this.Email = jUser.getString("Email");
                this.Firstname = jUser.getString("FName");
                this.LastName = jUser.getString("LName");
                // A JSON null DoB is kept as null rather than being passed to
                // Utils.JsonDateToDate.
                this.DoB = jUser.isNull("DoB") ? null : Utils.JsonDateToDate(jUser.getString("DoB"));
                this.MobileNo = jUser.getString("Ph");
                // Gender and consent come from integer codes, each converted by its enum's
                // fromInteger.
                this.gender = Gender.fromInteger(jUser.getInt("Gen"));
                this.MarketingConsent = UserConsent.fromInteger(jUser.getInt("MrkConsent"));
            }
        } catch (JSONException ex) {
            throw ex;
        }
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getFirstName() {
        return Firstname;
    }

    public void setFirstName(String firstName) {
        this.Firstname = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public long getLoggedIn() {
        return LoggedIn;
    }

    public void setLoggedIn(long loggedIn) {
        LoggedIn = loggedIn;
    }

    public Date getDOB() {
        return DoB;
    }

    public void setDOB(Date DOB) {
        this.DoB = DOB;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public UserConsent getMarketingConsent() {
        return MarketingConsent;
    }

    public void setMarketingConsent(UserConsent marketingConsent) {
        this.MarketingConsent = marketingConsent;
    }

    /**
     * This field and all fields below it are set only through setters and are not written to a
     * Parcel.
     */
    private AccountProvider userAccountProvider;

    public AccountProvider getUserAccountProvider() {
        return userAccountProvider;
    }

    public void setUserAccountProvider(AccountProvider userAccountProvider) {
        this.userAccountProvider = userAccountProvider;
    }

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private String facebookToken;

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }


    private String facebookUserId;

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    private String sk;

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    private int guestlistId;

    public int getGuestlistId() {
        return guestlistId;
    }

    public void setGuestlistId(int guestlistId) {
        this.guestlistId = guestlistId;
    }

    private int people;

    public int getPeople() {
        return people;
    }

    public void setPeople(int people) {
        this.people = people;
    }

    private String comment;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    //region Generic attributes.

    private String providerUserId;

    public String getProviderUserId() {
        return providerUserId;
    }

    public void setProviderUserId(String providerUserId) {
        this.providerUserId = providerUserId;
    }

    private String providerToken;

    public String getProviderToken() {
        return providerToken;
    }

    public void setProviderToken(String providerToken) {
        this.providerToken = providerToken;
    }

    private String providerSecret;

    public String getProviderSecret() {
        return providerSecret;
    }

    public void setProviderSecret(String providerSecret) {
        this.providerSecret = providerSecret;
    }

    private Date tokenExpires;

    public Date getTokenExpires() {
        return tokenExpires;
    }

    public void setTokenExpires(Date tokenExpires) {
        this.tokenExpires = tokenExpires;
    }
    //endregion

    public static boolean isValidForRegistration(User user, String confPass) {
        // Returns false when Password is null. Otherwise it returns true only if Password equals
        // Utils.generateSHA256 applied to confPass, so Password must already hold a digest in that
        // form, not plain text, for a match.
        return user.getPassword() != null ?
                user.getPassword().equals(Utils.generateSHA256(confPass)) : false;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the eight JSON-backed fields, with a null DoB written as 0; the read order in
     * User(Parcel) must stay identical to this.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(UserId);
        dest.writeString(Email);
        dest.writeString(Firstname);
        dest.writeString(LastName);
        dest.writeLong(DoB != null ? DoB.getTime() : 0);
        dest.writeString(MobileNo);
        // gender and MarketingConsent are written by constant name, or as null when not set.
        dest.writeString(gender != null ? gender.name() : null);
        dest.writeString(MarketingConsent != null ? MarketingConsent.name() : null);
    }

    private User(Parcel in) {
        UserId = in.readInt();
        Email = in.readString();
        Firstname = in.readString();
        LastName = in.readString();
        // A value of 0 maps back to null, so a DoB exactly at the epoch instant also reads back as
        // null.
        long dobTicks = in.readLong();
        DoB = dobTicks == 0 ? null : new Date(dobTicks);
        MobileNo = in.readString();
        // A null name gives null, and an unknown name throws IllegalArgumentException.
        String genderName = in.readString();
        gender = genderName == null ? null : Gender.valueOf(genderName);
        String consentName = in.readString();
        MarketingConsent = consentName == null ? null : UserConsent.valueOf(consentName);
    }

    /**
     * Rebuilds a User through the private Parcel constructor; newArray only allocates the array.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };


}
