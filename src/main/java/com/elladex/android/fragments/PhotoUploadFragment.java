/*
 * Lets the user take or pick a photo and previews it rotated and scaled. It then posts the photo
 * with a caption and place to the Facebook "me/photos" graph path and, once that request
 * completes, sends the same image as base64 JPEG with location, caption and consent to
 * WebAPI.addPhoto, showing the loyalty result on a second layout. Both layouts live in one view,
 * and showHideViews swaps between them and records the choice in mCurrentView. Location permission
 * results come back through EventBus as InAppPermissionsEvent: type 3 (asked in onCreateView) only
 * builds the GPS tracker, while type 4 (asked on share) builds it and continues through
 * locationCheck, sharePhoto, addPhotoAPI and onPostExecute. Photo URI, layout, place id, consent
 * flag and loyalty action are saved in onSaveInstanceState and read back in onCreateView and
 * onActivityCreated.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.enums.LoyaltyUserActionStatus;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.events.InAppPermissionsEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Message;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing the PhotoUpload UI
 */
public class PhotoUploadFragment extends BaseFragment {
	/**
	 * Log tag for every Log call in this class.
	 */
	private static final String TAG = "PhotoUploadFragment";

    /* LEVEL 1 Views */
	private TextView mL1TxtTop;
	/**
	 * Preview of the chosen photo; hidden by resetUI and shown again by showPhoto.
	 */
	private ImageView photoImageView;
	private EditText captionEditText;
	private TextView consentText;
	private CheckBox consentCheckBox;
	private Button takePhotoButton;
	private Button choosePhotoButton;
	private Button shareButton;
	private TextView pointsTextView;

	/* LEVEL 2 Views */
	private TextView mL2TxtTop;
	private TextView resultTextView;
	private Button resultSubmitButton;
	
	/* Photo Handling Variables */
	private Uri mCurrentPhotoUri;
	/**
	 * Bundle key for mCurrentPhotoUri; written only when the URI is non-null, so restore checks
	 * containsKey first.
	 */
	static private final String STATE_CURRENT_PHOTO_URI = "CurrentPhotoUri";
	private View rootView;
	/**
	 * Request codes routed by onActivityResult; any other code, including REAUTH_ACTIVITY_CODE,
	 * falls through to the Facebook Session.
	 */
	private final static int CAMERA_ACTIVITY = 1;
	private final static int IMAGE_FILE = 2;
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Publish permissions that sharePhoto requires the active session to hold before it uploads
	 * anything.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Non-null only while an upload is in flight; both onPostExecute and onDestroyView dismiss it
	 * and set it back to null.
	 */
	private ProgressDialog mProgressDialog;

	// Store data here so that we can reapply
	private static final String STATE_CURRENT_LAYOUT = "CurrentLayout";
	/**
	 * Layout id last passed to showHideViews, saved so a recreated fragment shows the same layout.
	 */
	private int mCurrentView;
	static private final String STATE_HAS_PHOTO = "HasPhoto";
	/**
	 * Set false by resetUI and true only at the end of a successful setPic; on restore, true makes
	 * onActivityCreated reload the photo from mCurrentPhotoUri.
	 */
	private Boolean mHasPhoto;
	private static final String STATE_ASK_CONSENT_PHOTO = "AskConsentPhoto";
	/**
	 * Chosen in onActivityCreated, from saved state or AppSettings. When true, the consent
	 * checkbox is shown and its state decides between EXPLICIT and DENIED consent; when false,
	 * consent is IMPLIED.
	 */
	private Boolean mAskConsentPhoto;
	/**
	 * Computed in sharePhoto when the user taps share and sent later by addPhotoAPI.
	 */
	private UserConsent consent;
	
	// Point data - our loyalty action data
	private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";
	/**
	 * Loyalty action of type PHOTO_UPLOAD. Its PointsText is shown as a badge, and a positive
	 * Points value makes locationCheck ask before sharing without a location.
	 */
	private LoyaltyAction loyaltyAction;
	
	// Checkin data
	private GPSTracker mGPS;
	/**
	 * Both zero means no location. locationCheck writes them and addPhotoAPI sends them.
	 */
	private double latitude = 0;
	private double longitude = 0;
	static private final String STATE_FB_PLACE_ID = "FBPlaceId";
	/**
	 * Sent both as the Facebook "place" parameter and as the place id in addPhotoAPI.
	 */
	private String fbPlaceId;
    /**
     * Captured when the upload starts so the later callback sends the caption text from that
     * moment.
     */
    private String caption;


