/*
 * Shows one menu level as a grouped list of child sections and opens the screen matching each
 * tapped child's type. The section id and advert flag come from the fragment arguments, and the
 * section list comes from the EllaDexRunner singleton. setupUI runs in onActivityCreated if
 * sections are already loaded, and otherwise after a successful SectionsRefreshedEvent. EventBus
 * delivers that event on the main thread while the fragment is between onStart and onStop. setupUI
 * styles the background, sizes the header image, and filters, sorts and groups the children into
 * per-group SubMenuViewAdapters inside a SectionedListAdapter. It also installs a click handler
 * that builds an Intent for GenericFragmentActivity naming the fragment class to host.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elladex.android.R;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.adapters.SubMenuViewAdapter;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.AppSectionType;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.events.SectionsRefreshedEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.IPredicate;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubMenuFragment extends BaseFragment {
	private final static String TAG = "SubMenuFragment";

	/**
	 * Id of the section whose children are listed. It is 0 when the argument is missing, is read
	 * once in onActivityCreated and is reused by every rebuild.
	 */
	private int mSectionId;
	/**
	 * Looked up again from mSectionId on each build. Its Attributes supply the header image,
	 * header scrolling, list style and the parent attributes given to each row adapter.
	 */
	private Section mSection;

	/**
	 * Kept as a field so the item click handler can subtract the list's current header count.
	 */
	private ListView lv;
	
	public static final String EXTRA_SUBMENU_TITLE = "com.elladex.SUBMENU_TITLE";
	/**
	 * Argument key for the section id. The sub menu click case also puts it in the Intent extras
	 * for the nested instance.
	 */
	public static final String EXTRA_SUBMENU_SECTIONID = "com.elladex.SUBMENU_SECTIONID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
	    View fragmentView = inflater.inflate(R.layout.fragment_sub_menu, container, false);
	    
	    Bundle args = getArguments();
		// getBoolean returns false when the key is absent, so the advert is hidden unless the
		// caller sets it. The click handler below passes each child's ShowAdvert under this same
		// key.
		boolean showAdvert = args.getBoolean("com.elladex.SHOW_ADVERT");
    	AdvertView advertView = (AdvertView)fragmentView.findViewById(R.id.advertView);
    	// The null check lets a layout without an advertView still inflate.
    	if (advertView != null) {
    		advertView.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
    	}
    	
	    return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		mSectionId = args.getInt(SubMenuFragment.EXTRA_SUBMENU_SECTIONID, 0);
	    Log.d(TAG, "SectionId: " + String.valueOf(mSectionId));
		
	    Log.d(TAG, EllaDexRunner.getInstance().getSections() == null ? "Globals.Sections is null" : "Global.Sections is not null");

	    // If sections are not loaded yet, the list stays empty until onEvent builds it.
	    if (EllaDexRunner.getInstance().getSections() != null)
		{
	        mSection = Section.FilterSectionBySectionId(EllaDexRunner.getInstance().getSections(), mSectionId);

			setupUI(); // note - do not call setupUI unless Global.Sections is available
		}
	}	
	
    @Override
    public void onStart() {
        super.onStart();
        // Because registration lasts only from here to onStop, refresh events posted while the
        // fragment is stopped are not received and the old list remains.
        EventBus.getDefault().register(this);
    }	
	
    /**
     * Rebuilds the UI once the sections have been refreshed successfully.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SectionsRefreshedEvent event) {
        // Errors during a rebuild are logged rather than thrown out of the EventBus callback.
        try {
            // A failed refresh (getResult false) leaves the current list in place. A successful
            // one re-filters mSection because the section list may have changed.
            if (event.getResult() && EllaDexRunner.getInstance().getSections() != null)
            {
                mSection = Section.FilterSectionBySectionId(EllaDexRunner.getInstance().getSections(), mSectionId);
                
	            setupUI(); // note - do not call setupUI unless Global.Sections is available
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onEvent: SectionsRefreshedEvent - "+ ex.getMessage());
        }
    }	
	
	private void setupUI() {
		Activity activity = getActivity();
		// Nothing is built when the fragment has no activity.
		if (activity != null) {
			LinearLayout layoutParent = (LinearLayout)getView().findViewById(R.id.fragSubMenuRoot);
	        ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
	        // A positive resource id wins. Otherwise a non-empty colour name is parsed with
	        // Color.parseColor, and an empty name leaves the layout's own background.
	        if (rtnCode.getResId() > 0) {
	        	layoutParent.setBackgroundResource(rtnCode.getResId());
	        } else {
	            if (!rtnCode.getClrName().equalsIgnoreCase("")) {
	            	layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
	            }
	        }

	        lv = (ListView)getView().findViewById(R.id.mylist);

	        SectionAttribute headerImage = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "HeaderImageUrl");				
			SectionAttribute headerImageScrollable = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "HeaderImageScrollable");
			// A missing attribute means not scrollable. Boolean.valueOf is true only for "true" in
			// any case, so every other value also gives false.
			boolean isScrollable = false;
			if (headerImageScrollable != null){ isScrollable = Boolean.valueOf(headerImageScrollable.Value); }
			
			//If the headerimage is scrollable then add the listview_topheader using a listview header, else we add it just as a normal view
			
			//Remove a header added by an earlier setup
			View origScrollableHeader = lv.findViewById(R.id.listview_topheader);
			// setupUI can run again on each refresh, so without this removal a second scrollable
			// header would be stacked above the list.
			if (origScrollableHeader != null)
			{
				lv.removeHeaderView(origScrollableHeader);
			}
			View headerView;
			// The inflated header counts in lv.getHeaderViewsCount, which the click handler
			// subtracts. In the fixed case the image is looked up in the fragment's own layout
			// instead.
			if (isScrollable){
	        	headerView = getLayoutInflater(null).inflate(R.layout.listview_topheader, lv, false);
	            lv.addHeaderView(headerView);
	        }else { 
	        	headerView = getView();
	        }
			
			//======================
	        //Load Header Image
	        //======================
    		ImageView image = (ImageView) headerView.findViewById(R.id.headerImage);
    		// Without a HeaderImageUrl attribute, the image view is hidden instead of loaded.
    		if (headerImage != null) {
	    		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
	    		Display disp = wm.getDefaultDisplay();
	    		
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		disp.getMetrics(metrics);
	    		
	    		// The image is sized to the full display width, with a height of that width
	    		// divided by this ratio and truncated. For a 1080 pixel wide display that is 1080
	    		// / 2.2857... = 472.5, giving 472.
	    		double imageRatio = 2.2857142857142856d;
	    		int width = metrics.widthPixels; 
 		
	    		int newWidth = width;
	    		int newHeight = (int) (newWidth / imageRatio);
	    		
	            // The cast requires the image's layout params to be LinearLayout.LayoutParams, so
	            // the image must sit directly in a LinearLayout in whichever layout supplies it.
	            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
	            layoutParams.width = newWidth;
	            layoutParams.height = newHeight;
	            image.setLayoutParams(layoutParams);

	    		ImageLoader imageloader = ImageLoader.getInstance();
	    		// Images are cached on disc and decoded with an integer subsampling factor, which
	    		// limits memory for large header images.
	    		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	    		imageloader.displayImage(headerImage.Value, image, options, new SimpleImageLoadingListener() {
	    			@Override
	    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	
	    			}
	    		});
	        
    		} else {
	        	image.setVisibility( View.GONE );
	    	}  		
	        // Children are the sections from the whole loaded list whose ParentSectionId equals
	        // this section's id and whose type AppSectionType accepts. Sections of other types are
	        // left out of the menu.
	        List<Section> items = (List<Section>) Predicate.filter(EllaDexRunner.getInstance().getSections(), new IPredicate<Section>() { public boolean apply(Section section) {
	        	return (section.ParentSectionId == mSectionId && AppSectionType.isMember(section.SectionTypeId));
	      	}});
	        
	        // Sorting before grouping means each group's rows follow section ordinal order. The
	        // order in which groups first appear follows it too.
	        Collections.sort(items, new Section().new SectionOrdinalComparator());

	        //Apply SectionAttribute for Sub Menu Style
	        SectionAttribute listStyle = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "StyleId");
			int listStyleId = Constants.SUBMENU_TYPE_ORIGINAL; //0 = standard rows, 1 = image and text rows
			// An absent StyleId keeps the original rows. A value that does not parse gives image
			// and text rows, and a parsed number other than the two known styles falls back to
			// original. For example, "abc" gives SUBMENU_TYPE_IMAGETEXT and "7" gives
			// SUBMENU_TYPE_ORIGINAL.
			if (listStyle != null){
				listStyleId = Constants.SUBMENU_TYPE_IMAGETEXT;
				try { listStyleId = Integer.parseInt(listStyle.Value); } catch (NumberFormatException e) {listStyleId = Constants.SUBMENU_TYPE_IMAGETEXT; }
				
				if ((listStyleId != Constants.SUBMENU_TYPE_IMAGETEXT) && (listStyleId != Constants.SUBMENU_TYPE_ORIGINAL)) listStyleId = Constants.SUBMENU_TYPE_ORIGINAL; //set to standard if we dont recognise
			}
	        
	        final SectionedListAdapter adapterSec = new SectionedListAdapter(activity);
			
	        // LinkedHashMap keeps groups in insertion order, so group headers appear in the order
	        // of each group's first sorted item. Sections sharing a GroupName, including a null
	        // one, land in one group even when they are not adjacent.
	        LinkedHashMap<String, ArrayList<Section>> groups = new LinkedHashMap<String, ArrayList<Section>>();
	        
	        for (Section s : items) {
	            final String groupName = s.GroupName;
	
	            if (!groups.containsKey(groupName)) groups.put(groupName, new ArrayList<Section>());
	            
	            if (groups.get(groupName) != null)
				{
					final ArrayList<Section> value = groups.get(groupName);
					value.add(s);
				}
			}
	        // Each group gets its own row adapter, added under the group name to the sectioned
	        // adapter in map order.
	        for (Map.Entry<String, ArrayList<Section>> entry : groups.entrySet()) {
	        	SubMenuViewAdapter adapter;
	        	if (listStyleId == Constants.SUBMENU_TYPE_IMAGETEXT)
				{						
					// The image and text style uses its own row layout and passes the parsed style
					// id on to the adapter.
					adapter = new SubMenuViewAdapter(activity, R.layout.listview_item_row_submenu_imagetext,
					        entry.getValue());
	
					adapter.setStyleId(listStyleId);
				} 
				else
				{
					adapter = new SubMenuViewAdapter(activity, R.layout.listview_item_row_submenu,
					        entry.getValue());
					adapter.setStyleId(Constants.SUBMENU_TYPE_ORIGINAL);
				}
	        	// Rows receive the parent section's attributes in addition to their own section
	        	// items.
	        	adapter.setParentSectionAttributes(mSection.Attributes);
	        	adapterSec.addSection(entry.getKey(), adapter);
	        }
	
	        lv.setAdapter(adapterSec);

	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	
	            	try {
	            		// Header views occupy the first list positions, so position is shifted by
	            		// the header count before asking the adapter. With one scrollable header,
	            		// tapping list position 3 reads adapter item 2.
	            		Section section = (Section)adapterSec.getItem(position - lv.getHeaderViewsCount());
	            		
		            	Intent in;
		            	Bundle myArgs = new Bundle();  
		                // Every launched screen receives the tapped child's advert flag under the
		                // key that onCreateView reads.
		                myArgs.putBoolean("com.elladex.SHOW_ADVERT", section.ShowAdvert);
		                
		            	// Type ids not listed here do nothing on tap. Most cases open
		            	// GenericFragmentActivity with the hosted fragment's class name and title,
		            	// using request code 1, plus any ids that fragment needs.
		            	switch(section.SectionTypeId){
		    	        	case 8: //Events
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		    		                in.putExtras(myArgs);
		        		            in.putExtra("com.elladex.GENERIC_CLASSNAME", EventListFragment.class.getName());
		        		            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);

		    		                startActivityForResult(in, 1);
		    	        		break;
		    	        	case 18: //Ordering
		    	        		in = new Intent(getActivity(), GenericFragmentActivity.class);
		                    	myArgs.putInt("com.elladex.PURCHASE_SECTIONID", section.SectionId);
		                        in.putExtras(myArgs);
		            			in.putExtra("com.elladex.GENERIC_CLASSNAME", PurchaseFragment.class.getName());
		            			in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            			startActivityForResult(in, 1);
		                    break;
		    	        	case 2: //Internal Web View
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            myArgs.putInt("com.elladex.WEBVIEW_SECTIONID", section.SectionId);
		                            in.putExtras(myArgs);
		            				in.putExtra("com.elladex.GENERIC_CLASSNAME", WebViewFragment.class.getName());
		            				in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        
		            		        startActivityForResult(in, 1);
		    	            break;
		    	        	case 4: //URL Web View
		    	        			// Without a Url attribute the tap is ignored.
		    	        			SectionAttribute urlAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Url");
		    	        			if (urlAttribute != null){
			    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
			    	        			myArgs.putString("com.elladex.WEBVIEW_URL", urlAttribute.Value);
			                            in.putExtras(myArgs);
			            				in.putExtra("com.elladex.GENERIC_CLASSNAME", WebViewFragment.class.getName());
			            				in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
			
			    		                startActivityForResult(in, 1);
		    	        			}
		    	            break;
		    	        	case 6: //Map
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);

		    	        			Venue v = EllaDexRunner.getInstance().getVenue();
		    	        			// With no venue loaded, the map still opens, just without
		    	        			// marker extras.
		    	        			if (v != null){
		    	        				myArgs.putDouble("com.elladex.MAP_MARKER_POS_LAT", v.Location.latitude);
		    	            			myArgs.putDouble("com.elladex.MAP_MARKER_POS_LNG", v.Location.longitude);
		    	            			myArgs.putString("com.elladex.MAP_MARKER_TITLE", v.VenueName);
		    	            			myArgs.putString("com.elladex.MAP_MARKER_SNIPPET", v.getConcatenatedAddress());
		    	        			}
		                            
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", MapFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);
		    	            break;
		    	        	case 5: //Email
		    	        		// Recipient and subject are added only when their attributes
		    	        		// exist, and EXTRA_EMAIL takes an array of addresses. The chooser
		    	        		// lets the user pick which app sends it.
		    	        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    	        		SectionAttribute emailAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "ToEmail");
		    	        		if (emailAttribute != null){
		    	        			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAttribute.Value});		    		    		
		    	        		}
		    	        		
		    	        		SectionAttribute subjectAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Subject");
		    	        		if (subjectAttribute != null){
		    	        			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectAttribute.Value);
		    	        		}
		    	        		
		    	        		emailIntent.setType("plain/text");
		    	        		startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_email)));
		    	        		break;
		    	        	case 14: //Points summary
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", PointsSummaryFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);
		    	            break;
		    	        	case 13: //Loyalty vouchers
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherListFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);

		                    break;
		    	        	case 11: //Checkin
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", CheckinFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);
		                    break;
		    	        	case 10: //Guestlist
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", GuestlistFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);
		                    break;
		    	        	case 9: //Gallery
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", GalleryListFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);
		                    break;
		    	        	case 17: //Photo upload
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            in.putExtras(myArgs);
		                            in.putExtra("com.elladex.GENERIC_CLASSNAME", PhotoUploadFragment.class.getName());
		                            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		            		        startActivityForResult(in, 1);
		    	            break;    	        		
		    	        	case 1: //Sub menu
		                            in = new Intent(getActivity(), GenericFragmentActivity.class);
		                            // Opening a nested instance of this fragment with the child's
		                            // id makes that child the parent for the next menu level.
		                            myArgs.putInt(EXTRA_SUBMENU_SECTIONID, section.SectionId);
		                            in.putExtras(myArgs);
		        					in.putExtra("com.elladex.GENERIC_CLASSNAME", SubMenuFragment.class.getName());
		            				in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
		
		            		        startActivityForResult(in, 1);
		                    break;	
		    	        	case 15: //App share
		    	        			in = new Intent(getActivity(), GenericFragmentActivity.class);
		    		                in.putExtras(myArgs);
		        		            in.putExtra("com.elladex.GENERIC_CLASSNAME", AppShareFragment.class.getName());
		        		            in.putExtra("com.elladex.GENERIC_TITLE", section.Title);

		    		                startActivityForResult(in, 1);
		    	            break;	
		    	        	}
	            	} catch (Exception e) {
	            		// Any failure while building or starting an Intent is logged and the tap
	            		// is dropped.
	            		Log.e(TAG, e.getMessage());
	            	}
	            }
	        });		
		}
	}
    

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so refresh events stop arriving once the
        // fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }	
}
