/*
 * Provides static lookups over the settings and colour lists held by the EllaDexRunner singleton,
 * and picks the side-menu sections from its section list. Most getters come in pairs: a
 * no-argument form that reads the current list from the singleton, and a list form that works on
 * any given list. Keys match case-insensitively and the first match wins. A missing key gives
 * false, an empty string or 0, unless a default is passed. The colour helpers turn a colour name
 * into a configured colour string, a colour resource, or a fixed hex fallback.
 */
package com.elladex.android.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Colours;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.Setting;
import com.elladex.android.enums.DefaultColourResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppSettings {


    //region Get Settings List values
    public static boolean getShowLoginAtLaunch(){
        return AppSettings.getShowLoginAtLaunch(EllaDexRunner.getInstance().getSettings());
    }
    /**
     * Like the other list forms, this expects a non-null list; an empty list gives the default.
     */
    public static boolean getShowLoginAtLaunch(List<Setting> settings){
        return getSettingBoolean("ShowLoginAtLaunch", settings);
    }

    public static boolean getAskConsentPhoto(){
        return AppSettings.getAskConsentPhoto(EllaDexRunner.getInstance().getSettings());
    }
    public static boolean getAskConsentPhoto(List<Setting> settings){
        return getSettingBoolean("AskConsentPhoto", settings);
    }

    public static boolean getMarketingConsentShow(){
        return getMarketingConsentShow(EllaDexRunner.getInstance().getSettings());
    }
    public static boolean getMarketingConsentShow(List<Setting> settings){
        return getSettingBoolean("MarketingConsentShow", settings);
    }
    public static String getMarketingConsentText(){
        return getMarketingConsentText(EllaDexRunner.getInstance().getSettings());
    }
    public static String getMarketingConsentText(List<Setting> settings){
        return getSettingString("MarketingConsentText", settings);
    }
    public static boolean getMarketingConsentPreChecked(){
        return getMarketingConsentPreChecked(EllaDexRunner.getInstance().getSettings());
    }
    public static boolean getMarketingConsentPreChecked(List<Setting> settings){
        return getSettingBoolean("MarketingConsentPreChecked", settings);
    }

    public static boolean getTermsAgreeShow(){
        return getTermsAgreeShow(EllaDexRunner.getInstance().getSettings());
    }
    public static boolean getTermsAgreeShow(List<Setting> settings){
        return getSettingBoolean("TermsAgreeShow", settings);
    }
    public static int getTermsAgreeSectionId(){
        return getTermsAgreeSectionId(EllaDexRunner.getInstance().getSettings());
    }
    public static int getTermsAgreeSectionId(List<Setting> settings){
        // Returns 0 when the setting is missing or has no integer value.
        return getSettingInt("TermsAgreeSectionId", settings);
    }

    //endregion

    public static ColorDrawable processColourRtnDrawable(Context context, String colourName) {
        ColorDrawable clrDrawable = new ColorDrawable();
        // A configured colour string wins; a colour resource is looked up only when none exists.
        String clrName = AppSettings.getColourName(colourName);
        if (clrName.equalsIgnoreCase("") == false) {
            clrDrawable = new ColorDrawable(Color.parseColor(clrName));
        } else {
            String myResName = colourName;
            //special case for lowercasing first character:
            char[] stringArray = myResName.toCharArray();
            // Resource names start in lower case, so 'ViewBackgroundColour' is looked up as
            // 'viewBackgroundColour'. colourName needs at least one character, or this indexing
            // throws.
            stringArray[0] = Character.toLowerCase(stringArray[0]);
            myResName = new String(stringArray);
            // getIdentifier returns 0 when no colour resource has that name.
            int myResId = context.getResources().getIdentifier(myResName, "color", context.getPackageName());
            clrDrawable = new ColorDrawable(ContextCompat.getColor(context, myResId));
        }
        return clrDrawable;
    }

    public static ColourCode processColourRtnModel(Context context, String colourName, DefaultColourResource defColRes) {
        ColourCode cCode = new ColourCode();

            // USE_RESOURCE fills only the resource id; every other value fills only the colour
            // name. Callers therefore test getResId first, as WebViewFragment does.
            if (defColRes.name().equalsIgnoreCase(DefaultColourResource.USE_RESOURCE.toString())) {
                String myResName = colourName;
                //special case for lowercasing first character:
                char[] stringArray = myResName.toCharArray();
                stringArray[0] = Character.toLowerCase(stringArray[0]);
                myResName = new String(stringArray);
                int mResId = context.getResources().getIdentifier(myResName, "color", context.getPackageName());
                cCode.setResId(mResId);
            } else {
                String clrName = AppSettings.getColourName(colourName);
            // With no configured colour, the enum picks a hex fallback: BACKGROUND_DARK gives
            // '#000000' and GREY gives '#999999'. A value not listed here leaves the name empty.
            if (clrName.equalsIgnoreCase("")){
                if (defColRes.name().equalsIgnoreCase(DefaultColourResource.BACKGROUND_DARK.toString()))
                    clrName = "#000000";
                else if (defColRes.name().equalsIgnoreCase(DefaultColourResource.BACKGROUND_LIGHT.toString()))
                    clrName = "#FFFFFF";
                else if (defColRes.name().equalsIgnoreCase(DefaultColourResource.FOREGROUND.toString()))
                    clrName = "#FFFFFF";
                else if (defColRes.name().equalsIgnoreCase(DefaultColourResource.BLACK.toString()))
                    clrName = "#000000";
                else if (defColRes.name().equalsIgnoreCase(DefaultColourResource.WHITE.toString()))
                    clrName = "#FFFFFF";
                else if (defColRes.name().equalsIgnoreCase(DefaultColourResource.GREY.toString()))
                    clrName = "#999999";
                else if (defColRes.name().equalsIgnoreCase(DefaultColourResource.HINT_TEXT.toString()))
                    clrName = "#00B3FF";
            }
            cCode.setClrName(clrName);
        }
        return cCode;
    }

    public static String getColourName(String colourName) {
        return getColourName(EllaDexRunner.getInstance().getColours(), colourName);
    }

    public static String getColourName(List<Colours> colours, String colourName) {
        return getColourString(colours, colourName);
    }

    /**
     * Returns "" for an empty list or an unknown key, otherwise the entry's Value.
     */
    public static String getColourString(List<Colours> colours, String key) {
        String s = "";
        if (colours.size() == 0)
            return s;
        Colours clr = getColour(colours, key);
        if (clr == null)
            return s;
        return clr.Value;
    }

    /**
     * Scans in list order and returns the first key that matches ignoring case, or null if none
     * does.
     */
    public static Colours getColour(List<Colours> colours, String key) {
        for (Colours clr : colours) {
            if (clr.Key.equalsIgnoreCase(key)) {
                return clr;
            }
        }
        return null;
    }

    public static boolean getFBCheckinMessageRequired(){
        return getFBCheckinMessageRequired(EllaDexRunner.getInstance().getSettings());
    }

    public static boolean getFBCheckinMessageRequired(List<Setting> settings){
        // Unlike the other boolean settings, this one defaults to true when it is absent.
        return getSettingBoolean("FBCheckinMessageRequired", settings, true);
    }

    public static boolean getFBCanReadStream(){
        return getFBCanReadStream(EllaDexRunner.getInstance().getSettings());
    }

    public static boolean getFBCanReadStream(List<Setting> settings){
        return getSettingBoolean("FBCanReadStream", settings, false);
    }


    //region Settings value helper methods
    public static String getSettingString(String key, List<Setting> settings) {
        String s = "";
        Setting st = getSetting(key, settings);
        if (st == null)
            return s;
        return st.Value;
    }

    public static boolean getSettingBoolean(String key, List<Setting> settings) {
        return getSettingBoolean(key, settings, false);
    }

    /**
     * The default applies only when the key is absent; a setting that is present always answers
     * through getBoolean.
     */
    public static boolean getSettingBoolean(String key, List<Setting> settings, boolean defaultValue) {
        boolean b = defaultValue;
        Setting st = getSetting(key, settings);
        if (st == null)
            return b;
        return st.getBoolean();
    }

    public static int getSettingInt(String key, List<Setting> settings) {
        int i = 0; //default value

        Setting st = getSetting(key, settings);
        if (st == null)
            return i;
        Integer iStr = st.getInteger();
        if (iStr == null)
            return i;
        return iStr.intValue();
    }


    /**
     * Returns the first entry whose Key equals key ignoring case, or null if there is none.
     */
    public static Setting getSetting(String key, List<Setting> settings) {
        for (Setting st : settings) {
            if (st.Key.equalsIgnoreCase(key)) {
                return st;
            }
        }
        return null;
    }
    //endregion

    public static ArrayList<Section> getPopulateSideMenu(){
        // Stays an empty list unless a side-menu section exists.
        List<Section> mSections = EllaDexRunner.getInstance().getSections();
        int sideMenuId = getSectionSideMenu(mSections);
        ArrayList<Section> items = new ArrayList<Section>();
        if (sideMenuId > 0) {
            items = getSectionSideMenuItems(sideMenuId, mSections);
        }
        return items;
    }

    public static int getSectionSideMenu(List<Section> sections){

        int sideMenuId = 0;
        for (Section section : sections) {
            // The first section with type id 12 is taken as the side-menu parent. Its id is
            // returned, or 0 if there is none.
            if (section.getSectionTypeId() == 12) {
                sideMenuId = section.getSectionId();
                break;
            }
        }
        return sideMenuId;
    }

    public static ArrayList<Section> getSectionSideMenuItems(int parentSectionId, List<Section> sections){
        ArrayList<Section> items = new ArrayList<Section>();
        for (Section section : sections) {
            // Collects only direct children, in list order; deeper descendants are not included.
            if (section.getParentSectionId() == parentSectionId) {
                items.add(section);
            }
        }
        return items;
    }
}
