/*
 * Shows a guestlist sign-up form that loads the available guestlists from the web API, collects
 * the guest's details, validates them and posts a request, then switches to a result panel.
 * onCreateView finds the views, applies configurable colours and wires up the spinners, date
 * picker and buttons. onActivityCreated then reads an optional preselected guestlist id, shows the
 * form panel and starts the list fetch. Both network calls report back through the two
 * onPostExecute overloads, which touch the UI only while an activity is attached. Spinner and date
 * listeners fill the shared fields guestlistId, people, gender and dob, which sendGuestlist reads
 * when it builds the User.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.GenericResponse;
import com.elladex.android.entities.Guestlist;
import com.elladex.android.entities.User;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.Gender;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.helpers.Utils;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestlistFragment extends BaseFragment {

    private final static String TAG = "GuestlistFragment";
    /**
     * Argument key for a guestlist to preselect; onActivityCreated reads it with a default of 0,
     * and 0 means no preselection.
     */
    public final static String EXTRA_GUESTLIST_ID = "com.elladex.GUESTLIST_ID";

    private TextView mL1TxtTop;
    private Spinner guestlistSpinner;
    private TextView conditionsTextView;
    private Spinner peopleSpinner;
    private EditText firstnameEditText;
    private EditText lastnameEditText;
    private EditText emailEditText;
    private EditText dobEditText;
    private Spinner genderSpinner;
    private EditText mobileNoEditText;
    private EditText commentsEditText;
    private Button sendRequestButton;

    private TextView mL2TxtTop;
    private TextView resultTextView;
    private Button resultSubmitButton;

    private View rootView;
    /**
     * Held between sendGuestlist showing the dialog and the response handler dismissing it; null
     * when no request is in flight.
     */
    private ProgressDialog progressDialog;

    /**
     * 0 means no guestlist chosen (hint row, empty list, or before the list loads); sendGuestlist
     * rejects the form in that case.
     */
    private int guestlistId = 0;
    /**
     * Head count from the people spinner, 1 to 10, or 0 while the hint row is selected; 0 fails
     * validation.
     */
    private int people;
    private Gender gender;
    /**
     * Null until a date is picked, and reset to null after a successful send; it is passed to the
     * User without validation.
     */
    private Date dob;
    /**
     * Parallel to the guestlist spinner shifted by one: spinner position p (p > 0) maps to index p
     * - 1, because position 0 holds the hint row.
     */
    private List<Guestlist> mGuestlists;
    private int seedGuestlistId;

    /**
     * Builds the form and result panels. Each colour block below asks AppSettings for a
     * ColourCode: a positive resource id wins, otherwise a non-empty colour name is parsed,
     * otherwise the layout's own colour stays. A colour name must be in a form Color.parseColor
     * accepts, such as "#RRGGBB"; anything else throws and stops view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guestlist, container, false);

        mL1TxtTop = (TextView)view.findViewById(R.id.guestlist_l1_txtTop);
        guestlistSpinner = (Spinner)view.findViewById(R.id.guestlist_l1_spinnerGuestlist);
        conditionsTextView = (TextView)view.findViewById(R.id.guestlist_l1_txtConditions);
        peopleSpinner = (Spinner)view.findViewById(R.id.guestlist_l1_spinnerPeople);
        firstnameEditText = (EditText)view.findViewById(R.id.guestlist_l1_txtFirstname);
        lastnameEditText = (EditText)view.findViewById(R.id.guestlist_l1_txtLastname);
        emailEditText = (EditText)view.findViewById(R.id.guestlist_l1_txtEmail);
        dobEditText = (EditText)view.findViewById(R.id.guestlist_l1_txtDoB);
        genderSpinner = (Spinner)view.findViewById(R.id.guestlist_l1_spinnerGender);
        mobileNoEditText = (EditText)view.findViewById(R.id.guestlist_l1_txtMobileNo);
        commentsEditText = (EditText)view.findViewById(R.id.guestlist_l1_txtComment);
        sendRequestButton = (Button)view.findViewById(R.id.guestlist_l1_btnSendRequest);

        mL2TxtTop = (TextView)view.findViewById(R.id.guestlist_l2_txtTop);
        resultTextView = (TextView)view.findViewById(R.id.guestlist_l2_txtMessage);
        resultSubmitButton = (Button)view.findViewById(R.id.guestlist_l2_btnSubmit);

        ScrollView layoutParent = (ScrollView)view.findViewById(R.id.guestlist_parent);
        // The background takes the resource id directly as a background resource, while the text
        // colours below resolve their ids to colour ints through ContextCompat.
        ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundLightColour", DefaultColourResource.BACKGROUND_LIGHT);
        if (rtnCode.getResId() > 0)
        {
            layoutParent.setBackgroundResource(rtnCode.getResId());
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0)
        {
            mL1TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                mL1TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0)
        {
            conditionsTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                conditionsTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        // Each EditText gets the same two settings, a text colour and a hint colour, so a new
        // field added to the form needs both blocks to match the others.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            firstnameEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                firstnameEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            firstnameEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                firstnameEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            lastnameEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                lastnameEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            lastnameEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                lastnameEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            emailEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                emailEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            emailEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                emailEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            dobEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                dobEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            dobEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                dobEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            mobileNoEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                mobileNoEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            mobileNoEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                mobileNoEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            commentsEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                commentsEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
        {
            commentsEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                commentsEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        // The cast requires the button's layout background to be a shape drawable; any other
        // drawable type throws ClassCastException here.
        GradientDrawable bgShape = (GradientDrawable) sendRequestButton.getBackground();
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_LIGHT);
        if (rtnCode.getResId() > 0)
        {
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId())); // Mutate makes it not affect other controls with same drawable
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName())); // Mutate makes it not affect other controls with same drawable
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0)
        {
            sendRequestButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                sendRequestButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0)
        {
            mL2TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                mL2TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        // Only the hint colour is themed on the result message; its text colour comes from the
        // layout.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "viewHintTextColour", DefaultColourResource.HINT_TEXT);
        if (rtnCode.getResId() > 0)
        {
            resultTextView.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                resultTextView.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        bgShape = (GradientDrawable) resultSubmitButton.getBackground();
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_LIGHT);
        if (rtnCode.getResId() > 0)
        {
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId())); // Mutate makes it not affect other controls with same drawable
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName())); // Mutate makes it not affect other controls with same drawable
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0)
        {
            resultSubmitButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        }
        else
        {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
            {
                resultSubmitButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        // People Spinner
        String[] peopleItems = new String[11];
        // Index 0 is the hint row and indices 1 to 10 hold "1" to "10", so a selected position p >
        // 0 also equals the head count.
        peopleItems[0] = getString(R.string.guestlist_hint_people);
        for (int i = 0; i < 10; i++)
        {
            peopleItems[i + 1] = Integer.toString(i + 1);
        }

        ArrayAdapter<String> peopleAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, peopleItems);
        peopleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        peopleSpinner.setAdapter(peopleAdapter);
        peopleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) {
                // Parsing the selected text rather than using the position keeps the count tied to
                // the labels; for example, position 3 shows "3" and sets people to 3.
                if (position == 0)
                    people = 0;
                else
                    people = Integer.parseInt(spinnerAdapterView.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
                people = 0;
            }
        });

        // Gender Spinner
        String[] genderItems = { getString(R.string.guestlist_hint_gender), getString(R.string.gender_male), getString(R.string .gender_female) };
        // Item order matters: the selected position 0, 1 or 2 is handed straight to
        // Gender.fromInteger, so reordering these labels changes which Gender is stored.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, genderItems);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) {
                gender = Gender.fromInteger(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
                gender = Gender.UNKNOWN;
            }
        });



        //calendar init for default date time vals, kept in UTC
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // The picker writes into the shared UTC calendar, so reopening the dialog starts at the
        // last picked date, or at today's date before any pick.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // The month is 0-based as delivered by the picker and as Calendar expects, so no
                // offset is applied.
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                //clear the time fields so only the date remains
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                mCalendar.set(Calendar.MILLISECOND, 0);

                // Passes dateFieldVal, which the click handler set to 1 before the dialog could
                // report a date.
                updateDateText(dateFieldVal);
            }

        };


        dobEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is seeded from mCalendar, which onCreateView has already set, so the
                // fields read here are never null.
                new DatePickerDialog(getActivity(), date, mCalendar
                        .get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH)).show();

                //set integer global variable so know which date picker is being changed
                dateFieldVal = 1;

            }
        });


        // Validation and the network call both happen inside sendGuestlist; an invalid form only
        // shows an alert and leaves the fields as entered.
        sendRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGuestlist();
            }
        });

        resultSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the result panel to the form; resetting the spinners at this point
                // clears the selections that the successful send left in place.
                showHideViews(R.id.guestlist_l1);
                resetSpinners();
            }
        });

        return view;
    }

    //global cal var and integer to set values on date picker dialog
    int dateFieldVal;
    /**
     * Created in onCreateView and shared by the date listener, the picker's starting values and
     * updateDateText.
     */
    Calendar mCalendar;

    //updates the date of birth field from the picked date
    private void updateDateText(int val) {
        // For example, 5 March 1990 picked in the dialog is shown as "05-Mar-1990" with an English
        // locale; the month abbreviation follows Constants.CURRENT_LOCALE.
        String myFormat = "dd-MMM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Constants.CURRENT_LOCALE);
        // The formatter uses UTC like mCalendar, so the midnight time set by the listener cannot
        // move the shown day across a time-zone boundary.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Both the visible text and the dob field are updated together only for date field 1, the
        // date of birth.
        if (dateFieldVal == 1) {
            dobEditText.setText(sdf.format(mCalendar.getTime()));
            dob = mCalendar.getTime();
        }
    }


    /**
     * Runs after onCreateView, so the views and spinners it relies on already exist when the fetch
     * starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        // getArguments() must be non-null: the fragment has to be created with an arguments
        // Bundle, even if that Bundle lacks the key.
        seedGuestlistId = getArguments().getInt(EXTRA_GUESTLIST_ID, 0);

        // Starts at the ScrollView root so every descendant gets the keyboard-hiding listener.
        setupUI(getView().findViewById(R.id.guestlist_parent));

        showHideViews(R.id.guestlist_l1);

        // The guestlist spinner has no adapter until this fetch answers, so until then guestlistId
        // stays 0 and the form fails validation.
        getGuestlistsAPI();
    }

    // Setup Touch Listener for all non-text box views to hide keyboard.
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            // This replaces any touch listener the view already had; returning false lets the
            // touch continue to the view's normal handling, so buttons and spinners still respond.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(getActivity());
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recurses depth-first, so nested containers and their children are covered at every
            // level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Shows exactly one of the two panels when given either panel id; any other id hides both.
     */
    private void showHideViews(int viewToShow) {

        View l1 = getView().findViewById(R.id.guestlist_l1);
        View l2 = getView().findViewById(R.id.guestlist_l2);

        l1.setVisibility(R.id.guestlist_l1 == viewToShow ? View.VISIBLE : View.GONE);
        l2.setVisibility(R.id.guestlist_l2 == viewToShow ? View.VISIBLE : View.GONE);
    }

    private void resetSpinners() {
        // Moving a spinner back to 0 makes its listener clear the matching field (people and
        // guestlistId to 0) when the selection actually changes.
        peopleSpinner.setSelection(0);
        genderSpinner.setSelection(0);
        guestlistSpinner.setSelection(0);
    }

    /**
     * The try block catches only exceptions thrown while the request is issued; errors from the
     * response arrive later through the callback.
     */
    private void getGuestlistsAPI()
    {
        try {
            WebAPI.getGuestlists(false, false, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {

                    // The guestlists come back under the "d" key as an array, and each element is
                    // parsed into a Guestlist in server order, which becomes the spinner order.
                    JSONArray jsonArray = result.getJSONArray("d");

                    List<Guestlist> mGuestLists = new ArrayList<Guestlist>();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject item = jsonArray.getJSONObject(i);
                            Guestlist g = new Guestlist(item);
                            mGuestLists.add(g);
                        }

                    onPostExecute(mGuestLists);
                }

                @Override
                public void failure(String error, int code) {
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);

                    // A failed fetch is handled like an empty result, so the spinner shows the
                    // "none available" row rather than staying blank.
                    List<Guestlist> mGuestLists = new ArrayList<Guestlist>();
                    onPostExecute(mGuestLists);
                }
            });

        }
        catch (Exception e)
        {
            Log.e(TAG, "getGuestlistsAPI: " + e.getMessage());
        }
    }

    /**
     * Handles the list fetch; the overload taking GenericResponse below handles the send.
     */
    private void onPostExecute(List<Guestlist> guestlists)
    {
        try {
            Activity activity = getActivity();
            // A response can arrive after the fragment is detached; with no activity, getString
            // and the adapters would fail, so nothing is updated.
            if (activity != null) {
                String[] guestlistItems;

                mGuestlists = guestlists;

                // With no guestlists the only row is the "none available" message and there is no
                // hint row, so the listener's size check keeps guestlistId at 0.
                if (guestlists.size() == 0) {
                    guestlistItems = new String[]{getString(R.string.guestlist_none_available)};
                } else {
                    // One extra slot for the hint row; for example, 3 guestlists give 4 rows, with
                    // names at positions 1 to 3.
                    guestlistItems = new String[guestlists.size() + 1];
                    guestlistItems[0] = getString(R.string.guestlist_hint_date);
                    for (int i = 0; i < guestlists.size(); i++) {
                        guestlistItems[i + 1] = guestlists.get(i).GuestlistName;
                    }
                }

                ArrayAdapter<String> guestlistAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, guestlistItems);
                guestlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                guestlistSpinner.setAdapter(guestlistAdapter);
                guestlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) {
                        // Both checks are needed: position 0 is the hint row, and an empty list
                        // has only the message row at position 0.
                        if (mGuestlists.size() > 0 && position > 0) {
                            // Position 2, for example, picks mGuestlists.get(1), the second
                            // guestlist returned by the server.
                            Guestlist g = mGuestlists.get(position - 1);
                            guestlistId = g.GuestlistId;
                            conditionsTextView.setText(getString(R.string.guestlist_conditions_text, g.Conditions));
                        } else {
                            guestlistId = 0;
                            conditionsTextView.setText("");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
                        guestlistId = 0;
                        conditionsTextView.setText("");
                    }
                });

