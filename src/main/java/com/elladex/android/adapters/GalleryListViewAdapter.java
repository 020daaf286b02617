/*
 * Binds a list of galleries to list rows, reusing row views through a holder stored in each row's
 * tag. Each bind sets the title, the gallery date formatted in the app's locale, a photo count
 * line, and a thumbnail passed to ImageLoader. It then colours the row from settings read by key
 * through AppSettings: positions 0, 2, 4 use the base keys and positions 1, 3, 5 use the Alternate
 * keys. Both subtitle lines share one colour. Backgrounds are state lists that turn transparent
 * while pressed, and the constructor requires the context to be an Activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Gallery;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class GalleryListViewAdapter extends ArrayAdapter<Gallery> {
    private final int layoutResourceId;
    /**
     * The same list given to the superclass, so positions here match getCount.
     */
    private final List<Gallery> data;
    private final Context context;
    /**
     * One loader per adapter, created in the constructor and shared by every row.
     */
    public ImageLoader imageLoader;

    /**
     * The inflater of the Activity this adapter was built in.
     */
    private LayoutInflater inflater = null;

    public GalleryListViewAdapter(Context context, int layoutResourceId, List<Gallery> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // The cast throws ClassCastException if the context is not an Activity.
        inflater = ((Activity) context).getLayoutInflater();
        imageLoader=new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GalleryHolder holder = null;

        // A new row is inflated against the parent without attaching it, and its four views are
        // looked up once and cached in the tag. A reused row takes its holder back from the tag
        // instead.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new GalleryHolder();
            holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtSubtitle1 = (TextView) row.findViewById(R.id.txtSubtitle1);
            holder.txtSubtitle2 = (TextView) row.findViewById(R.id.txtSubtitle2);

            row.setTag(holder);

        } else {
            holder = (GalleryHolder) row.getTag();
        }

        Gallery gallery = data.get(position);
        holder.txtTitle.setText(gallery.Title);
        // A new SimpleDateFormat is built on each bind. The pattern gives the full weekday name, a
        // two-digit day, a short month name and a four-digit year, in Constants.CURRENT_LOCALE.
        holder.txtSubtitle1.setText(new SimpleDateFormat("EEEE, dd MMM yyyy", Constants.CURRENT_LOCALE).format(gallery.GalleryDate));
        // Plain string joining, so a count of 12 shows "12 Photos".
        holder.txtSubtitle2.setText(gallery.PhotoCount + " Photos");

        // The recycled image view is passed in, so loading the thumbnail is left to ImageLoader
        // for each bind.
        imageLoader.DisplayImage(gallery.ThumbnailImageUrl, holder.imgIcon);

        // Every branch sets the background again, so a reused row never keeps the background of
        // its previous position. Text colours are kept from before only when a ColourCode has
        // neither an id nor a name.
        ColourCode rtnCode;

        //Depicting style by colour preferences (Row IODD - Background colour)
        if (position % 2 == 0)
        {
            //ODD
            StateListDrawable states = new StateListDrawable();
            // Added first so that the pressed state wins over the not-pressed entry below it;
            // while pressed, whatever is behind the row shows through.
            states.addState(new int[] {android.R.attr.state_pressed},
                    ContextCompat.getDrawable(context, android.R.color.transparent));
            ColorDrawable colorDrawable = AppSettings.processColourRtnDrawable(this.context, "TableCellBackgroundColour");
            states.addState(new int[] {-android.R.attr.state_pressed},
                    colorDrawable);
            // A new StateListDrawable is built on each bind rather than shared between rows.
            this.setRowBackground(row, states);

            // Title Text
            rtnCode = AppSettings.processColourRtnModel(this.context, "TableCellTitleTextColour", DefaultColourResource.BLACK);
            // The resource id wins; otherwise the name is parsed, and an empty name leaves the
            // colour as it was.
            if (rtnCode.getResId() > 0){
                holder.txtTitle.setTextColor(ContextCompat.getColor(this.context, rtnCode.getResId()));
            }
            else {
                if (!rtnCode.getClrName().equalsIgnoreCase(""))
                    holder.txtTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }

            // Sub Title Text
            rtnCode = AppSettings.processColourRtnModel(this.context, "TableCellSubtitleTextColour", DefaultColourResource.BLACK);
            // One subtitle colour is resolved and applied to both subtitle lines, so the date and
            // the photo count always match.
            if (rtnCode.getResId() > 0){
                holder.txtSubtitle1.setTextColor(ContextCompat.getColor(this.context, rtnCode.getResId()));
                holder.txtSubtitle2.setTextColor(ContextCompat.getColor(this.context, rtnCode.getResId()));
            }
            else {
                if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                    holder.txtSubtitle1.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtSubtitle2.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }
        }
        else
        {
            //EVEN
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed},
                    ContextCompat.getDrawable(context, android.R.color.transparent));
            // Positions 1, 3, 5 read the Alternate keys for the background and both text colours.
            ColorDrawable colorDrawable = AppSettings.processColourRtnDrawable(this.context, "TableCellAlternateBackgroundColour");
            states.addState(new int[] {-android.R.attr.state_pressed},
                    colorDrawable);
            this.setRowBackground(row, states);

            // Title Text
            rtnCode = AppSettings.processColourRtnModel(this.context, "TableCellAlternateTitleTextColour", DefaultColourResource.BLACK);
            // Same resolution as the first branch, using the alternate title key.
            if (rtnCode.getResId() > 0){
                holder.txtTitle.setTextColor(ContextCompat.getColor(this.context, rtnCode.getResId()));
            }
            else {
                if (!rtnCode.getClrName().equalsIgnoreCase(""))
                    holder.txtTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }

            // Sub Title Text
            rtnCode = AppSettings.processColourRtnModel(this.context, "TableCellAlternateSubtitleTextColour", DefaultColourResource.BLACK);
            // The alternate subtitle colour is likewise applied to both subtitle lines.
            if (rtnCode.getResId() > 0){
                holder.txtSubtitle1.setTextColor(ContextCompat.getColor(this.context, rtnCode.getResId()));
                holder.txtSubtitle2.setTextColor(ContextCompat.getColor(this.context, rtnCode.getResId()));
            }
            else {
                if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                    holder.txtSubtitle1.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    holder.txtSubtitle2.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }
        }

        return row;
    }

    /**
     * Holds the views found when the row was inflated, so reused rows skip findViewById.
     */
    static class GalleryHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtSubtitle1;
        TextView txtSubtitle2;
    }

    @TargetApi(16)
    private void setRowBackground(View row, Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            row.setBackgroundDrawable(background);
        }
        else {
            row.setBackground(background);
        }
    }
}
