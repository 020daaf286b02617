/*
 * Shows one loyalty voucher passed in the fragment arguments and takes the user through redeeming
 * it on three stacked panels: l1 shows details and a quantity spinner, l2 asks for confirmation,
 * and l3 shows the result. showHideViews keeps one panel visible at a time. Confirming asks for
 * fine-location permission. The grant comes back as an InAppPermissionsEvent on the EventBus,
 * which is only registered between onStart and onStop. The handler creates a GPSTracker, and
 * confirmRedeemClicked reads coordinates and sends them with the voucher id and quantity to
 * WebAPI.addUserRedemption. onPostExecute then fills l3 or shows an error dialog. Every themed
 * view is coloured through AppSettings.processColourRtnModel: a resource id wins over a colour
 * name, and an empty name leaves the layout's own colour.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.LoyaltyUserRedemption;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.entities.LoyaltyVoucherTimeframe;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.events.InAppPermissionsEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Message;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers deprecated platform APIs used below, such as ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class LoyaltyVoucherDetailsFragment extends BaseFragment {

    /**
     * Log tag shared by every Log.e call in this class.
     */
    private static final String TAG = "LVDetailsFragment";

    /**
     * Argument key under which the caller must put a parcelable LoyaltyVoucher; onActivityCreated
     * reads it once into mVoucher.
     */
    public static final String EXTRA_VOUCHER_DETAILS_VOUCHER = "com.elladex.VOUCHER_DETAILS_VOUCHER";

    /**
     * Set from getView() in onActivityCreated; all view lookups during setup go through it.
     */
    private View rootView;
    /**
     * The layout 3 text views and the buttons are fields because showConfirmationLayout and
     * onPostExecute fill or wire them after setup ends; the remaining views are locals of
     * onActivityCreated.
     */
    private TextView tvL3Title;
    private TextView tvTimeStamp;
    private TextView tvVoucherCode;
    private TextView tvReference;
    private Button btnL1Submit;
    private Button btnL2Submit;
    private Button btnL2Cancel;
    private Button btnL3Submit;

    /**
     * Android re-creates fragments through a public no-argument constructor, so state arrives only
     * through the arguments bundle.
     */
    public LoyaltyVoucherDetailsFragment(){}

    /**
     * Read by every later step (labels, points maths, the API call), so it must be set before any
     * panel is shown.
     */
    private LoyaltyVoucher mVoucher;
    /**
     * Quantity taken from the spinner text, so "1" to "10"; it keeps the int default of 0 until
     * the spinner listener has run.
     */
    private int mQuantity;

    /**
     * Shown while the location and server steps run; it is set back to null after each dismiss so
     * that later null checks skip a second dismiss.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Shared by onEvent, which replaces it, confirmRedeemClicked, which reads it, and
     * onDestroyView, which stops it.
     */
    private GPSTracker mGPS;
    /**
     * Copied from the tracker just before the API call, so the request uses the fix read at
     * confirmation time.
     */
    private double mLatitude;
    private double mLongitude;
    private Spinner mSpinnerQuantity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; the views are looked up later in onActivityCreated through
        // getView().
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_voucher_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();

        // A missing argument leaves mVoucher null, and the first use of mVoucher.Title below would
        // then throw.
        mVoucher = getArguments().getParcelable(EXTRA_VOUCHER_DETAILS_VOUCHER);

        // Voucher Layout 1
        final TextView tvTitle = rootView.findViewById(R.id.l1_txtVoucherTitle);
        final TextView tvPoints = rootView.findViewById(R.id.l1_txtVoucherPoints);
        final TextView tvDesc = rootView.findViewById(R.id.l1_txtVoucherDescription);
        final TextView tvQuantityLabel = rootView.findViewById(R.id.l1_txtQuantityLabel);
        // Kept as a field so that its listener can update mQuantity for the rest of the fragment's
        // life.
        mSpinnerQuantity = rootView.findViewById(R.id.l1_spinnerQuantity);
        btnL1Submit = rootView.findViewById(R.id.l1_btnSubmit);

        // Voucher Layout 2
        final TextView mL2TxtTop = rootView.findViewById(R.id.l2_txtTop);
        final TextView tvL2Title = rootView.findViewById(R.id.l2_txtVoucherTitle);
        final TextView tvL2Points = rootView.findViewById(R.id.l2_txtVoucherPoints);
        final TextView tvWarning = rootView.findViewById(R.id.l2_txtWarning);
        btnL2Submit = rootView.findViewById(R.id.l2_btnSubmit);
        btnL2Cancel = rootView.findViewById(R.id.l2_btnCancel);

        // Voucher Layout 3
        final TextView mL3TxtTop = rootView.findViewById(R.id.l3_txtTop);
        tvL3Title = rootView.findViewById(R.id.l3_txtVoucherTitle);
        tvVoucherCode = rootView.findViewById(R.id.l3_txtVoucherCode);
        tvReference = rootView.findViewById(R.id.l3_txtReference);
        tvTimeStamp = rootView.findViewById(R.id.l3_txtTimestamp);
        btnL3Submit = rootView.findViewById(R.id.l3_btnSubmit);

        // The scrolling root gets the page background colour.
        ScrollView layoutParent = rootView.findViewById(R.id.fragVoucherDetailsRoot);

        int newColour;
        String colour;

        // Each lookup pairs a settings key with a fallback; the returned ColourCode carries either
        // a resource id greater than zero or a colour name string.
        ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundLightColour", DefaultColourResource.BACKGROUND_LIGHT);
        // A resource id is used directly; otherwise a non-empty name goes to Color.parseColor, and
        // an empty name leaves the background from the layout.
        if (rtnCode.getResId() > 0)
            layoutParent.setBackgroundResource(rtnCode.getResId());
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
        }

        LinearLayout mL1_layoutSummary = rootView.findViewById(R.id.l1_layoutSummary);
        // The cast needs the layout to give this view a shape background; any other drawable type
        // would throw ClassCastException here.
        GradientDrawable bgShape = (GradientDrawable) mL1_layoutSummary.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellBackgroundColour", DefaultColourResource.GREY);
        // mutate() gives this view its own drawable state, so recolouring does not leak into other
        // views that load the same shape resource.
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase("")) {

                // The name is parsed as given first, so a named colour without "#" is applied
                // unchanged and opaque.
                newColour = Color.parseColor(rtnCode.getClrName());
                colour = rtnCode.getClrName();

                // Hex colours get a "B3" alpha prefix (partly transparent)
                if (rtnCode.getClrName().contains("#")) {
                    // Worked example: "#1A2B3C" loses its "#" to become "1A2B3C", and then becomes
                    // "#B31A2B3C" for parsing.
                    String opacity = "B3";
                    colour = rtnCode.getClrName().substring(1);
                    colour = "#"+ opacity + colour;
                    newColour = Color.parseColor(colour);
                }
                ((GradientDrawable) bgShape.mutate()).setColor(newColour);
            }
        }

        // The border goes on the same summary shape, 2 pixels wide, after its fill has been set.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TabTintColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        // Title text on the layout 1 summary card.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellTitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvTitle.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Points and description share the subtitle key, so the lookup is repeated once for each
        // view.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvPoints.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvPoints.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvDesc.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvDesc.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        RelativeLayout mL1_layoutField = rootView.findViewById(R.id.l1_layoutField);
        // bgShape now points at the quantity field's background; the summary card is finished.
        bgShape = (GradientDrawable) mL1_layoutField.getBackground();

        // USE_RESOURCE is the fallback for the text field keys, unlike the fixed colour fallbacks
        // above.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
            tvQuantityLabel.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvQuantityLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The submit button's background must also be a GradientDrawable for this cast to succeed.
        bgShape = (GradientDrawable) btnL1Submit.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            btnL1Submit.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                btnL1Submit.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Layout 2 repeats the layout 1 card theming, including the alpha prefix on hex fill
        // colours.
        LinearLayout mL2_layoutSummary = rootView.findViewById(R.id.l2_layoutSummary);
        bgShape = (GradientDrawable) mL2_layoutSummary.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellBackgroundColour", DefaultColourResource.GREY);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {

            if (!rtnCode.getClrName().equalsIgnoreCase("")) {

                newColour = Color.parseColor(rtnCode.getClrName());
                colour = rtnCode.getClrName();

                if (rtnCode.getClrName().contains("#")) {
                    String opacity = "B3";
                    colour = rtnCode.getClrName().substring(1);
                    colour = "#"+ opacity + colour;
                    newColour = Color.parseColor(colour);
                }
                ((GradientDrawable) bgShape.mutate()).setColor(newColour);
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TabTintColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        // Subtitle colour for the confirmation heading, the points line and the warning text.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            mL2TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                mL2TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellTitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvL2Title.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvL2Title.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvL2Points.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvL2Points.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvWarning.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvWarning.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Confirm button, themed like the layout 1 submit.
        bgShape = (GradientDrawable) btnL2Submit.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            btnL2Submit.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                btnL2Submit.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The cancel button has its own background key, but it shares the button text colour key.
        bgShape = (GradientDrawable) btnL2Cancel.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "cancel_button", DefaultColourResource.USE_RESOURCE);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            btnL2Cancel.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                btnL2Cancel.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Layout 3, the success card, gets the same card theming again.
        LinearLayout mL3_layoutSummary = rootView.findViewById(R.id.l3_layoutSummary);

        bgShape = (GradientDrawable) mL3_layoutSummary.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellBackgroundColour", DefaultColourResource.GREY);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {

            if (!rtnCode.getClrName().equalsIgnoreCase("")) {

                newColour = Color.parseColor(rtnCode.getClrName());
                colour = rtnCode.getClrName();

                if (rtnCode.getClrName().contains("#")) {
                    String opacity = "B3";
                    colour = rtnCode.getClrName().substring(1);
                    colour = "#"+ opacity + colour;
                    newColour = Color.parseColor(colour);
                }
                ((GradientDrawable) bgShape.mutate()).setColor(newColour);
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TabTintColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            mL3TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                mL3TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellTitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvL3Title.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvL3Title.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvVoucherCode.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvVoucherCode.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvReference.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvReference.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            tvTimeStamp.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                tvTimeStamp.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The layout 3 button background, themed like the other submit buttons.
        bgShape = (GradientDrawable) btnL3Submit.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0)
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0)
            btnL3Submit.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                btnL3Submit.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Voucher Layout 1
        tvTitle.setText(mVoucher.Title);
        // Zero points shows a dedicated label, one point the singular label and any other count
        // the plural label; for example, 25 gives "25 " plus the plural label.
        if (mVoucher.Points == 0)
            tvPoints.setText(getString(R.string.voucher_list_nopoints_label));
        else
            tvPoints.setText(String.valueOf(mVoucher.Points) + " " + ((mVoucher.Points == 1) ? getString(R.string.voucher_list_point_label) : getString(R.string.voucher_list_points_label)));

        // Each timeframe adds one friendly line, in list order, to the description built below.
        List<String> times = new ArrayList<>();
        for(LoyaltyVoucherTimeframe tf : mVoucher.Timeframes) {
            times.add(tf.FriendlyText);
        }

        // The start date is shown only while it still lies in the future; a start date already
        // passed is treated as absent. The end date is shown whenever it is set.
        boolean showStartDate = (mVoucher.LoyaltyVoucherStartDate != null) && mVoucher.LoyaltyVoucherStartDate.after(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        boolean showEndDate = (mVoucher.LoyaltyVoucherEndDate != null);

        // Pattern: two-digit day, month abbreviation and four-digit year, in the app's current
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Constants.CURRENT_LOCALE);

        String expires;
        // The start and end flags select one of four format strings, so each case has its own
        // wording.
        if (showStartDate && showEndDate) {
            expires = String.format(getString(R.string.voucher_details_preview_expiry_start_date_end_date), sdf.format(mVoucher.LoyaltyVoucherStartDate), sdf.format(mVoucher.LoyaltyVoucherEndDate));
        } else if (showStartDate && !showEndDate) {
            expires = String.format(getString(R.string.voucher_details_preview_expiry_start_date), sdf.format(mVoucher.LoyaltyVoucherStartDate));
        } else if (!showStartDate && showEndDate) {
            expires = String.format(getString(R.string.voucher_details_preview_expiry_end_date), sdf.format(mVoucher.LoyaltyVoucherEndDate));
        } else { // No Start / End
            expires = getString(R.string.voucher_details_preview_expiry_no_dates);
        }

        // Worked example: with two timeframes "A" and "B", the text reads description, dashed
        // rule, expiry line, "A", then "B", each on its own line.
        tvDesc.setText(mVoucher.Description +
                "\n- - - - - - - - - - - - - -\n" +
                expires +
                "\n" +
                TextUtils.join("\n", times));

        // The spinner offers fixed quantities 1 to 10: index i holds the text of i + 1, so index 0
        // is "1".
        String [] items = new String[10];
        for(int i = 0; i < 10; i++ ) items[i] = Integer.toString(i + 1);
        // spinner_item styles the closed spinner; the platform's dropdown item styles the open
        // list.
        ArrayAdapter<String> quantityAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, items);
        quantityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerQuantity.setAdapter(quantityAdapter);
        mSpinnerQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) {
                // The quantity is parsed from the selected item's text rather than taken from the
                // position, so it stays correct as long as the items are numeric strings.
                mQuantity = Integer.parseInt(spinnerAdapterView.getSelectedItem().toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
                // With no selection the quantity falls back to 1 rather than 0.
                mQuantity = 1;
            }
        });

        // Submitting only switches to the confirmation panel; nothing is sent yet.
        btnL1Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationLayout();
            }
        });

        // The fragment starts on the details panel, with l2 and l3 hidden.
        showHideViews(R.id.l1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts until onStop, so a permission result that arrives while the fragment
        // is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    /**
     * Fills the layout 2 summary from the current quantity and voucher, wires its two buttons and
     * shows it.
     */
    private void showConfirmationLayout() {

        // It proceeds only when the runner's getFB() reports an open session for this activity;
        // otherwise the details panel stays as it is.
        if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) {

            TextView tvTitle = getView().findViewById(R.id.l2_txtVoucherTitle);
            // For example, a quantity of 3 gives "3 x " followed by the voucher title.
            tvTitle.setText(String.valueOf(mQuantity) + " x " + mVoucher.Title);

            TextView tvPoints = getView().findViewById(R.id.l2_txtVoucherPoints);

            if (mVoucher.Points == 0)
                tvPoints.setText(getString(R.string.voucher_details_confirm_no_points_label));
            else {
                // Worked example: 50 points with a quantity of 3 gives 150 and the plural label; a
                // product of exactly 1 uses the singular label.
                int pointsRequired = mVoucher.Points * mQuantity;
                tvPoints.setText(String.valueOf(pointsRequired) + " " + ((pointsRequired == 1) ? getString(R.string.voucher_details_confirm_point_label) : getString(R.string.voucher_details_confirm_points_label)));
            }

            // setOnClickListener replaces the earlier listener, so visiting this panel again does
            // not stack handlers.
            btnL2Submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Request type 3 must match the check in onEvent, or the grant is ignored.
                    checkPermissions(3, new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
                }
            });

            btnL2Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel returns to the details panel and keeps the chosen quantity.
                    showHideViews(R.id.l1);
                }
            });

            // Only the confirmation panel is visible after this call.
            showHideViews(R.id.l2);
        }
    }

    /**
     * Delivered on the main thread, because the handler touches views and shows dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppPermissionsEvent event) {

        try {

            // Only granted results of request type 3 continue; every other event is ignored.
            if (event.getGranted() && event.getPermRequestType() == 3) {

                // The permission is checked again against the system before the tracker is
                // created.
                if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED) {

                    // A tracker from an earlier confirmation stops before it is replaced.
                    if (mGPS != null)
                        mGPS.stopUsingGPS();
                    // The tracker is built for the granted permission and then read straight away
                    // by confirmRedeemClicked.
                    mGPS = new GPSTracker(getActivity(), event.getPermission());
                    confirmRedeemClicked();
                }
            }

        } catch (Exception ex) {
            // Any exception is only logged, so the user stays on the confirmation panel without an
            // alert.
            Log.e(TAG, "onEvent: " + ex.getMessage());
        }
    }

    /**
     * Exactly one of l1, l2 and l3 becomes visible; an id other than these three hides all of
     * them.
     */
    private void showHideViews(final int viewToShow) {

        View l1 = getView().findViewById(R.id.l1);
        View l2 = getView().findViewById(R.id.l2);
        View l3 = getView().findViewById(R.id.l3);

        l1.setVisibility((R.id.l1 == viewToShow) ? View.VISIBLE : View.GONE);
        l2.setVisibility((R.id.l2 == viewToShow) ? View.VISIBLE : View.GONE);
        l3.setVisibility((R.id.l3 == viewToShow) ? View.VISIBLE : View.GONE);
    }

    private void confirmRedeemClicked() {

        // The spinner dialog goes up first; each branch that stops here dismisses it, and the API
        // path leaves its dismissal to onPostExecute.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.voucher_details_success_process_dialog_message), true);

        // With no tracker, permission is requested again, and a later grant re-enters this method
        // through onEvent.
        if(mGPS == null) {
            checkPermissions(3, new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
        } else if (!mGPS.canGetLocation()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Message.showAlert(getActivity(), getString(R.string.alert_failed_to_process_title), getString(R.string.alert_failed_location_services_disabled));
            mGPS.showSettingsAlert();
        } else if (!mGPS.hasLocation()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Message.showAlert(getActivity(), getString(R.string.alert_failed_to_process_title), getString(R.string.alert_failed_no_location));
        } else {
            // Both coordinates are copied before the call, so the request does not read the
            // tracker again.
            mLatitude = mGPS.getLatitude();
            mLongitude = mGPS.getLongitude();

            // A fix is available, so the redemption request is sent with these coordinates.
            addUserRedemptionAPI();
        }
    }

    private void addUserRedemptionAPI() {

        try {

            // Sends the voucher id, the chosen quantity and the coordinates; the result arrives
            // through the callback, which calls onPostExecute in both outcomes.
            WebAPI.addUserRedemption(mVoucher.LoyaltyVoucherId, mQuantity, mLatitude, mLongitude, true, true, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {

                    // The redemption object is read from the "d" key of the response.
                    JSONObject item = result.getJSONObject("d");
                    LoyaltyUserRedemption lr = new LoyaltyUserRedemption(item);
                    // The flag marks success for onPostExecute, which branches on it.
                    lr.setResult(true);
                    // The points were spent, so the cached balance is stale.
                    LoyaltyUserPoints.flush();

                    onPostExecute(lr);
                }

                @Override
                public void failure(String error, int code) {
                    // The failure carries no redemption data, only the flag and the server code
                    // that onPostExecute maps to a message.
                    LoyaltyUserRedemption lr = new LoyaltyUserRedemption();
                    lr.setResult(false);
                    lr.setCode(code);

                    onPostExecute(lr);
                    // The log line is written after the dialog has been dismissed and the error
                    // shown.
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                }
            });

        } catch (Exception e) {
            // An exception while starting the request is only logged, and the progress dialog
            // opened earlier is not dismissed here.
            Log.e(TAG, "addUserRedemptionAPI: " + e.getMessage());
        }
    }

    /**
     * Ends every API path: dismisses the progress dialog, then shows either the success panel or
     * an error dialog.
     */
    private void onPostExecute(LoyaltyUserRedemption lr) {
        try {

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            final Activity activity = getActivity();
            // A null activity means the fragment is detached, so nothing after the dismiss runs.
            if (activity != null) {
                if (lr.getResult()) {

                    tvL3Title.setText(String.valueOf(mQuantity) + " x " + mVoucher.Title);
                    // The voucher code comes from the voucher itself, while the reference comes
                    // from the server's redemption.
                    tvVoucherCode.setText(getString(R.string.voucher_details_success_voucher_code_text, mVoucher.Code));
                    tvReference.setText(getString(R.string.voucher_details_success_reference_text, lr.getRedemptionCode()));

                    // The redemption time is shown in the device's default time zone with seconds
                    // precision.
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Constants.CURRENT_LOCALE);
                    sdf.setTimeZone(TimeZone.getDefault());
                    tvTimeStamp.setText(getString(R.string.voucher_details_success_timestamp_text, sdf.format(lr.getDateRedeemed())));

                    // The done button asks for confirmation before closing the whole activity.
                    btnL3Submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The activity captured above is used, because getActivity() may be
                            // null by the time the button is pressed.
                            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
                            dlgAlert.setMessage(R.string.voucher_details_dialog_close_message);
                            dlgAlert.setTitle(R.string.voucher_details_dialog_close_title);
                            dlgAlert.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    // Yes finishes the hosting activity, not just this fragment.
                                    activity.finish();
                                }
                            });
                            // No only closes the dialog, with a null listener, and leaves the
                            // success panel shown.
                            dlgAlert.setNegativeButton(R.string.alert_button_no, null);

                            dlgAlert.create().show();
                        }
                    });

                    // Switches to the success panel once all of its fields are filled.
                    showHideViews(R.id.l3);
                } else {

                    String message;

                    // A code of zero or less, or any code not listed, falls through to the
                    // unknown-error message.
                    if (lr.getCode() > 0) {
                        switch (lr.getCode()) {
                            case WebFaultCode.LOYALTY_USER_REDEMPTION_LIMIT_REACHED:
                                message = getString(R.string.voucher_details_dialog_error_limit_reached_message);
                                break;
                            case WebFaultCode.LOYALTY_USER_REDEMPTION_INSUFFICIENT_POINTS:
                                message = getString(R.string.voucher_details_dialog_error_insufficient_points_message);
                                break;
                            // An inactive voucher and one outside its timeframe share the same
                            // message.
                            case WebFaultCode.LOYALTY_USER_REDEMPTION_VOUCHER_INACTIVE:
                            case WebFaultCode.LOYALTY_USER_REDEMPTION_OUTSIDE_TIMEFRAME:
                                message = getString(R.string.voucher_details_dialog_error_outside_period_message);
                                break;
                            default:
                                message = getString(R.string.voucher_details_dialog_error_unknown_message);
                                break;
                        }
                    } else {
                        message = getString(R.string.voucher_details_dialog_error_unknown_message);
                    }

                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
                    dlgAlert.setMessage(message);
                    dlgAlert.setTitle(R.string.voucher_details_dialog_error_title);
                    dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                    // The error dialog can be dismissed with back, and the confirmation panel
                    // stays visible behind it.
                    dlgAlert.setCancelable(true);

                    dlgAlert.create().show();
                }
            }

        } catch (Exception e){
            // Exceptions while building the result UI are only logged.
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop(), matching the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {

        // Cancels the queued request tagged "addUserRedemption", so a late response is dropped
        // once the views are gone.
        UIApplication.getInstance().getRequestQueue().cancelAll("addUserRedemption");

        // Stops location updates when the view is destroyed, if a tracker was ever created.
        if (mGPS != null)
            mGPS.stopUsingGPS();

        super.onDestroyView();
    }
}
