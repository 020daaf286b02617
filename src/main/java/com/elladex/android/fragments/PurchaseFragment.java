/*
 * Runs a three-step purchase flow: a welcome layout, an entry layout for purchase value,
 * validation code and one optional extra field, and a results layout. onCreateView themes every
 * widget from the app colour settings, picks the purchase-type loyalty action from saved state or
 * shared runner data, and asks for fine location. onActivityCreated then looks up the section and
 * its extra field, fixes the venue id and shows the first layout. Pressing validate makes sure a
 * GPS tracker exists, using a permission request that is answered through an event bus event, then
 * reads the position, checks the inputs and posts the purchase through WebAPI; onPostExecute turns
 * the reply into a result message or an error dialog. The loyalty action and venue id survive
 * recreation through the instance-state bundle, and onDestroyView unregisters from the bus,
 * cancels the pending request and stops GPS.
 */
package com.elladex.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.FormField;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.enums.LoyaltyUserActionStatus;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.events.InAppPermissionsEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase fragment containing 3 layouts (Welcome screen, input purchase details screen, results screen).
 */
public class PurchaseFragment extends BaseFragment {
    private static final String TAG = "PurchaseFragment";
    /**
     * Argument key for the section id. onActivityCreated reads it with a default of 0, and the
     * section it selects supplies the extra input field and the value-box hint.
     */
    public static final String EXTRA_PURCHASE_SECTIONID="com.elladex.PURCHASE_SECTIONID";
    /**
     * Bundle keys that onSaveInstanceState writes only for non-null values, so a containsKey check
     * in the restore code also works as a null check.
     */
    private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";
    private static final String STATE_VENUE_ID = "VenueId";
    /**
     * Created only in onEvent after fine-location permission is confirmed. While it is null, the
     * validate button requests permission instead of reading a position.
     */
    private GPSTracker mGPS;
    /**
     * Shown just before the purchase call. onPostExecute and onDestroyView both check it for null,
     * dismiss it and reset it to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * A zero pair of coordinates means no position was obtained. locationCheck tests for that pair
     * before warning the user.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    /**
     * Set from the value box in validatePurchase and sent as the purchase amount. A failed parse
     * keeps the previous number, but it also stops the call from being made.
     */
    private double mPurchaseValue = 0;
    private Section mSection;
    /**
     * The section's first field, or null when the section is missing or has no fields. Its Value
     * is filled by the spinner listener or copied from the text box, then posted as the extra
     * field.
     */
    private FormField mDataFieldParams;
    /**
     * Text from the code box, captured in validatePurchase and sent with the purchase.
     */
    private String mValidationCode;
    /**
     * Venue id as text, restored from state or taken from the runner's venue. It stays null if the
     * runner's section list was null in onActivityCreated.
     */
    private String mVenueId;

    /**
     * The loyalty action of purchase type. When present, its PointsText fills both points labels,
     * and a positive Points value makes locationCheck warn about a missing position.
     */
    private LoyaltyAction mLoyaltyAction;

    /**
     * Assigned from getView() in onActivityCreated. onCreateView works with a local variable of
     * the same name.
     */
    private View rootView;
    /**
     * Widgets with l1, l2 and l3 in their ids belong to the welcome, entry and results layouts;
     * showHideViews switches between these layouts.
     */
    private TextView mL1TxtTop;
    private TextView mL2TxtTop;
    private TextView mL3TxtTop;
    private TextView mPurchaseTextBody;
    private TextView mPointsTextView1;
    private TextView mPointsTextView2;
    private Button mContinueButton;
    private Button mValidateButton;
    private Button mResultSubmitButton;
    private EditText mCodeEditText;
    private EditText mValueEditText;
    private EditText mData1EditText;
    private Spinner mData1Spinner;
    private TextView mResultTextView;

    public PurchaseFragment() {
        // Required empty public constructor
    }