	/**
	 * Inflates the view, applies themed colours, wires the buttons, resets layout 1 to its
	 * no-photo state, resolves the loyalty action and starts the type 3 location permission
	 * request.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photoupload, container, false);
		
		// Registration is paired with the unregister in onDestroyView, so permission events are
		// only handled while this view exists.
		EventBus.getDefault().register(this);

		/* Layout 1 */
		mL1TxtTop = (TextView) view.findViewById(R.id.photoupload_l1_txtTop);
		photoImageView = (ImageView)view.findViewById(R.id.photoupload_l1_image);
		captionEditText = (EditText)view.findViewById(R.id.photoupload_l1_txtCaption);
		consentText = (TextView)view.findViewById(R.id.photoupload_l1_txtConsent);
		consentCheckBox = (CheckBox)view.findViewById(R.id.photoupload_l1_chkConsent);
		takePhotoButton = (Button)view.findViewById(R.id.photoupload_l1_btnTakePhoto);
		choosePhotoButton = (Button)view.findViewById(R.id.photoupload_l1_btnChoosePhoto);
		shareButton = (Button)view.findViewById(R.id.photoupload_l1_btnSharePhoto);
		pointsTextView = (TextView)view.findViewById(R.id.photoupload_l1_txtPoints);
		
		/* Layout 2 */
		mL2TxtTop = (TextView) view.findViewById(R.id.photoupload_l2_txtTop);
		resultTextView = (TextView)view.findViewById(R.id.photoupload_l2_txtMessage);
		resultSubmitButton = (Button)view.findViewById(R.id.photoupload_l2_btnSubmit);
		
		// Apply styling
		ScrollView layoutParent = (ScrollView) view.findViewById(R.id.photoupload_parent);
		// Each themed colour below is handled the same way: a positive resource id wins, otherwise
		// a non-empty colour name goes through Color.parseColor, and otherwise the layout's own
		// colour stays.
		ColourCode rtnCode;

		/* Layout 1 */
		rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ViewBackgroundLightColour", DefaultColourResource.BACKGROUND_LIGHT);
		if (rtnCode.getResId() > 0) {
			// The background takes the resource id directly, whereas the text colours resolve it
			// through ContextCompat.getColor.
			layoutParent.setBackgroundResource(rtnCode.getResId());
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
		}
		rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ViewBodyTextColour", DefaultColourResource.BLACK);
		if (rtnCode.getResId() > 0) {
			mL1TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			mL1TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
		}

