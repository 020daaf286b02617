/*
 * Helpers for form input checks, SHA-256 hashing, JSON date strings, WKT points, the keyboard,
 * intent lookup and loading images. isEmail and isString sort a raw string by the null, blank and
 * trim options and return a small result object. validateEmail and validateString read an
 * EditText, call those checks, then recolour the field and call the inherited showSnackbar, so
 * they need an instance of this BaseActivity subclass. generateSHA256 passes through hashString
 * and convertByteArrayToHexString. getRotatedAndScaledBitmap decodes an image in two passes and
 * calls getImageOrientation for the rotation.
 */
package com.elladex.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.elladex.android.UIApplication;
import com.elladex.android.activities.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils extends BaseActivity {

    private static final String TAG = "HelperActivity.Utils";

    /**
     * Starts as not valid with a null email; isEmail changes these fields only on the paths it
     * accepts, so a rejected input keeps the defaults unless it was non-blank.
     */
    public static class EmailResult {
        public boolean isValid = false;
        public String email = null;
    }

    /**
     * Passing 0 for errorMessageResource or any colour skips that step. The returned value is
     * exactly the isEmail result, so callers read the accepted address from result.email, not from
     * the field.
     */
    public EmailResult validateEmail(RelativeLayout rootView, EditText editText, boolean focusIfInvalid,
                                     int errorMessageResource, int validColor, int invalidColor, int validHintColor, int invalidHintColor,
                                     boolean isNullAllowed, boolean isBlankAllowed, boolean isResultTrimmed) {
        Editable editable = editText.getText();
        String string = (editable != null) ? editable.toString() : null;    // Get whatever is currently entered.
        EmailResult result = Utils.isEmail(string, isNullAllowed, isBlankAllowed, isResultTrimmed);
        if (!result.isValid) {
            if (focusIfInvalid) editText.requestFocus();

            if (errorMessageResource != 0) {
                showSnackbar(UIApplication.getAppContext().getResources().getString(errorMessageResource), rootView);
            }

            if (invalidColor != 0) editText.setTextColor(invalidColor);
            // The text is cleared, the hint colour changed, then the string read at the start is
            // put back, so the field's content ends as it began.
            if (invalidHintColor != 0) {
                editText.setText("");
                editText.setHintTextColor(invalidHintColor);
                editText.setText(string);
            }
        }
        else {
            if (validColor != 0) editText.setTextColor(validColor);
            if (validHintColor != 0) {
                editText.setText("");
                editText.setHintTextColor(validHintColor);
                editText.setText(string);
            }
        }
        return result;
    }

    /**
     * Null is valid only with isNullAllowed (email null). "" is valid only with isBlankAllowed
     * (email ""). Whitespace such as "  " is valid only with isBlankAllowed, giving "" when
     * trimmed or "  " otherwise. Any other input is tested against the pattern after trimming.
     */
    public static EmailResult isEmail(String testString, boolean isNullAllowed, boolean isBlankAllowed, boolean isResultTrimmed) {
        EmailResult mEmailResult = new EmailResult();
        if (testString != null) {    // There is a potential string to be tested.
            if (!testString.isEmpty()) { // Check if the string is empty.
                String trimmedString = testString.trim();
                if (!trimmedString.isEmpty()) {
                    String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
                    Pattern regex = Pattern.compile(check);
                    Matcher matcher = regex.matcher(trimmedString);

                    // email is filled whether or not the pattern matches, so a non-blank invalid
                    // input still returns its text with isValid false.
                    if (isResultTrimmed) {
                        mEmailResult.email = trimmedString; // Return a trimmed string.
                        mEmailResult.isValid = matcher.matches();
                    } else {
                        mEmailResult.email = testString; // Return the test string.
                        mEmailResult.isValid = matcher.matches();
                    }
                } else {
                    if (isBlankAllowed) { // Is it allowed to return a blank string?
                        if (isResultTrimmed) {
                            mEmailResult.email = trimmedString; // Return a trimmed string.
                            mEmailResult.isValid = true;
                        } else {
                            mEmailResult.email = testString; // Return the test string.
                            mEmailResult.isValid = true;
                        }
                    }
                }
            } else { // Deal with when String is empty.
                if (isBlankAllowed) { // Is it allowed to return a blank string?
                    mEmailResult.email = testString; // Return the test string.
                    mEmailResult.isValid = true;
                }
            }
        } else { // Deal with when String is null.
            if (isNullAllowed) { // Is it allowed to return a null string?
                mEmailResult.email = null;
                mEmailResult.isValid = true;
            }
        }
        return mEmailResult;
    }

    /**
     * isBlank reports null or empty input even when isValid is false, letting callers tell a
     * missing value from one that was refused.
     */
    public static class StringResult {
        public boolean isValid = false;
        public boolean isBlank = false;
        public String string = null;
    }

    /**
     * Works like validateEmail, with the same meaning for 0 colours and resources, but checks with
     * isString instead of the email pattern.
     */
    public StringResult validateString(RelativeLayout rootView, EditText editText, boolean focusIfInvalid,
                                       int errorMessageResource, int validColor, int invalidColor, int validHintColor, int invalidHintColor,
                                       boolean isNullAllowed, boolean isBlankAllowed, boolean isResultTrimmed) {
        Editable editable = editText.getText();
        String string = (editable != null) ? editable.toString() : null;    // Get whatever is currently entered.
        StringResult result = Utils.isString(string, isNullAllowed, isBlankAllowed, isResultTrimmed);
        if (!result.isValid) {
            if (focusIfInvalid) editText.requestFocus();

            if (errorMessageResource != 0) {
                showSnackbar(UIApplication.getAppContext().getResources().getString(errorMessageResource), rootView);
            }

            if (invalidColor != 0) editText.setTextColor(invalidColor);
            if (invalidHintColor != 0) {
                editText.setText("");
                editText.setHintTextColor(invalidHintColor);
                editText.setText(string);
            }
        }
        else {
            if (validColor != 0) editText.setTextColor(validColor);
            if (validHintColor != 0) {
                editText.setText("");
                editText.setHintTextColor(validHintColor);
                editText.setText(string);
            }
        }
        return result;
    }

    /**
     * Any text that is not blank after trimming is valid, returned trimmed or as given. Null sets
     * isBlank and is valid only with isNullAllowed. "" sets isBlank and is valid only with
     * isBlankAllowed.
     */
    public static StringResult isString(String testString, boolean isNullAllowed, boolean isBlankAllowed, boolean isResultTrimmed) {
        StringResult mStringResult = new StringResult();
        if (testString != null) {
            if (!testString.isEmpty()) {
                String trimmedString = testString.trim();
                if (!trimmedString.isEmpty()) {
                    if (isResultTrimmed) {
                        mStringResult.string = trimmedString; // Return a trimmed string.
                        mStringResult.isValid = true;
                    }
                    else {
                        mStringResult.string = testString; // Return the test string.
                        mStringResult.isValid = true;
                    }
                }
                else {
                    // Whitespace-only input is valid only with isBlankAllowed. isBlank is set here
                    // only on the trimmed path, which returns ""; the untrimmed path returns the
                    // spaces with isBlank left false.
                    if (isBlankAllowed) {
                        if (isResultTrimmed) {
                            mStringResult.isBlank = true;
                            mStringResult.string = trimmedString; // Return a trimmed string.
                            mStringResult.isValid = true;
                        }
                        else {
                            mStringResult.string = testString; // Return the test string.
                            mStringResult.isValid = true;
                        }
                    }
                }
            }
            else { // Deal with when String is empty.
                mStringResult.isBlank = true;
                if (isBlankAllowed) {
                    mStringResult.string = testString; // Return the test string.
                    mStringResult.isValid = true;
                }
            }
        }
        else { // Deal with when String is null.
            mStringResult.isBlank = true;
            if (isNullAllowed) {
                mStringResult.string = null;
                mStringResult.isValid = true;
            }
        }
        return mStringResult;
    }

    /**
     * Returns 64 lowercase hex characters, or null if the platform lacks SHA-256 or UTF-8. A null
     * message throws NullPointerException, which is not caught here.
     */
    public static String generateSHA256(String message) {
        String signature = null;
        try {
            signature = hashString(message, "SHA-256");
        } catch (Utils.HashGenerationException e) {
            // Leave the signature null.
        }
        return signature;
    }

    public static class HashGenerationException extends Exception {
        public HashGenerationException(String errorMessage, Throwable parent) {
            super(errorMessage, parent);
        }
    }

    /**
     * The message is encoded as UTF-8 before hashing, so the same text gives the same digest on
     * any device. Both lookup failures are wrapped in HashGenerationException.
     */
    private static String hashString(String message, String algorithm) throws HashGenerationException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] hashedBytes = digest.digest(message.getBytes("UTF-8"));
            return convertByteArrayToHexString(hashedBytes);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            throw new HashGenerationException("Could not generate hash from String", ex);
        }
    }

    /**
     * Adding 0x100 makes each byte a three-digit hex number, and dropping the first digit leaves
     * two zero-padded digits. Byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff",
     * then "ff". Null input returns null and an empty array returns "".
     */
    public static final String convertByteArrayToHexString(byte[] source) {
        String result = null;
        if (source != null) {
            result = "";
            for (int b = 0; b < source.length; b++) {
                result += Integer.toString((source[b] & 0xff) + 0x100, 16).substring(1);
            }
        }
        return result;
    }

    /**
     * Starts at 1 so that 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // compareAndSet fails if another thread moved the counter after get, and the loop then
            // retries with the new value, so no two callers receive the same ID.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * The text between "(" and the offset's "+" or "-" (or ")" when there is no offset) must parse
     * as a long. The offset is dropped, so "/Date(1500000000000+0100)/" and
     * "/Date(1500000000000-0500)/" give 1500000000000 ms. A null argument throws
     * NullPointerException.
     */
    public static Date JsonDateToDate(String jsondate) {
        int idx1 = jsondate.indexOf("(");
        // The offset's "-" is looked for past the first digit, after a negative number's sign.
        int idx2 = Math.max(jsondate.indexOf("+"), jsondate.indexOf("-", idx1 + 2));
        // Without an offset the number ends at ")". For example "/Date(-100)/" finds no "-" after
        // position 7, so the text "-100" is parsed, giving 100 ms before the epoch.
        if (idx2 == -1) {
            idx2 = jsondate.indexOf(")");
        }
        String s = jsondate.substring(idx1 + 1, idx2);
        long l = Long.valueOf(s);
        return new Date(l);
    }

    /**
     * Returns Object so that a null date becomes JSONObject.NULL, an explicit JSON null. A date at
     * 1500000000000 ms becomes "/Date(1500000000000)/", which has no offset and reads back
     * unchanged through JsonDateToDate.
     */
    public static Object DateToJsonDate(Date argDate)
    {
        return argDate == null ? JSONObject.NULL : "/Date(" + argDate.getTime() + ")/";
    }

    /**
     * Parses only a WKT POINT with exactly one space between the numbers; upper-casing first lets
     * "point(...)" match too. A null argument throws NullPointerException.
     */
    public static LatLng WKTToLatLng(String aWkt) {
        String temp = aWkt.toUpperCase(Locale.US).trim();

        // Shape overall
        String pat = "^POINT[\\s]*\\(([0-9.-]+) ([0-9.-]+)\\)$";

        if (temp.matches(pat)) {
            // WKT lists x before y, so the first number is longitude and the second latitude:
            // "POINT(10.5 -20.25)" gives LatLng(-20.25, 10.5). Text the pattern accepts that is
            // not a number, such as "1-2", makes parseDouble throw NumberFormatException.
            String lng = temp.replaceAll(pat, "$1");
            String lat = temp.replaceAll(pat, "$2");
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }

        // no match
        return new LatLng(0.0, 0.0);
    }

    /**
     * Does nothing when no view has focus, because hiding needs the focused view's window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is what
     * startActivity with this plain intent would resolve to. Returns true when at least one
     * matches.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns an image whose longer side is maxImageSize, turned by the stored orientation. A
     * maxImageSize of 0 throws ArithmeticException in the integer division below.
     */
    public static Bitmap getRotatedAndScaledBitmap(Context context, Uri imageUri, int maxImageSize) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read and no pixels are allocated; the stream is
        // used up, so it is opened again for the real decode.
        Bitmap bmp = BitmapFactory.decodeStream(is, null, bmOptions);
        is.close();
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image.
        int firstScaleFactor = Math.max(photoW / maxImageSize, photoH / maxImageSize);

        bmOptions.inJustDecodeBounds = false;
        // The integer ratio 4000x3000 against 1024 gives max(3, 2) = 3. The decoder uses a power
        // of two no larger than that, so 2, which decodes 2000x1500. An image smaller than the
        // limit gives 0, decoded at full size.
        bmOptions.inSampleSize = firstScaleFactor;
        is = context.getContentResolver().openInputStream(imageUri);
        bmp = BitmapFactory.decodeStream(is, null, bmOptions);
        is.close();

        // The second factor brings the longer side exactly to the limit: min(1024/2000, 1024/1500)
        // = 0.512 turns 2000x1500 into 1024x768. A smaller image gets a factor above 1 and is
        // enlarged.
        float secondScaleFactor = Math.min(((float) maxImageSize) / bmp.getWidth(), ((float) maxImageSize) / bmp.getHeight());

        int orientation = getImageOrientation(context, imageUri);

        Matrix mat = new Matrix();
        mat.postScale(secondScaleFactor, secondScaleFactor);
        // The rotation is added after the scale, so the scale applies along the unrotated axes and
        // the final bitmap's sides swap for 90 or 270 degrees.
        mat.postRotate(orientation);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
    }

    public static int getImageOrientation(Context context, Uri imageUri) {
        Cursor cursor = context.getContentResolver().query(imageUri,
                new String[] {MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);
        try {
            // No cursor (a file URI) or a count other than one, for example no row, returns 0.
            if (cursor == null || cursor.getCount() != 1) {
                // Expect exactly one row; anything else is reported as upright, 0 degrees.
                return 0;
            }
            cursor.moveToFirst();
            // Column 0 is the only requested column, ORIENTATION, in degrees, and it is passed
            // directly to Matrix.postRotate by the caller.
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
