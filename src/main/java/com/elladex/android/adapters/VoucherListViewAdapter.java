/*
 * Binds each LoyaltyVoucher to a row showing its title, its timeframes joined into one line, and
 * either a points box or a no-points box. Recycled rows are reused through a VoucherHolder stored
 * in the row's tag. Colours come from AppSettings keys: one highlight-box colour shared by both
 * boxes, and alternating background and text colour sets for even and odd rows, with a transparent
 * background while a row is pressed.
 */
package com.elladex.android.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.entities.LoyaltyVoucherTimeframe;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VoucherListViewAdapter extends ArrayAdapter<LoyaltyVoucher> {
    private final int layoutResourceId;
    private final Context context;
    private final List<LoyaltyVoucher> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;

    public VoucherListViewAdapter(Context context, int layoutResourceId, List<LoyaltyVoucher> data) {
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        // The context must be an Activity, or this cast throws ClassCastException; the inflater is
        // kept and used for every new row.
        inflater = ((Activity) context).getLayoutInflater();
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        VoucherHolder holder = null;

        // Child views are looked up once when a row is inflated and cached in the tag; a recycled
        // row reuses its holder, so every view state set below must be set again on each bind.
        if(row == null)
        {
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new VoucherHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.txtSubtitle1 = (TextView)row.findViewById(R.id.txtSubtitle1);

            holder.layoutPoints = (LinearLayout)row.findViewById(R.id.layoutPoints);
            holder.layoutNoPoints = (LinearLayout)row.findViewById(R.id.layoutNoPoints);
            holder.txtPoints = (TextView)row.findViewById(R.id.txtPoints);
            holder.txtPointsLabel = (TextView)row.findViewById(R.id.txtPointsLabel);
            holder.txtNoPointsLabel = (TextView)row.findViewById(R.id.txtNoPointsLabel);

            row.setTag(holder);
        }
        else
        {
            holder = (VoucherHolder)row.getTag();
        }

        // Content comes from the list passed to the constructor, indexed by the position the list
        // view asks for.
        LoyaltyVoucher v = this.data.get(position);
        holder.txtTitle.setText(v.Title);

        List<String> times = new ArrayList<String>();

        // Timeframe texts are joined in list order with a comma and a space, so two timeframes
        // "Weekdays" and "Sundays" give "Weekdays, Sundays"; an empty list gives an empty
        // subtitle.
        for(LoyaltyVoucherTimeframe tf : v.Timeframes)
        {
            times.add(tf.FriendlyText);
        }

        holder.txtSubtitle1.setText(TextUtils.join(", ", times));

        // Exactly one of the two boxes is visible: zero points shows the no-points box, and any
        // other value shows the count. Each branch sets both visibilities because a recycled row
        // may have shown the other box.
        if(v.Points == 0)
        {
            holder.layoutNoPoints.setVisibility(View.VISIBLE);
            holder.layoutPoints.setVisibility(View.GONE);
        }
        else
        {
            holder.layoutNoPoints.setVisibility(View.GONE);
            holder.layoutPoints.setVisibility(View.VISIBLE);

            holder.txtPoints.setText(String.valueOf(v.Points));

            // A count of exactly 1 uses the singular label string; every other non-zero count,
            // including negative ones, uses the plural label.
            holder.txtPointsLabel.setText(v.Points == 1 ? context.getString(R.string.voucher_list_point_label) : context.getString(R.string.voucher_list_points_label));
        }

        //Set highlight box background colour:
        ColourCode rtnCode = AppSettings.processColourRtnModel(context, "tableCellHighlightBoxBackgroundColour", DefaultColourResource.USE_RESOURCE);

        // Both boxes share one colour. A positive resource id is applied as a background resource;
        // otherwise a non-empty colour name is parsed. With neither, the boxes keep their current
        // background, which on a recycled row is whatever was set before.
        if(rtnCode.getResId() > 0) {
            holder.layoutPoints.setBackgroundResource(rtnCode.getResId());
            holder.layoutNoPoints.setBackgroundResource(rtnCode.getResId());
        }
        else
        {
            if(!rtnCode.getClrName().equalsIgnoreCase("")) {
                holder.layoutPoints.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
                holder.layoutNoPoints.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        // Even positions, starting with the first row, use the main background and text keys, and
        // odd positions use the alternate keys, the opposite pairing from SubMenuViewAdapter.
        if (position % 2 == 0)
        {
            // The pressed state shows transparent and every other state shows the configured
            // colour; the pressed entry is added first because the first matching state is the one
            // drawn.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed},
                    ContextCompat.getDrawable(context, android.R.color.transparent));

            ColorDrawable colorDrawable = AppSettings.processColourRtnDrawable(context, "TableCellBackgroundColour");

            states.addState(new int[] {-android.R.attr.state_pressed}, colorDrawable);

            setRowBackground(row, states);

            rtnCode = AppSettings.processColourRtnModel(context, "TableCellTitleTextColour", DefaultColourResource.BLACK);

            if (rtnCode.getResId() > 0)
            {
                holder.txtTitle.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
            }
            else
            {
                if (!rtnCode.getClrName().equalsIgnoreCase(""))
                {
                    holder.txtTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }

            // One subtitle colour is applied to the timeframe line, the points count and both
            // points labels, so within a row they always match each other.
            rtnCode = AppSettings.processColourRtnModel(context, "TableCellSubtitleTextColour", DefaultColourResource.BLACK);

            if (rtnCode.getResId() > 0)
            {
                holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                holder.txtPoints.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                holder.txtPointsLabel.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                holder.txtNoPointsLabel.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
            }
            else
            {
                if (!rtnCode.getClrName().equalsIgnoreCase(""))
                {
                    holder.txtSubtitle1.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtPoints.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtPointsLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtNoPointsLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }
        }
        else
        {
            // Same construction as the even-row branch, using the alternate background and text
            // colour keys.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed},
                    ContextCompat.getDrawable(context, android.R.color.transparent));

            ColorDrawable colorDrawable =  AppSettings.processColourRtnDrawable(context, "TableCellAlternateBackgroundColour");

            states.addState(new int[] {-android.R.attr.state_pressed}, colorDrawable);

            setRowBackground(row, states);

            rtnCode = AppSettings.processColourRtnModel(context, "TableCellAlternateTitleTextColour", DefaultColourResource.BLACK);

            if (rtnCode.getResId() > 0)
            {
                holder.txtTitle.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
            }
            else
            {
                if (!rtnCode.getClrName().equalsIgnoreCase(""))
                {
                    holder.txtTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }

            // As in the even-row branch, the subtitle colour also covers the points count and both
            // labels.
            rtnCode = AppSettings.processColourRtnModel(context, "TableCellAlternateSubtitleTextColour", DefaultColourResource.BLACK);

            if (rtnCode.getResId() > 0)
            {
                holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                holder.txtPoints.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                holder.txtPointsLabel.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                holder.txtNoPointsLabel.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
            }
            else
            {
                if (!rtnCode.getClrName().equalsIgnoreCase(""))
                {
                    holder.txtSubtitle1.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtPoints.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtPointsLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtNoPointsLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }
        }

        return row;
    }

    @TargetApi(16)
    private void setRowBackground(View row, Drawable background)
    {
        // setBackground exists only from API 16 (Jelly Bean); older devices go through the
        // deprecated setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            row.setBackgroundDrawable(background);
        }
        else
        {
            row.setBackground(background);
        }
    }

    /**
     * Per-row cache of child views kept in the row's tag, so findViewById runs only when a row is
     * inflated.
     */
    static class VoucherHolder
    {
        LoyaltyVoucher voucher;

        TextView txtTitle;
        TextView txtSubtitle1;

        LinearLayout layoutPoints;
        LinearLayout layoutNoPoints;

        TextView txtPoints;
        TextView txtPointsLabel;
        TextView txtNoPointsLabel;

        ImageView imgIcon;
    }
}
