package com.elladex.android.entities;

import com.google.android.gms.maps.model.LatLng;
import com.elladex.android.helpers.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Venue {
    public int VenueId;
    public String VenueName;
    public String BuildingName;

    public String StreetNo;
    public String StreetName;

    public String AddressLine2;
    public String Town;
    public String Region;
    public String RegionGroup;
    public String Postcode;
    public String Country;

    public int TownId;
    /**
     * Set from the Loc string through Utils.WKTToLatLng rather than from separate coordinate keys.
     */
    public LatLng Location;

    public String WebsiteUrl;

    public String Email;
    public String Phone;

    public String FBPageId;
    public String FBPlaceId;

    public String ThumbnailImageUrl;
    public int ThumbnailImageWidth;
    public int ThumbnailImageHeight;

    public Venue() {
    }

    /**
     * Every key is required, so a missing one throws JSONException; a null object leaves all
     * fields at their defaults, including a null Location.
     */
    public Venue(JSONObject jVenue) throws JSONException {
        if (jVenue != null) {
            try {
                this.VenueId = jVenue.getInt("Id");
                this.VenueName = jVenue.getString("Name");

                this.BuildingName = jVenue.getString("Bld");
                this.StreetNo = jVenue.getString("StNo");
                this.StreetName = jVenue.getString("St");

                this.AddressLine2 = jVenue.getString("Add2");
                this.Town = jVenue.getString("Town");
                this.Region = jVenue.getString("Region");
                this.RegionGroup = jVenue.getString("RegionGroup");
                this.Postcode = jVenue.getString("PC");
                this.Country = jVenue.getString("Co");

                this.TownId = jVenue.getInt("TId");

                this.Location = Utils.WKTToLatLng(jVenue.getString("Loc"));

                this.WebsiteUrl = jVenue.getString("Web");

                this.Email = jVenue.getString("Email");
                this.Phone = jVenue.getString("Phone");

                this.FBPageId = jVenue.getString("FBPageId");
                this.FBPlaceId = jVenue.getString("FBPlaceId");

                this.ThumbnailImageUrl = jVenue.getString("ITh");
                this.ThumbnailImageWidth = jVenue.getInt("IThW");
                this.ThumbnailImageHeight = jVenue.getInt("IThH");

            } catch (JSONException ex) {
                throw ex;
            }
        }
    }

    /**
     * Joins the parts as "StreetNo StreetName, AddressLine2, Town, Region" and drops StreetNo or
     * AddressLine2, with its separator, when it is empty. With StreetNo "4", StreetName "A", an
     * empty AddressLine2, Town "B" and Region "C", the result is "4 A, B, C". StreetNo and
     * AddressLine2 must not be null.
     */
    public String getConcatenatedAddress() {
        String result = "";
        if (StreetNo.length() > 0)
            result += StreetNo + " ";
        result += StreetName + ", ";
        if (AddressLine2.length() > 0)
            result += AddressLine2 + ", ";
        result += Town + ", " + Region;
        return result;
    }

}