    /**
     * Checks for any supplementary fields, otherwise returns false.
     * @return true if we've any supplementary fields to display/populate
     */
    private boolean isDataFieldPresent() {
        // The spinner setup, the validation and the posted field list all depend on this null
        // check.
        return (mDataFieldParams != null);

    }

    /**
     * Checks if we've a supplementary field with choices to display.
     * @return true if the supplementary field has choices
     */
    private boolean useDataFieldChoices() {
        // When true, the spinner listener sets the field's Value. Otherwise validatePurchase
        // copies the text box into Value.
        return (mDataFieldParams != null && mDataFieldParams.Choices.size() > 0);
    }

    /**
     * Inflates the layout, registers for permission events, themes every widget, wires the three
     * buttons, chooses the loyalty action and starts the location permission request. Work that
     * needs the section list waits for onActivityCreated.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

        // Registration happens before the permission request at the end of this method, so its
        // result can reach onEvent. onDestroyView unregisters.
        EventBus.getDefault().register(this);

        // A missing flag reads as false, which hides the advert. The call needs the fragment to
        // have an arguments bundle.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        AdvertView vwAdvertView = (AdvertView)rootView.findViewById(R.id.advertView);
        // The advert view may not be in the layout, so the null check guards the visibility
        // change.
        if (vwAdvertView != null) {
            vwAdvertView.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
        }

        mL1TxtTop = (TextView) rootView.findViewById(R.id.purchase_l1_txtTop);
        mPurchaseTextBody = (TextView) rootView.findViewById(R.id.purchase_l1_txtBody);
        mContinueButton = (Button) rootView.findViewById(R.id.purchase_l1_btnSubmit);
        mPointsTextView1 = (TextView) rootView.findViewById(R.id.purchase_l1_txtPoints);

        mL2TxtTop = (TextView) rootView.findViewById(R.id.purchase_l2_txtTop);
        mValueEditText = (EditText) rootView.findViewById(R.id.purchase_l2_txtValue);
        mCodeEditText = (EditText) rootView.findViewById(R.id.purchase_l2_txtCode);
        mData1Spinner = (Spinner) rootView.findViewById(R.id.purchase_l2_spinnerData1);
        mData1EditText = (EditText) rootView.findViewById(R.id.purchase_l2_txtData1);
        mValidateButton = (Button) rootView.findViewById(R.id.purchase_l2_btnSubmit);
        mPointsTextView2 = (TextView) rootView.findViewById(R.id.purchase_l2_txtPoints);

        mL3TxtTop = (TextView) rootView.findViewById(R.id.purchase_l3_txtTop);
        mResultTextView = (TextView) rootView.findViewById(R.id.purchase_l3_txtMessage);
        mResultSubmitButton = (Button) rootView.findViewById(R.id.purchase_l3_btnSubmit);


        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.purchase_parent);
        // Every theme block below follows one pattern. A ColourCode with a positive resource id is
        // used as a colour resource; otherwise a non-empty colour name is parsed with
        // Color.parseColor; if both are empty, the layout's own colour stays.
        ColourCode rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ViewBackgroundLightColour", DefaultColourResource.BACKGROUND_LIGHT);
        // The main layout passes the resource id straight to setBackgroundResource. The text
        // colours instead resolve the id to a colour with ContextCompat.getColor.
        if(rtnCode.getResId() > 0){
            mainLayout.setBackgroundResource(rtnCode.getResId());
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mainLayout.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ViewBodyTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mL1TxtTop.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mL1TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ViewBodyTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mPurchaseTextBody.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mPurchaseTextBody.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The button background must be a GradientDrawable, which means a shape drawable in the
        // layout, or this cast throws. mutate() gives this view its own copy, so recolouring it
        // does not change other views that share the same drawable resource.
        GradientDrawable continueButtonBackgroundShape = (GradientDrawable) mContinueButton.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) continueButtonBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) continueButtonBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ButtonTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mContinueButton.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mContinueButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        GradientDrawable pointsTextView1BackgroundShape = (GradientDrawable) mPointsTextView1.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"TableCellBackgroundColour", DefaultColourResource.GREY);
        String alphaPercent = "B3"; //This is 0.7 opacity
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) pointsTextView1BackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){

            // Puts the alpha pair right after the hash so Color.parseColor reads the name as
            // #AARRGGBB. For example, #336699 becomes #B3336699. A name with no hash is parsed as
            // given, with no alpha added.
            if (rtnCode.getClrName().contains("#")) {
                String justHex = rtnCode.getClrName().substring(1);
                justHex = "#"+alphaPercent+justHex;
                ((GradientDrawable) pointsTextView1BackgroundShape.mutate()).setColor(Color.parseColor(justHex));
            } else {
                ((GradientDrawable) pointsTextView1BackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        // Outline of the points label. setStroke takes its width, 2, in pixels.
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"TabTintColour", DefaultColourResource.WHITE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) pointsTextView1BackgroundShape.mutate()).setStroke(2,ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) pointsTextView1BackgroundShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"TableCellSubtitleTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mPointsTextView1.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mPointsTextView1.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ViewBodyTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mL2TxtTop.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mL2TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The value box, code box, spinner and extra-field box get the same background, border and
        // text colours from the textView keys. Each one mutates its own drawable.
        GradientDrawable valueTextBoxBackgroundShape = (GradientDrawable) mValueEditText.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) valueTextBoxBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) valueTextBoxBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) valueTextBoxBackgroundShape.mutate()).setStroke(2,ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) valueTextBoxBackgroundShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            mValueEditText.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mValueEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            mValueEditText.setHintTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mValueEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        GradientDrawable codeTextBoxBackgroundShape = (GradientDrawable) mCodeEditText.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) codeTextBoxBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) codeTextBoxBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) codeTextBoxBackgroundShape.mutate()).setStroke(2,ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) codeTextBoxBackgroundShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            mCodeEditText.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mCodeEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            mCodeEditText.setHintTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mCodeEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The spinner gets only a background and a border here. Its item text comes from the
        // spinner_item layout that setupDataField gives to the adapter.
        GradientDrawable spinnerBackgroundShape = (GradientDrawable) mData1Spinner.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) spinnerBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) spinnerBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) spinnerBackgroundShape.mutate()).setStroke(2,ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) spinnerBackgroundShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        GradientDrawable data1TextBoxBackgroundShape = (GradientDrawable) mData1EditText.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) data1TextBoxBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) data1TextBoxBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) data1TextBoxBackgroundShape.mutate()).setStroke(2,ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) data1TextBoxBackgroundShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            mData1EditText.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mData1EditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if(rtnCode.getResId() > 0){
            mData1EditText.setHintTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mData1EditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The validate and results buttons default their text colour to WHITE, while the continue
        // button defaults to BLACK.
        GradientDrawable validateTextBoxBackgroundShape = (GradientDrawable) mValidateButton.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) validateTextBoxBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) validateTextBoxBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ButtonTextColour", DefaultColourResource.WHITE);
        if(rtnCode.getResId() > 0){
            mValidateButton.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mValidateButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The second points label gets the same translucent fill and outline as the first, reusing
        // alphaPercent.
        GradientDrawable pointsTextView2BackgroundShape = (GradientDrawable) mPointsTextView2.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"TableCellBackgroundColour", DefaultColourResource.GREY);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) pointsTextView2BackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            if (rtnCode.getClrName().contains("#")) {
                String justHex = rtnCode.getClrName().substring(1);
                justHex = "#"+alphaPercent+justHex;
                ((GradientDrawable) pointsTextView2BackgroundShape.mutate()).setColor(Color.parseColor(justHex));
            } else {
                ((GradientDrawable) pointsTextView2BackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"TabTintColour", DefaultColourResource.WHITE);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) pointsTextView2BackgroundShape.mutate()).setStroke(2,ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) pointsTextView2BackgroundShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"TableCellSubtitleTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mPointsTextView2.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mPointsTextView2.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ViewBodyTextColour", DefaultColourResource.BLACK);
        if(rtnCode.getResId() > 0){
            mL3TxtTop.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mL3TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"viewHintTextColour", DefaultColourResource.HINT_TEXT);
        if(rtnCode.getResId() > 0){
            mResultTextView.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mResultTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        GradientDrawable continueResultsButtonBackgroundShape = (GradientDrawable) mResultSubmitButton.getBackground();
        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if(rtnCode.getResId() > 0){
            ((GradientDrawable) continueResultsButtonBackgroundShape.mutate()).setColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            ((GradientDrawable) continueResultsButtonBackgroundShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.getActivity(),"ButtonTextColour", DefaultColourResource.WHITE);
        if(rtnCode.getResId() > 0){
            mResultSubmitButton.setTextColor(ContextCompat.getColor(this.getActivity(), rtnCode.getResId()));
        } else if(!rtnCode.getClrName().equalsIgnoreCase("")){
            mResultSubmitButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }
        // Moves from the welcome layout to the entry layout without checking any data.
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideViews(R.id.purchase_l2);
            }
        });

        mValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no tracker, permission type 4 is requested, and onEvent resumes with
                // locationCheck once it is granted. With a tracker, the position is read at once.
                if(mGPS == null){
                    checkPermissions(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                }else{
                    locationCheck();
                }


            }
        });

        // Goes back to the welcome layout. onPostExecute already cleared the text boxes before it
        // showed the results.
        mResultSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideViews(R.id.purchase_l1);
            }
        });

        if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
            //Retrieve our loyalty action from instance state if available, otherwise use globals variable
            mLoyaltyAction = savedInstanceState.getParcelable(STATE_LOYALTY_ACTION);
            // Restored state takes priority over the shared EllaDexRunner data. The key is only
            // written when the action was non-null; see onSaveInstanceState.
            Log.d(TAG, "LoyaltyAction retrieved from state:"+((mLoyaltyAction == null) ? "null" : "not null"));
        } else if (EllaDexRunner.getInstance().getLoyaltyActions() != null){
            // Used only when no saved action exists. It filters the runner's list down to the
            // action whose type code is PURCHASE, and the result may still be null.
            mLoyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner.getInstance().getLoyaltyActions(), LoyaltyActionType.PURCHASE.getCode());
            Log.d(TAG, "LoyaltyAction retrieved from globals:"+((mLoyaltyAction == null) ? "null" : "not null"));
        }

        // Both points labels show the same text. With no action they are set to GONE, so they take
        // no space.
        if (mLoyaltyAction != null) {
            String loyaltyText = mLoyaltyAction.PointsText;
            mPointsTextView1.setText(loyaltyText);
            mPointsTextView2.setText(loyaltyText);
            mPointsTextView1.setVisibility(View.VISIBLE);
            mPointsTextView2.setVisibility(View.VISIBLE);
        } else {
            mPointsTextView1.setVisibility(View.GONE);
            mPointsTextView2.setVisibility(View.GONE);
        }

        // Request type 3 is made when the view opens. When it is granted, onEvent only creates the
        // tracker and may prompt for location settings; no purchase starts.
        checkPermissions(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});


        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        // 0 is used when the argument is missing. FilterSectionBySectionId decides which section,
        // if any, that id matches.
        int sectionId = getArguments().getInt(EXTRA_PURCHASE_SECTIONID, 0);

        // Everything below needs the runner's section list. When the list is null, no layout is
        // switched, the extra field is not set up and mVenueId stays null.
        if(EllaDexRunner.getInstance().getSections()!= null){
            mSection = Section.FilterSectionBySectionId(EllaDexRunner.getInstance().getSections(),sectionId);
            if (mSection != null && mSection.Fields.size() > 0) {
                // Only the first field of the section becomes the extra input; any further fields
                // are not used.
                mDataFieldParams =  mSection.Fields.get(0);
            }

            //Setup a touchlistener so that we can hide the keyboard when the parent container is touched
            setupUI(getView().findViewById(R.id.purchase_parent));
            // The welcome layout is forced on every activity creation, including after recreation,
            // so a restored fragment starts again at step one.
            showHideViews(R.id.purchase_l1);
            // Must come after mDataFieldParams is assigned above, because it chooses spinner, text
            // box or neither from that field.
            setupDataField();

            if (mSection != null) {
                // The value box hint comes from the PurchaseValueLabel section attribute. When
                // that attribute is missing, the hint is set to an empty string.
                SectionAttribute valueLableAttr = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "PurchaseValueLabel");
                String valueLabelText = "";
                if (valueLableAttr != null) {
                    valueLabelText = valueLableAttr.Value;
                }
                mValueEditText.setHint(valueLabelText);
            }

            // The saved venue id wins over the one from EllaDexRunner.
            if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_VENUE_ID)) {
                //Retrieve our venueId from instance state if available
                mVenueId = savedInstanceState.getString(STATE_VENUE_ID);
                Log.d(TAG, "VenueId retrieved from state: "+mVenueId);
            } else {
                //Retrieve our venue object and venue id from Venue Application Runner
                mVenueId = String.valueOf(EllaDexRunner.getInstance().getVenue().VenueId);
                Log.d(TAG, "VenueId retrieved from EllaDexRunner: "+mVenueId);
            }
        }




    }

    /**
     * Receives permission results on the main thread. Type 3 comes from onCreateView and type 4
     * from the validate path. Both re-check the permission with checkSelfPermission before
     * creating the tracker, and any exception is logged instead of thrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppPermissionsEvent event){


        try{
            // A denied permission does nothing here, so mGPS stays null and the next validate
            // press asks again.
            if (event.getGranted()){
                // fully granted permissions
                if(event.getPermRequestType() == 3){
                    if( ContextCompat.checkSelfPermission(getActivity(), event.getPermission() ) == PackageManager.PERMISSION_GRANTED){
                        mGPS = new GPSTracker(getActivity(),event.getPermission());
                        // The tracker exists but cannot get a location, so the settings alert is
                        // shown. The tracker is kept, so later validate presses go straight to
                        // locationCheck.
                        if (!mGPS.canGetLocation()) {
                            mGPS.showSettingsAlert();
                        }
                    }
                }
                else if(event.getPermRequestType() == 4) {
                    if( ContextCompat.checkSelfPermission(getActivity(), event.getPermission() ) == PackageManager.PERMISSION_GRANTED){
                        // The tracker is assigned first so that the locationCheck call below takes
                        // its non-null branch instead of asking for permission again.
                        mGPS = new GPSTracker(getActivity(),event.getPermission());
                        locationCheck();
                    }
                }
            }

        }catch(Exception ex){
            Log.e(TAG,"onEvent: " + ex.getMessage());
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys are written only for non-null values, so the restore code in onCreateView and
        // onActivityCreated relies on containsKey alone.
        Log.d(TAG, "onSaveInstanceState");
        //Save our loyalty action if available
        if (mLoyaltyAction != null) {
            outState.putParcelable(STATE_LOYALTY_ACTION, mLoyaltyAction);
        }

        if (mVenueId != null) {
            outState.putString(STATE_VENUE_ID, mVenueId);
        }

        //Call superclass method to store normal properties
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the current position and then moves on to validation. It is entered from the validate
     * button or from onEvent after a type 4 grant.
     */
    private void locationCheck(){
        if(mGPS == null){
             // With no tracker yet, this asks for type 4 permission, and onEvent calls back into
             // this method once the permission is granted.
             checkPermissions(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }else {
            if (mGPS.canGetLocation()) {
                mLatitude = mGPS.getLatitude();
                mLongitude = mGPS.getLongitude();
                Log.d(TAG, "Location is Lat:" + mLatitude + " Lng:" + mLongitude);
            } else {
                // Both coordinates are reset to zero so that a position from an earlier attempt is
                // not sent when no location is available now.
                mLatitude = 0;
                mLongitude = 0;
                Log.d(TAG, "No location available");
            }

            // Warns only when there is no position and the action awards points. Continue still
            // submits with 0,0 and Cancel stops. For example, Points = 5 with no fix shows the
            // dialog, while Points = 0 or no action submits at once.
            if ((mLatitude == 0 && mLongitude == 0) && (mLoyaltyAction != null && mLoyaltyAction.Points > 0)) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(R.string.alert_no_location_message);
                dlgAlert.setTitle(R.string.alert_no_location_title);
                dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();

                        validatePurchase();
                    }
                });

