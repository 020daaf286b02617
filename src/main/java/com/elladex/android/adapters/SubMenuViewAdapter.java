/*
 * Binds each Section in a list to one row view, reusing recycled rows through a SectionHolder kept
 * in the row's tag. Two values set after construction drive the styling. styleId decides, when a
 * row is first inflated, whether the subtitle and icon views are looked up. The parent's
 * SectionAttribute list supplies the row height, icon size and maximum line counts, all given in
 * dp and scaled by screen density. Rows alternate between two sets of background and text colours
 * read from AppSettings, and a row's background is transparent while it is pressed.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.lazylist.ImageLoader;

import java.util.List;

public class SubMenuViewAdapter extends ArrayAdapter<Section> {
    private static final String TAG = "SubMenuViewAdapter";
    private final int layoutResourceId;
    private final Context context;
    private final List<Section> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    /**
     * Row height in dp, used when the parent has no StyleRowHeight attribute or its value is not
     * an integer; getView multiplies it by display density before applying it.
     */
    private static final int DEFAULT_ROW_HEIGHT = 50;

    /**
     * Style attributes of the parent section, looked up by name on every getView call rather than
     * cached per row.
     */
    private List<SectionAttribute> parentSectionAttributes;
    /**
     * Read only when a row is first inflated, so it should be set before the list shows rows; a
     * recycled row keeps the views it was built with.
     */
    private int styleId;

    public SubMenuViewAdapter(Context context, int layoutResourceId, List<Section> data) {
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        // The context must be an Activity, otherwise this cast throws ClassCastException; the
        // inflater is taken from it once and reused for every new row.
        inflater = ((Activity) context).getLayoutInflater();
        imageLoader = new ImageLoader(context);
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public void setParentSectionAttributes(List<SectionAttribute> parentSectionAttributes) {
        this.parentSectionAttributes = parentSectionAttributes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        int maxLinesTitle;
        int maxLinesSubtitle;

        int rowHeight = DEFAULT_ROW_HEIGHT,
                imageWidth = 0, imageHeight = 0;
        int marginSize = 0;

        SectionHolder holder = null;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are looked up once and cached in the tag; a recycled row returns its cached
        // holder instead.
        if(row == null)
        {
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new SectionHolder();

            holder.rootLayout = (RelativeLayout) row.findViewById(R.id.rootLayout);

            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);

            // only set up subtitle and icon for style 1
            if (styleId == Constants.SUBMENU_TYPE_IMAGETEXT) {
                // For any other style the holder's subtitle and icon stay null, and the null
                // checks further down skip all subtitle and icon work for such rows.
                holder.txtSubtitle = (TextView) row.findViewById(R.id.txtSubtitle);

                holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
            }

            row.setTag(holder);
        }
        else
        {
            holder = (SectionHolder)row.getTag();
        }

        //Now need to ajust the row height:
        SectionAttribute rowHeightAttr = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleRowHeight");

        if (rowHeightAttr != null) {
            try {
                // A value such as "72" gives 72 dp; a non-integer value falls back to the 50 dp
                // default rather than failing the row.
                rowHeight = Integer.parseInt(rowHeightAttr.Value);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to parse Row height");
                rowHeight = DEFAULT_ROW_HEIGHT;
            }
        }

        // Density is the dp-to-pixel factor, for example 2.0 on a screen at twice the baseline
        // density.
        float scale = getContext().getResources().getDisplayMetrics().density;


        ViewGroup.LayoutParams params_row = holder.rootLayout.getLayoutParams();
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 45 dp
        // at density 1.5 gives 67.5 + 0.5 = 68 px.
        params_row.height = (int) (rowHeight * scale + 0.5f);
        holder.rootLayout.setLayoutParams(params_row);

        //Now need to ajust the Image width/height
        SectionAttribute imageHeightAttr = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleImageHeight");

        if (imageHeightAttr != null)
        {
            try {
                // Image height and width stay 0 when their attributes are absent or unparsable,
                // which gives the icon a size of zero.
                imageHeight = Integer.parseInt(imageHeightAttr.Value);
            }
            catch(NumberFormatException e)
            {
                Log.d(TAG, "Unable to  parse Image Height");
                imageHeight = 0;
            }
        }

        SectionAttribute imageWidthAttr = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleImageWidth");

        if (imageWidthAttr != null)
        {
            try {
                imageWidth = Integer.parseInt(imageWidthAttr.Value);
            }
            catch(NumberFormatException e)
            {
                Log.d(TAG, "Unable to parse Image Width");
                imageWidth = 0;
            }
        }

        // Only rows built with the image-text style have an icon view, so sizing and margins are
        // skipped otherwise.
        if (holder.imgIcon != null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.imgIcon.getLayoutParams();

            ViewGroup.LayoutParams params_img = holder.imgIcon.getLayoutParams();

            //if defined image height is > row height, need to resize image proportionate to its set width:
            if (imageHeight > rowHeight) {
                // Scales the width by the same factor as the height to keep the aspect ratio: a
                // 120x80 image in a 60 dp row gives ratio 1.5, height 60 and width 90. The float
                // casts keep the ratio from being truncated by integer division.
                float ratio = (float) imageWidth / (float) imageHeight;

                imageHeight = rowHeight;
                imageWidth = (int) ((float) imageHeight * ratio);
            }


            //work out margins:
            marginSize = ((rowHeight - imageHeight) / 2);

            //adjust pixels so it is based on device size:

            marginSize = (int) ((float) marginSize * scale + 0.5f);

            // The icon is centred vertically by equal top and bottom margins of half the spare
            // height, with the same value on the left and none on the right: a 40 dp icon in a 60
            // dp row gets (60 - 40) / 2 = 10 dp, which at density 1.5 rounds to 15 px. An icon
            // clamped to the row height gets zero margins.
            marginParams.setMargins(marginSize, marginSize, 0, marginSize);

            // Icon size is converted from dp to pixels with the same rounding as the row height.
            params_img.height = (int) (imageHeight * scale + 0.5f);
            params_img.width = (int) (imageWidth * scale + 0.5f);


            holder.imgIcon.setLayoutParams(params_img);

            holder.imgIcon.setLayoutParams(marginParams);
        }

        // The row's content comes from the adapter's own list at this position; only the styling
        // comes from the parent's attributes.
        Section section = data.get(position);

        holder.txtTitle.setText(section.Title);

        //Now set the # of lines shown for Title:
        SectionAttribute maxLinesTitleAttr = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleTitleMaxLines");

        if (maxLinesTitleAttr != null)
        {
            try {
                // Title lines default to 1 when the attribute is missing or not an integer, so
                // long titles are cut to a single line.
                maxLinesTitle = Integer.parseInt(maxLinesTitleAttr.Value);
            }
            catch(NumberFormatException e)
            {
                Log.d(TAG, "Unable to parse Max Lines Title");
                maxLinesTitle = 1;
            }
        }
        else
        {
            maxLinesTitle = 1;
        }

        holder.txtTitle.setMaxLines(maxLinesTitle);

        if (holder.txtSubtitle != null) {
            // An empty subtitle is removed with GONE so it takes no layout space; the other branch
            // sets VISIBLE again because a recycled row may have been hidden for an earlier
            // section.
            if (section.Subtitle.equals("")) {
                holder.txtSubtitle.setVisibility(View.GONE);
            } else {
                holder.txtSubtitle.setText(section.Subtitle);

                holder.txtSubtitle.setVisibility(View.VISIBLE);

                //Now set the # of lines shown for Subtitle:
                SectionAttribute maxLinesSubtitleAttr = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleSubtitleMaxLines");

                if (maxLinesSubtitleAttr != null)
                {
                    try {
                        // Same fallback as the title: one line when the attribute is absent or not
                        // an integer.
                        maxLinesSubtitle = Integer.parseInt(maxLinesSubtitleAttr.Value);
                    }
                    catch(NumberFormatException e)
                    {
                        Log.d(TAG, "Unable to parse Max Lines Subtitle");
                        maxLinesSubtitle = 1;
                    }
                }
                else
                {
                    maxLinesSubtitle = 1;
                }

                holder.txtSubtitle.setMaxLines(maxLinesSubtitle);

            }
        }

        if (holder.imgIcon != null) {
            // A missing icon uses INVISIBLE rather than GONE, so the icon still reserves its space
            // and titles line up across rows; as with the subtitle, VISIBLE is restored for
            // recycled rows.
            if (section.IconImageUrl.equals("")) {
                holder.imgIcon.setVisibility(View.INVISIBLE);
            } else {
                imageLoader.DisplayImage(section.IconImageUrl, holder.imgIcon);

                holder.imgIcon.setVisibility(View.VISIBLE);
            }
        }

        ColourCode rtnCode;

        // Odd positions use the main background and text colour keys, and even positions,
        // including the first row, use the alternate keys, giving striped rows.
        if (position % 2 == 1)
        {
            // The state list shows a transparent background while the row is pressed and the
            // configured colour in every other state; the pressed entry is added first because the
            // first matching state is the one drawn.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed},
                    ContextCompat.getDrawable(context, android.R.color.transparent));

            ColorDrawable colorDrawable = AppSettings.processColourRtnDrawable(context, "TableCellBackgroundColour");
            states.addState(new int[] {-android.R.attr.state_pressed}, colorDrawable);

            setRowBackground(row, states);

            rtnCode = AppSettings.processColourRtnModel(context, "SubMenuTableCellTitleTextColour", DefaultColourResource.BLACK);

            // A positive resource id means the colour is a colour resource; otherwise a non-empty
            // colour name such as "#FF0000" is parsed with Color.parseColor, which throws
            // IllegalArgumentException for a name it does not recognise. With neither, the text
            // keeps its current colour, which on a recycled row is the one from its previous
            // binding.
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

            // Subtitle colour is set only for rows that have a subtitle view, using the same
            // resource-or-name resolution as the title.
            if (holder.txtSubtitle != null) {
                rtnCode = AppSettings.processColourRtnModel(context, "SubMenuTableCellSubTitleTextColour", DefaultColourResource.BLACK);

                if (rtnCode.getResId() > 0) {
                    holder.txtSubtitle.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                } else {
                    if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                        holder.txtSubtitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    }
                }
            }
        }
        else
        {
            // Same construction as the odd-row branch, but with the alternate background and text
            // colour keys.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed},
                    ContextCompat.getDrawable(context, android.R.color.transparent));

            ColorDrawable colorDrawable = AppSettings.processColourRtnDrawable(context,"TableCellAlternateBackgroundColour");
            states.addState(new int[] {-android.R.attr.state_pressed}, colorDrawable);

            setRowBackground(row, states);

            rtnCode = AppSettings.processColourRtnModel(context, "SubMenuTableCellAlternateTitleTextColour", DefaultColourResource.BLACK);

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

            if (holder.txtSubtitle != null) {
                rtnCode = AppSettings.processColourRtnModel(context, "SubMenuTableCellAlternateSubTitleTextColour", DefaultColourResource.BLACK);

                if (rtnCode.getResId() > 0) {
                    holder.txtSubtitle.setTextColor(ContextCompat.getColor(context, rtnCode.getResId()));
                } else {
                    if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                        holder.txtSubtitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    }
                }
            }
        }

        return row;
    }

    @TargetApi(16)
    private void setRowBackground(View row, Drawable background)
    {
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable; the TargetApi annotation marks the newer call as
        // guarded by this check.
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
     * Per-row cache of child views kept in the row's tag, so findViewById runs once per inflated
     * row rather than on every bind; the subtitle and icon stay null for rows not built with the
     * image-text style.
     */
    static class SectionHolder
    {
        Section section;
        RelativeLayout rootLayout;

        TextView txtTitle;
        TextView txtSubtitle;

        ImageView imgIcon;
    }
}