// Preload if passed as param
                if (seedGuestlistId > 0) {
                    // The loop does not stop at the first match, so if two entries share the seed
                    // id, the later one is selected; an id not found leaves the hint row selected.
                    for (int i = 0; i < mGuestlists.size(); i++) {
                        Guestlist g = mGuestlists.get(i);
                        if (g.GuestlistId == seedGuestlistId) {
                            // The offset of one skips the hint row; the selection then goes
                            // through the listener, which sets guestlistId and the conditions
                            // text.
                            guestlistSpinner.setSelection(i+1);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    /**
     * Reads the form, collects every failing field into one alert, and only when nothing fails
     * builds the request and shows the progress dialog.
     */
    private void sendGuestlist()
    {
        try
        {
            User user = new User();
            // All text fields are trimmed, so input made of spaces alone counts as empty for the
            // checks below.
            user.setFirstName(firstnameEditText.getText().toString().trim());
            user.setLastName(lastnameEditText.getText().toString().trim());
            user.setEmail(emailEditText.getText().toString().trim());
            user.setMobileNo(mobileNoEditText.getText().toString().trim());
            user.setComment(commentsEditText.getText().toString().trim());

            List<String> invalidFields = new ArrayList<String>();

            if (guestlistId == 0) {
                Log.d(TAG, "No guestlist selected");
                invalidFields.add("Guestlist");
            }

            if (people == 0) {
                invalidFields.add("Number of People");
            }

            // The pattern alone would accept an empty string, hence the isEmpty check; letters,
            // spaces and hyphens pass, so "Anne-Marie" is valid but digits are not.
            if (user.getFirstName().isEmpty() || !user.getFirstName().matches("^[a-zA-Z -]*$"))
                invalidFields.add("First Name");

            // Same rule as the first name, with the apostrophe also allowed, so "O'Neil" passes.
            if (user.getLastName().isEmpty() || !user.getLastName().matches("^[a-zA-Z '-]*$"))
                invalidFields.add("Last Name");

            if (user.getEmail().isEmpty() || !user.getEmail().matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$"))
                invalidFields.add("Email");

            // Optional: an empty number passes, and only digits and spaces are allowed, so "0123
            // 456" passes while "+44 123" fails on the plus sign.
            if (!user.getMobileNo().matches("^[0-9 ]*$"))
                invalidFields.add("Mobile Number");

            if (invalidFields.size() > 0) {
                // Joins the labels with ", ", for example ["Guestlist", "Email"] gives "Guestlist,
                // Email", which is placed into the alert message.
                String listString = "";
                String join = "";
                for (String s : invalidFields) {
                    listString += join + s;
                    join = ", ";
                }

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(String.format(getString(R.string.guestlist_dialog_validation_error_message), listString));
                dlgAlert.setTitle(R.string.guestlist_dialog_validation_error_title);
                dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            } else {
                // Date of birth and gender are copied without checks; dob may still be null here.
                user.setGuestlistId(guestlistId);
                user.setDOB(dob);
                user.setGender(gender);
                user.setPeople(people);

                // Indeterminate and shown before the call, so the user cannot submit again until
                // the response handler dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.guestlist_progress_dialog_text), true);
                addGuestlistAPI(user);
            }

        }
        catch (Exception e)
        {
            Log.e(TAG, "sendGuestList: " + e.getMessage());
        }
    }

    private void addGuestlistAPI(User user)
    {
        try {

            // Both callback paths end in onPostExecute(GenericResponse), which dismisses the
            // progress dialog, so the dialog closes on success and on failure alike.
            WebAPI.addGuestlist(user, true, false, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {

                    // The response body under "d" is parsed, and the result flag is then set to
                    // true, so any success callback counts as success whatever the parsed object
                    // holds.
                    JSONObject item = result.getJSONObject("d");
                    GenericResponse mGenericResult = new GenericResponse(item);
                    mGenericResult.setResult(true);
                    onPostExecute(mGenericResult);

                }

                @Override
                public void failure(String error, int code) {
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                    // The failure code is kept so the handler can tell a closed guestlist apart
                    // from other errors.
                    GenericResponse mGenericResult = new GenericResponse();
                    mGenericResult.setResult(false);
                    mGenericResult.setCode(code);
                    onPostExecute(mGenericResult);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "addGuestlistAPI: " + e.getMessage());
        }
    }

    private void onPostExecute(GenericResponse response)
    {
        try {
            // Dismissed before the activity check, so the dialog reference is cleared even if the
            // fragment has detached; nulling it keeps a later call from dismissing it twice.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Activity activity = getActivity();
            if (activity != null) {
                // On success, the text fields and the date of birth are cleared and the result
                // screen is shown. The spinners are reset later by the result screen's button.
                if (response.getResult() == true) {
                    resultTextView.setText(getString(R.string.guestlist_result_message));

                    firstnameEditText.setText("");
                    lastnameEditText.setText("");
                    dobEditText.setText("");
                    dob = null;
                    emailEditText.setText("");
                    mobileNoEditText.setText("");
                    commentsEditText.setText("");

                    showHideViews(R.id.guestlist_l2);
                } else {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

                    // A closed guestlist shows its own message with no title; every other failure
                    // shows the generic title and message.
                    if (response.getCode() == WebFaultCode.GUESTLIST_CLOSED) {
                        dlgAlert.setMessage(R.string.exception_guestlist_closed);
                    }
                    else {
                        dlgAlert.setMessage(R.string.guestlist_dialog_error_message);
                        dlgAlert.setTitle(R.string.guestlist_dialog_error_title);
                    }
                    dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    /**
     * Only the superclass state is saved; form values and selections held in this fragment's
     * fields are not written to the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every activity result is passed to the active Session, whatever the request code, and
        // nothing else is done with it here.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView()
    {
        // Cancels requests queued under these two tags before the view is torn down; responses
        // that still arrive meet the activity checks in the onPostExecute handlers.
        UIApplication.getInstance().getRequestQueue().cancelAll("getGuestlists");
        UIApplication.getInstance().getRequestQueue().cancelAll("addGuestlist");
        super.onDestroyView();
    }
}