                dlgAlert.create().show();
            } else {
                validatePurchase();
            }
        }
    }

    /**
     * Once we've validated all our fields, then call the add purchase API.
     */
    private void validatePurchase() {
        //Validate all information is available for the add purchase call
        mValidationCode = mCodeEditText.getText().toString();
        // Collects the names of missing or malformed inputs. Every check runs, so the user sees
        // all the problems in one dialog.
        List<String> invalidFields = new ArrayList<String>();

        if (mValidationCode.isEmpty()) {
            invalidFields.add("Validation Code");
        }

        try {
            // Any text that Double.parseDouble rejects, including an empty box, is reported as
            // Purchase Value.
            mPurchaseValue = Double.parseDouble(mValueEditText.getText().toString());
        } catch (NumberFormatException ex) {
            invalidFields.add("Purchase Value");
        }

        if (isDataFieldPresent()) {
            // With choices, the spinner listener has already set Value, so only the text-box case
            // copies here.
            if (!useDataFieldChoices()) {
                mDataFieldParams.Value = mData1EditText.getText().toString();
            }

            // A spinner left on the prompt at position 0 has an empty Value, so it is reported
            // under FieldName, the same as an empty text box.
            if (mDataFieldParams.Value.isEmpty()) {
                invalidFields.add(mDataFieldParams.FieldName);
            }
        }

        // Joins the names with commas. For example, an empty code and the value text abc give
        // "Validation Code, Purchase Value", which goes into the validation error message.
        if (invalidFields.size() > 0) {
            String listString = "";
            String join = "";
            for (String s : invalidFields)
            {
                listString += join + s;
                join = ", ";
            }

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this.getActivity());
            dlgAlert.setMessage(String.format(getString(R.string.purchase_dialog_validation_error_message), listString));
            dlgAlert.setTitle(R.string.purchase_dialog_validation_error_title);
            dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        } else if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) {
            // The indeterminate progress dialog is stored so that onPostExecute or onDestroyView
            // can dismiss it.
            mProgressDialog = ProgressDialog.show(PurchaseFragment.this.getActivity(), "", getActivity().getResources().getString(R.string.purchase_progress_dialog_text), true);
            addPurchaseAPI();
        }
    }


    /**
     * Iterate through all views hide the keyboard
     * @param view the view group namely the parent layout
     */
    public void setupUI(final View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // EditTexts are skipped so that touching a box does not hide the keyboard. The
            // listener returns false, so the touch still reaches the view's normal handling,
            // including button clicks. It replaces any touch listener already set on the view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    Utils.hideSoftKeyboard(PurchaseFragment.this.getActivity());
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recurses into every child, so every view under purchase_parent gets the listener,
            // not only the direct children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }


    /**
     * Hide all other views besides the one passed in.
     * @param viewToShow the id of the layout to show
     */
    private void showHideViews(int viewToShow){
        // The three layouts are looked up on every call. getView() must be non-null, so this works
        // only while the fragment's view exists.
        final View l1 = getView().findViewById(R.id.purchase_l1);
        final View l2 = getView().findViewById(R.id.purchase_l2);
        final View l3 = getView().findViewById(R.id.purchase_l3);

        // Exactly one layout is visible when viewToShow matches one of the three ids. Any other id
        // hides all three.
        l1.setVisibility((R.id.purchase_l1 == viewToShow) ? View.VISIBLE : View.GONE);
        l2.setVisibility((R.id.purchase_l2 == viewToShow) ? View.VISIBLE : View.GONE);
        l3.setVisibility((R.id.purchase_l3 == viewToShow) ? View.VISIBLE : View.GONE);
    }


    /**
     * Setup for supplementary data field is present only
     */
    private void setupDataField() {
        // There are three outcomes: a spinner when the field has choices, a text box when it has
        // none, and both hidden when there is no field.
        if (isDataFieldPresent()) {
            if (useDataFieldChoices()) {
                //spinner
                mData1EditText.setVisibility(View.GONE);
                ArrayList<String> choices = new ArrayList<String>();
                // The field name is added as item 0 to act as a prompt, so each real choice sits
                // one position later than its index in Choices.
                choices.add(mDataFieldParams.FieldName);

                for(int i=0;i<mDataFieldParams.Choices.size();i++){
                    choices.add(mDataFieldParams.Choices.get(i).DisplayText);
                }

                // spinner_item styles the closed spinner, and the platform dropdown layout styles
                // the open list.
                ArrayAdapter<String> choicesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, choices.toArray(new String[choices.size()]));
                choicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mData1Spinner.setAdapter(choicesAdapter);
                mData1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) {
                        // Example: with Choices [A, B], position 2 maps to Choices index 1, which
                        // is B. Position 0, the prompt, clears Value.
                        if (position == 0) {
                            mDataFieldParams.Value = "";
                        } else {
                            mDataFieldParams.Value = mDataFieldParams.Choices.get(position-1).Value;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Clearing Value here makes validatePurchase report the field as missing.
                        mDataFieldParams.Value = "";
                    }
                });


            } else {
                //text box
                mData1Spinner.setVisibility(View.GONE);
                // The field name becomes the box hint. The typed text is copied into Value only
                // during validation.
                mData1EditText.setHint(mDataFieldParams.FieldName);
            }
        } else {
            //hide
            mData1EditText.setVisibility(View.GONE);
            mData1Spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the purchase with venue id, user id, amount, code, extra field and coordinates. The
     * success callback, the failure callback and an exception while starting the call all end in
     * onPostExecute with the result flag set.
     */
    private void addPurchaseAPI(){
        try{

            // The list is empty when there is no extra field. Otherwise it holds the single map
            // from getDataForPost.
            ArrayList<HashMap<String, String>> fields = new ArrayList<HashMap<String, String>>();
            if (isDataFieldPresent()) {
                fields.add(mDataFieldParams.getDataForPost());
            }

            // Globals.FBUser must be set by now; if it is null, getId() throws a
            // NullPointerException, which ends up in the catch below.
            WebAPI.addPurchase(AccountProvider.GETANIGHTLIFE, mVenueId, AccountProvider.FACEBOOK, Globals.FBUser.getId(), mPurchaseValue, mValidationCode, fields, mLatitude, mLongitude, true, true, new Callback<JSONObject>(){
                @Override
                public void success(JSONObject result) throws JSONException{
                    // The reply payload sits under the key d. A missing key makes getJSONObject
                    // throw JSONException, which success declares instead of catching.
                    JSONObject item = result.getJSONObject("d");
                    GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
                    lr.setResult(true);
                    onPostExecute(lr);
                }
                @Override
                public void failure(String error, int code){
                    // The error text and code are only logged. The user sees the generic error
                    // dialog built from the false result.
                    Log.e(TAG,"code: " + String.valueOf(code) + " error: " + error);
                    GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
                    lr.setResult(false);
                    onPostExecute(lr);

                }
            });



        }catch(Exception e){
            // An exception while starting the call is logged and handled as a failed call, so
            // onPostExecute dismisses the progress dialog and shows the error dialog.
            Log.e(TAG,"addPurchaseAPI: " + e.getMessage());
            GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
            lr.setResult(false);
            onPostExecute(lr);
        }
    }


    /**
     * Handles every outcome of addPurchaseAPI. It first dismisses the progress dialog. Then, if
     * the fragment is still attached, it either maps the server code to a message on the results
     * layout or shows an error dialog.
     */
    private void onPostExecute(GenericLoyaltyResponse realResult) {
        try{
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Activity activity = getActivity();
            // When the fragment is detached there is no activity for strings or dialogs, so only
            // the progress dialog is dismissed.
            if (activity != null) {
                // true is set only by the success callback. The loyalty outcome still depends on
                // LoyaltyResponseCode below.
                if (realResult.getResult()) {
                    LoyaltyUserPoints.flush();
                    String message = "";

                    // Example: NO_FAULT with 3 points earned and VALID status gives the valid
                    // message with "3" and the suffix "s"; for 1 point the suffix is empty, giving
                    // the singular form. A status other than VALID or PENDING falls back to the
                    // no-points message.
                    if ((realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT) && (realResult.getMyPointsEarned() > 0)) { //Points Earned
                        if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.VALID) {
                            message = activity.getString(R.string.purchase_result_points_valid, String.valueOf(realResult.getMyPointsEarned()), (realResult.getMyPointsEarned() == 1 ? "": "s"));
                        } else if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.PENDING) {
                            message = activity.getString(R.string.purchase_result_points_pending, String.valueOf(realResult.getMyPointsEarned()), (realResult.getMyPointsEarned() == 1 ? "": "s"));
                        } else {
                            message = activity.getString(R.string.purchase_result_no_points);
                        }
                    } else if ((realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_DISABLED) || (realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT)) {
                        // NO_FAULT reaches this branch only when the points earned are zero or
                        // fewer.
                        message = activity.getString(R.string.purchase_result_no_points);
                    } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_LIMITED_REACHED) {
                        message = activity.getString(R.string.purchase_result_limit_reached);
                    } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_PROXIMITY_EXCEEDED) {
                        message = activity.getString(R.string.purchase_result_proximity_exceeded);
                    } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_INVALID_VALIDATION_CODE) {
                        // An invalid code shows only a dialog and returns early. The entry layout
                        // and the typed values stay, so the user can correct the code.
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                        dlgAlert.setMessage(R.string.purchase_result_invalid_validation_code);
                        dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                        dlgAlert.setCancelable(true);
                        dlgAlert.create().show();
                        return;
                    }

                    // A code that no branch above matches leaves message empty, and the results
                    // layout is still shown. The boxes are cleared before the switch so that the
                    // next purchase starts with empty inputs.
                    mResultTextView.setText(message);
                    mValueEditText.setText("");
                    mCodeEditText.setText("");
                    mData1EditText.setText("");
                    showHideViews(R.id.purchase_l3);

                } else {
                    // Reached on a failure callback or an exception while starting the call. The
                    // user stays on the entry layout with the inputs unchanged.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                    dlgAlert.setMessage(R.string.purchase_dialog_error_message);
                    dlgAlert.setTitle(R.string.purchase_dialog_error_title);
                    dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                }
            }
        }catch(Exception e){
            // Any exception while handling the reply is logged and not rethrown.
            Log.e(TAG,"onPostExecute: " + e.getMessage());
        }
    }


    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
        UIApplication.getInstance().getRequestQueue().cancelAll("addPurchase");
        // A cancelled request never reaches onPostExecute, so its progress dialog goes here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // A tracker exists only if a permission grant reached onEvent, so stopping is skipped
        // otherwise.
        if (mGPS != null) {
            mGPS.stopUsingGPS();
        }
        super.onDestroyView();
    }

}