		// captionEditText
		Drawable background = captionEditText.getBackground();
		// The caption box background must be a GradientDrawable shape; any other drawable type
		// makes this cast throw ClassCastException.
		GradientDrawable bgShape = (GradientDrawable) background;
		// setStroke takes its width in pixels, so the border stays 2 px whatever the screen
		// density.
		int strokeWidth = 2;
		rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
		if (rtnCode.getResId() > 0) {
			// mutate() gives this view its own drawable state, so recolouring it does not change
			// other views that share the same background resource.
			int bgColor = ContextCompat.getColor(getActivity(), rtnCode.getResId());
			((GradientDrawable) bgShape.mutate()).setColor(bgColor);
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
			((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
		}
		rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewBorderColour", DefaultColourResource.USE_RESOURCE);
		if (rtnCode.getResId() > 0) {
			int clrInt = ContextCompat.getColor(getActivity(), rtnCode.getResId());
			((GradientDrawable) bgShape.mutate()).setStroke(strokeWidth, clrInt);
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
			((GradientDrawable) bgShape.mutate()).setStroke(strokeWidth, Color.parseColor(rtnCode.getClrName()));
		}
		rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
		if (rtnCode.getResId() > 0) {
			captionEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			captionEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
		}
		rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
		if (rtnCode.getResId() > 0) {
			captionEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			captionEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
		}

        // consentText
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ViewBodyTextColour", DefaultColourResource.BLACK);
		if (rtnCode.getResId() > 0) {
			consentText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			consentText.setTextColor(Color.parseColor(rtnCode.getClrName()));
		}

		// consentCheckBox
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ViewBodyTextColour", DefaultColourResource.BLACK);
		if (rtnCode.getResId() > 0) {
			consentCheckBox.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			consentCheckBox.setTextColor(Color.parseColor(rtnCode.getClrName()));
		}

		// takePhotoButton
        background = takePhotoButton.getBackground();
        // Same shape cast as the caption box. All three action buttons and the submit button get
        // the same button background and text colours.
        bgShape = (GradientDrawable) background;
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0) {
        	((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
        	takePhotoButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")){
            takePhotoButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }
		
		// choosePhotoButton
        background = choosePhotoButton.getBackground();
        bgShape = (GradientDrawable) background;
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0) {
        	((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
        	choosePhotoButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")){
            choosePhotoButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }
		// shareButton
        background = shareButton.getBackground();
        bgShape = (GradientDrawable) background;
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0) {
        	((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
        	shareButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")){
            shareButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }
		
	    // pointsTextView
        background = pointsTextView.getBackground();
        bgShape = (GradientDrawable) background;
		// Prepended as the alpha byte to a "#RRGGBB" colour name; for example "#112233" becomes
		// "#B3112233", which parseColor reads as ARGB.
		String opacity = "B3";
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "TableCellBackgroundColour", DefaultColourResource.GREY);
        if (rtnCode.getResId() > 0) {
        	((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
			// Names without '#' are parsed as they are, with no opacity added.
			if (rtnCode.getClrName().contains("#")){
				// insert the opacity value at the start of the color after the '#'
				String clrName = rtnCode.getClrName().substring(1);
				clrName = "#" + opacity + clrName;
				((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(clrName));
			}
			else {
				((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
			}
        }
        // The points badge border is drawn with the tab tint colour, 2 px wide.
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "TabTintColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
        	((GradientDrawable) bgShape.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) bgShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
        	pointsTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")){
            pointsTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }
		
		/* Layout 2 */
		// mL2TxtTop
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ViewBodyTextColour", DefaultColourResource.BLACK);
		if (rtnCode.getResId() > 0) {
			mL2TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			mL2TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
		}
		
		// resultTextView
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "viewHintTextColour", DefaultColourResource.HINT_TEXT);
		if (rtnCode.getResId() > 0) {
			resultTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
		}
		else if (!rtnCode.getClrName().equalsIgnoreCase("")){
			resultTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
		}
		
		// resultSubmitButton
        background = resultSubmitButton.getBackground();
        bgShape = (GradientDrawable) background;
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0) {
        	((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }
        rtnCode = AppSettings.processColourRtnModel(getActivity(),  "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
        	resultSubmitButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else if (!rtnCode.getClrName().equalsIgnoreCase("")){
            resultSubmitButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }
		
		// The result comes back to onActivityResult under CAMERA_ACTIVITY.
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchTakePictureIntent(CAMERA_ACTIVITY);
			}
		});
		
		// The result comes back to onActivityResult under IMAGE_FILE.
		choosePhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dispatchChoosePictureIntent(IMAGE_FILE);
			}
		});
		
		// Starts the share flow, which always goes through locationCheck so latitude and longitude
		// are set before the upload.
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Ask for the ACCESS_FINE_LOCATION Permission
            	// If permission is granted, the event handler in this fragment class will call locationCheck() 
				if (mGPS == null) {
            		checkPermissions(4, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
				} else {
					locationCheck();
				}
			}
		});

		// Needs every view found above. It hides the photo controls until showPhoto runs and sets
		// mHasPhoto false, so onSaveInstanceState always has a value to write.
		resetUI();
		
		// Saved state wins over the runner's list. Filtering can still return null, and then the
		// points badge is hidden below.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
			loyaltyAction = savedInstanceState.getParcelable(STATE_LOYALTY_ACTION);
			Log.d(TAG, "LoyaltyAction retrieved from state:" + ((loyaltyAction == null) ? "null" : "not null"));
		}
		else if (EllaDexRunner.getInstance().getLoyaltyActions() != null) {
			loyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner.getInstance().getLoyaltyActions(), LoyaltyActionType.PHOTO_UPLOAD.getCode());
			Log.d(TAG, "LoyaltyAction retrieved from globals:" + ((loyaltyAction == null) ? "null" : "not null"));
		}

        if (loyaltyAction != null) {
            // Display the loyaltyAction.PointsText to prompt the user
            pointsTextView.setText(loyaltyAction.PointsText);
            pointsTextView.setVisibility(View.VISIBLE);
        }
        else {
            // No loyaltyAction has been found - Hide the pointsTextView
            pointsTextView.setVisibility(View.GONE);
        }
		
		// Layout 2 - Submit button returns to layout 1
		resultSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideViews(R.id.photoupload_l1);
			}
		});

        // Ask for the ACCESS_FINE_LOCATION Permission
        // If permission is granted, the event handler in this fragment class will create the GPS tracker
        checkPermissions(3, new String[]{"android.permission.ACCESS_FINE_LOCATION"});

		// Layout selection and photo restore are left to onActivityCreated, which runs after the
		// view is attached.
		return view;
	}
	
	/**
	 * Restores saved state after the view exists. mAskConsentPhoto and mCurrentPhotoUri are set
	 * before showPhoto is called, because showPhoto reads the flag and reloads the image from the
	 * URI.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for later use; later lookups in this class call getView() directly.
        rootView = getView();

        Log.d(TAG, "onActivityCreated: savedInstanceState " + ((savedInstanceState == null) ? "null" : "not null"));

        // Tapping anywhere on the screen other than the caption box now hides the soft keyboard.
        setupUI(getView().findViewById(R.id.photoupload_parent));

        // A fresh start always opens layout 1.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_LAYOUT)) {
      	    showHideViews(savedInstanceState.getInt(STATE_CURRENT_LAYOUT));
      	}
      	else {
      	    showHideViews(R.id.photoupload_l1);
      	}
      	
      	    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FB_PLACE_ID)) {
      		fbPlaceId = savedInstanceState.getString(STATE_FB_PLACE_ID);
      		Log.d(TAG, "FBPlaceId retrieved from state: " + fbPlaceId);
      	}
      	else {
      		fbPlaceId = EllaDexRunner.getInstance().getFBPlaceId();
      		Log.d(TAG, "FBPlaceId retrieved from globals: " + fbPlaceId);
      	}
      	
      	// A saved value keeps the consent mode chosen when the screen first opened, even if
      	// AppSettings has changed since.
      	if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ASK_CONSENT_PHOTO)) {
      		mAskConsentPhoto = savedInstanceState.getBoolean(STATE_ASK_CONSENT_PHOTO);
      		Log.d(TAG, "AskConsentPhoto retrieved from state: " + mAskConsentPhoto);
      	}
      	else {
      		mAskConsentPhoto = AppSettings.getAskConsentPhoto();
      		Log.d(TAG, "AskConsentPhoto retrieved from globals: " + mAskConsentPhoto);
      	}

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_PHOTO_URI)) {
        	mCurrentPhotoUri = savedInstanceState.getParcelable(STATE_CURRENT_PHOTO_URI);
        	Log.d(TAG, "mCurrentPhotoUri retrieved from state: " + mCurrentPhotoUri.toString());
        }
        
        // The view may not be laid out yet, so setPic may see a width of 0 and scale to the screen
        // width instead.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_HAS_PHOTO)) {
            if (savedInstanceState.getBoolean(STATE_HAS_PHOTO)) {
            	showPhoto(mCurrentPhotoUri);
            }
      	}

	}

    /**
     * Runs on the main thread, so it can build the tracker and show dialogs. The permission is
     * checked again before use, and any exception is logged and dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppPermissionsEvent event){
        try {
            if (event.getGranted()) {
                // Type 3 is the startup request. When neither GPS nor network location is on, the
                // tracker's alert asks the user to turn one on.
                if (event.getPermRequestType() == 3) {
                    if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED) {
                        mGPS = new GPSTracker(getActivity(), event.getPermission());

                        // GPS or Network is not enabled
                        // Ask user to enable GPS/network in settings
                        if (!mGPS.canGetLocation()) {
                            mGPS.showSettingsAlert();
                        }
                    }
                } else if (event.getPermRequestType() == 4) {
                    if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED) {
                        mGPS = new GPSTracker(getActivity(), event.getPermission());
                        locationCheck();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onEvent: " + ex.getMessage());
        }
    }

	/**
	 * Camera and gallery results go to their handlers. Every other code is handed to the active
	 * Facebook Session, so it can finish the publish permission request made with
	 * REAUTH_ACTIVITY_CODE.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		switch (requestCode) {
	    case CAMERA_ACTIVITY:
	    	handleTakePictureIntent(resultCode, data);
	          break;
	      case IMAGE_FILE:
	    	  	handleChoosePictureIntent(resultCode, data);
	          break;
	      default:
			  Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	          break;
		}
	}

    /**
     * Nullable values are written only when present, matching the containsKey checks on restore.
     * Layout, photo flag and consent flag are always written, and the two Booleans are unboxed by
     * putBoolean.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	if (loyaltyAction != null) {
    		outState.putParcelable(STATE_LOYALTY_ACTION, loyaltyAction);
    	}
    	
    	if (fbPlaceId != null ) {
    		outState.putString(STATE_FB_PLACE_ID, fbPlaceId);
    	}
    	
        if (mCurrentPhotoUri != null ) {
    		outState.putParcelable(STATE_CURRENT_PHOTO_URI, mCurrentPhotoUri);
    	}
        
    	outState.putInt(STATE_CURRENT_LAYOUT, mCurrentView);
    	outState.putBoolean(STATE_HAS_PHOTO, mHasPhoto);
    	outState.putBoolean(STATE_ASK_CONSENT_PHOTO, mAskConsentPhoto);

    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Walks the view tree recursively. Each non-EditText view, containers included, gets a
     * listener that hides the keyboard and returns false, so the touch still reaches the view's
     * normal handling.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
    
    /**
     * Shows the requested layout and hides all other layouts
     */
    private void showHideViews(int viewToShow) {
    	View l1 = getView().findViewById(R.id.photoupload_l1);
    	View l2 = getView().findViewById(R.id.photoupload_l2);
    	
    	l1.setVisibility((R.id.photoupload_l1 == viewToShow) ? View.VISIBLE : View.GONE);
    	l2.setVisibility((R.id.photoupload_l2 == viewToShow) ?  View.VISIBLE : View.GONE); 
    	
    	mCurrentView = viewToShow;
    }
	
    /**
	 * Called after dispatchTakePictureIntent. Handles the image returned by the Intent/Camera
	 */
	private void handleTakePictureIntent(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The capture intent names no output file, so a camera app may return no URI at all.
			Uri selectedImageUri = (data == null) ? null : data.getData();
			if (selectedImageUri == null) {
				// An OK result that carries no image URI is reported as an unprocessable request,
				// with nothing shown.
				Message.showUnableToProcessRequestAlert(getActivity());
			} else {
				showPhoto(selectedImageUri);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), "CANCELLED ", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called after dispatchChoosePictureIntent. Handles the image returned by the startActivityForResult intent 
	 */
	private void handleChoosePictureIntent(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = data.getData();
			showPhoto(selectedImageUri);
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), "CANCELLED ", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Two checks come before launching the camera: the device must report a camera feature, and
	 * some app must handle ACTION_IMAGE_CAPTURE. Either failing shows the same no-camera alert.
	 */
	private void dispatchTakePictureIntent(int actionCode) {	        
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      	    Message.showAlert(getActivity(), R.string.photoupload_dialog_no_camera_title, R.string.photoupload_dialog_no_camera_message);
        } else if (!Utils.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
            Message.showAlert(getActivity(), R.string.photoupload_dialog_no_camera_title, R.string.photoupload_dialog_no_camera_message);
        } else {
      	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      	    startActivityForResult(takePictureIntent, actionCode);
        }

	}
	
	
	/**
	 * Opens a chooser titled "Select File" over apps that can pick from the external images
	 * collection, limited to image MIME types.
	 */
	private void dispatchChoosePictureIntent(int actionCode) {
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        choosePictureIntent.setType("image/*");
     
        startActivityForResult(Intent.createChooser(choosePictureIntent , "Select File"),actionCode);
	}
	
	
	/**
	 * Shows the caption, consent and share controls, hides the intro text, relabels the camera
	 * button as retake, then decodes the image into the preview.
	 */
	private void showPhoto(Uri imageUri) {
		photoImageView.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		captionEditText.setVisibility(View.VISIBLE);
		consentText.setVisibility(View.VISIBLE);
		mL1TxtTop.setVisibility(View.GONE);
		
		// Explicit mode shows the checkbox with its label; implicit mode shows only the label
		// text, since consent is then IMPLIED.
		if (mAskConsentPhoto) {
			consentCheckBox.setVisibility(View.VISIBLE);
			consentText.setText(R.string.photoupload_consent_label_explicit);
		}
		else {
			consentCheckBox.setVisibility(View.GONE);
			consentText.setText(R.string.photoupload_consent_label_implicit);
		}
		
		takePhotoButton.setText(R.string.photoupload_retake_button);
		// A failed read prints the stack trace, puts layout 1 back to its no-photo state and tells
		// the user, so there is no share button for an image that cannot be read.
		try {
			setPic(getActivity(), photoImageView, imageUri);
		} catch (IOException e) {
			e.printStackTrace();
			resetUI();
			Message.showUnableToProcessRequestAlert(getActivity());
		}
	}

	/** Show the image at the path specified in the uri. Rotates the image to correct orientation
	 * Scales the image down to the width of the view, or of the screen if the view has no width yet
	 */
	private void setPic(final Context context, final ImageView iv, final Uri imageUri) throws IOException
	{
	    /* Pre-scale the bitmap to the target width */
	    final int targetW = iv.getWidth();

	    /// Get the dimensions of the bitmap without loading into memory
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    // Bounds-only decode fills outWidth without allocating pixels, so a very large photo can
	    // be measured first.
	    bmOptions.inJustDecodeBounds = true;
	    Log.d(TAG, "setPic: ImageUti=" + imageUri);
	    // Recorded before decoding so that sharePhoto and onSaveInstanceState use the URI of the
	    // displayed image.
	    mCurrentPhotoUri = imageUri;
	    // The bounds pass uses up the stream, so a second stream is opened for the real decode
	    // below.
	    InputStream is = context.getContentResolver().openInputStream(imageUri);
	    BitmapFactory.decodeStream(is, null, bmOptions);
	    is.close();
	    int photoW = bmOptions.outWidth;
	    
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Screen width is the fallback for a preview that has not been measured yet.
		int width = displaymetrics.widthPixels;
	    
	    /* Scale to the view width, or the screen width if the view isn't laid out */
	    int scaleFactor = photoW/((targetW == 0) ? width : targetW);   

	    /* Set bitmap options to scale the image decode target */
	    bmOptions.inJustDecodeBounds = false;
	    // BitmapFactory rounds this down to a power of two and treats values below 1 as 1. For
	    // example, 4000 px over 720 gives 5, which decodes at 1/4 scale, 1000 px wide; a photo
	    // narrower than the target gives 0 and decodes at full size.
	    bmOptions.inSampleSize = scaleFactor;

	    /* Get the relevant data from the passed in URI */
	    is = context.getContentResolver().openInputStream(imageUri);
	    Bitmap bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
	    is.close();
	    
	    /* Correct Orientation and apply on the Image View */
	    int orientation = getOrientation(context, imageUri);
	    Matrix mat = new Matrix();
	    // Rotates by the MediaStore orientation in degrees; 0 leaves the image as decoded.
	    mat.postRotate(orientation);
	    // The final true asks for filtering when the matrix transforms the pixels, for a smoother
	    // rotated result.
	    Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
	    iv.setImageBitmap(correctBmp);	  
	    // Only reached when both decodes and the rotation succeed; an IOException leaves it false
	    // through resetUI in showPhoto.
	    mHasPhoto = true;
	}
	
	/**
	 * Reads the ORIENTATION column that MediaStore keeps for an image, in degrees; the cursor is
	 * always closed in the finally block.
	 */
	public static int getOrientation(Context context, Uri photoUri)
	{
	    Cursor cursor = context.getContentResolver().query(photoUri,  new String[] { Images.ImageColumns.ORIENTATION }, null, null, null);
	    try {
	        // No cursor (a file URI) or anything other than exactly one row returns 0, no
	        // rotation, instead of reading a column.
	        if (cursor == null || cursor.getCount() != 1) {
	            return 0;
	        }
	        cursor.moveToFirst();
	        return cursor.getInt(0);
	    } finally {
	        if (cursor != null) cursor.close();
	    }
	}
	
	/**
	 * With no tracker, asks for permission (type 4) and returns; the granted event builds the
	 * tracker and calls back into this method. With a tracker, it reads the coordinates, treating
	 * 0,0 as no location.
	 */
	private void locationCheck() {
		if (mGPS == null) {
            checkPermissions(4, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
		} else {
		    // check if GPS enabled
		    if(mGPS.canGetLocation()) {
		        latitude = mGPS.getLatitude();
		        longitude = mGPS.getLongitude();
		        Log.d(TAG, "Location is Lat:" + latitude + " Lng:" + longitude);
		    } else {
		        latitude = 0;
		        longitude = 0;
		        Log.d(TAG, "No location available");
		    }
		    
		    // No location while points are at stake: let the user choose whether to continue
		  	if (latitude == 0 && longitude == 0 && (loyaltyAction != null && loyaltyAction.Points > 0)) {

			    // Shown only when there is no location and the loyalty action offers positive
			    // points. Cancel stops the share; Continue shares with 0,0 coordinates.
			    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
				dlgAlert.setMessage(R.string.alert_no_location_message);
				dlgAlert.setTitle(R.string.alert_no_location_title);
				dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//dismiss the dialog
						dialog.cancel();
					}
				});
				dlgAlert.setPositiveButton(R.string.alert_button_continue,new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.cancel();
		            	sharePhoto();
		            }
		        });
				dlgAlert.create().show();
		  	}
		  	// The location is available or no points are at stake, so we share the photo
		  	else {
		  		sharePhoto();
		  	}
		}
	}
	
	/**
	 * Needs an open Facebook session. If the session lacks publish permissions, it requests them
	 * and returns without uploading, and this method does not retry afterwards. Otherwise it shows
	 * the progress dialog, builds the bitmap, captures caption and consent, and posts to Facebook.
	 */
	private void sharePhoto() { 
		// Check for active FB session 
		if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) {
			List<String> permissions = Session.getActiveSession().getPermissions();
			if (!permissions.containsAll(PERMISSIONS)) {
				requestPublishPermissions(Session.getActiveSession());
			}
			else {
				// This dialog is dismissed and cleared in onPostExecute once the venue API
				// answers, or at once when the image cannot be read.
				mProgressDialog = ProgressDialog.show(getActivity(),"", getActivity().getResources().getString(R.string.photoupload_progress_dialog_text) , true);

				// Get a rotated and scaled bitmap from the image path
				Bitmap rotatedAndScaledBitmap = null;
				try {
					// Builds a second, upload-sized bitmap from mCurrentPhotoUri, bounded by
					// MAX_PHOTO_DIMENSION and kept separate from the preview bitmap.
					rotatedAndScaledBitmap = Utils.getRotatedAndScaledBitmap(getActivity(), mCurrentPhotoUri, Constants.MAX_PHOTO_DIMENSION);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					// Dismisses the progress dialog and shows the error dialog, as a failed upload
					// does.
					GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
					lr.setResult(false);
					onPostExecute(lr);
					return;
				}
				
				final Bitmap origBmp =  rotatedAndScaledBitmap; 
				// Runs when the Facebook post completes, without inspecting the response. It
				// encodes the bitmap as JPEG at quality 90 in base64, then calls addPhotoAPI,
				// which ends in onPostExecute.
				Request.Callback callback= new Request.Callback() {
					public void onCompleted(Response response) { 
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						origBmp.compress(CompressFormat.JPEG, 90, stream);
					    String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
					    // Recycled only after encoding, so the pixel data stays valid for both the
					    // Facebook request and the JPEG.
					    origBmp.recycle(); 
						addPhotoAPI(encodedImage);
					}
			    };
			    
			    caption = captionEditText.getText().toString();
			    
	            // Read at share time, so ticking the checkbox after tapping share has no effect on
	            // this upload.
	            if (mAskConsentPhoto) {
	                consent = (consentCheckBox.isChecked()) ? UserConsent.EXPLICIT : UserConsent.DENIED;
	            }
	            else {
	            	consent = UserConsent.IMPLIED;
	            }

	            Bundle params = new Bundle();
	            // Attach the bitmap to the Facebook photo request
	          	params.putParcelable("picture", origBmp);
	            // fbPlaceId comes from saved state or EllaDexRunner, as set in onActivityCreated.
	            params.putString("place", fbPlaceId);
	            params.putString("caption", caption);
	            
	            // POST to the "me/photos" graph path of the active session; the task runs the
	            // request off the main thread.
	            Request request = new Request(Session.getActiveSession(), "me/photos", params, HttpMethod.POST, callback);
	            RequestAsyncTask task = new RequestAsyncTask(request);
	            task.execute();   
			}
		}
	}
	
	/**
	 * A null session means no request. The request code routes the permission result back through
	 * the default branch of onActivityResult.
	 */
	private void requestPublishPermissions(Session session) {
	    if (session != null) {
	        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
	        session.requestNewPublishPermissions(newPermissionsRequest);
	    }
	}
	
	/**
	 * Puts layout 1 back to its no-photo state. mCurrentPhotoUri and the preview bitmap are left
	 * as they are; only mHasPhoto changes, so a later restore will not reload the old image.
	 */
	private void resetUI() {
		photoImageView.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		captionEditText.setVisibility(View.GONE);
		captionEditText.setText("");
		consentText.setVisibility(View.GONE);
		consentCheckBox.setVisibility(View.GONE);
		takePhotoButton.setText(R.string.photoupload_take_button);

		mHasPhoto = false;
	}
	
	/**
	 * Sends the photo to the loyalty API with Facebook as both account providers, the Facebook
	 * user id, location, caption and consent. Success reads the "d" object into a response.
	 * Failure or an exception becomes a Result-false response, so onPostExecute always runs once.
	 */
	private void addPhotoAPI(String encodedImage) {
		try {
			 WebAPI.addPhoto(AccountProvider.FACEBOOK, fbPlaceId, 
					 AccountProvider.FACEBOOK, Globals.FBUser.getId(), 
					 encodedImage, latitude, longitude, caption, consent, true, true, new Callback<JSONObject>() {
				@Override
				public void success(JSONObject result) throws JSONException {
					JSONObject item = result.getJSONObject("d");
					GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
					onPostExecute(lr); 
				}
		
				@Override
				public void failure(String error, int code) {
					Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
					GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
					lr.setResult(false);
					onPostExecute(lr);
				}
			});
		}
		catch (Exception e) {
			// Handled as a failed call, so the progress dialog is dismissed and the error shown.
			Log.e(TAG, "addPhotoAPI: " + e.getMessage());
			GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
			lr.setResult(false);
			onPostExecute(lr);
		}
	}

	/**
	 * Always dismisses the progress dialog first. Results that arrive after the fragment has
	 * detached are dropped. A successful result flushes the cached user points, picks a message,
	 * resets layout 1 and shows layout 2; a failed one shows an error dialog.
	 */
	private void onPostExecute(GenericLoyaltyResponse realResult) {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			Activity activity = getActivity();
		    if (activity != null) {
		        if (realResult.Result) {
		        	// Clear the cached user points
					LoyaltyUserPoints.flush();
					
					String message = "";
					// For example, NO_FAULT with 3 VALID points formats "3" with suffix "s", while
					// 1 point gets an empty suffix. NO_FAULT with 0 points falls to the no-points
					// message, and a code not listed here leaves the message empty.
					if (realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT && realResult.getMyPointsEarned() > 0) {
						if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.VALID) {
							message = activity.getString(R.string.photoupload_result_points_valid,
																	 String.valueOf(realResult.getMyPointsEarned()),
																	 ((realResult.getMyPointsEarned() == 1) ? "" : "s"));
						}
						else if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.PENDING) {
							message = activity.getString(R.string.photoupload_result_points_pending,
																	 String.valueOf(realResult.getMyPointsEarned()),
																	 (realResult.getMyPointsEarned() == 1) ? "" : "s");
						}
						else {
							message = activity.getString(R.string.photoupload_result_no_points);
						}
					}
					else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_DISABLED || realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT) {
						message = activity.getString(R.string.photoupload_result_no_points);
					}
					else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_LIMITED_REACHED) {
						message = activity.getString(R.string.photoupload_result_limit_reached);
					}
                    else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_PROXIMITY_EXCEEDED) {
                        message = activity.getString(R.string.photoupload_result_proximity_exceeded);
                    }
					
					resultTextView.setText(message);
					resetUI();
					showHideViews(R.id.photoupload_l2);
		        }
		        else {
		        	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
	   		  		dlgAlert.setMessage(R.string.photoupload_dialog_error_message);
	   		  		dlgAlert.setTitle(R.string.photoupload_dialog_error_title);
	   		  		dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
	   		  		dlgAlert.setCancelable(true);
	   		  		dlgAlert.create().show();
		        }
		    }
		} catch (Exception e) {
			Log.e(TAG, "onPostExecute: " + e.getMessage());
		}
	}
	
	/**
	 * Unregisters from EventBus, cancels queued requests tagged "addPhoto", closes any open
	 * progress dialog and stops the GPS tracker before the view goes away.
	 */
	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		UIApplication.getInstance().getRequestQueue().cancelAll("addPhoto");
		// A cancelled request never reaches onPostExecute, so its progress dialog goes here.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mGPS != null) {
			mGPS.stopUsingGPS();
		}
		super.onDestroyView();
	}
}
