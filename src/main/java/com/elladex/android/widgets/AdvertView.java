package com.elladex.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elladex.android.R;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.entities.Advert;
import com.elladex.android.fragments.EventDetailsFragment;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.lazylist.ImageLoader;
import com.elladex.android.networking.WebAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This customized AdvertView subclass handles loading and displaying an advert
 * with a fade-in effect
 *
 */
public class AdvertView extends ImageView {
	
	private static final String TAG = AdvertView.class.getSimpleName();
	private Advert mCurrentAdvert;
	Context context;
	
	public AdvertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}
	
	public AdvertView(Context context){
		super(context);
		sharedConstructing(context);
	}
	
	private void sharedConstructing(Context context){
		try{
			// turn on clicking for this view
			super.setClickable(true);
			this.context = context;
			
			// sets the OnClickListener for the advert view. Adverts linking to an event
			// open the event details screen
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "Advert clicked");
					if (mCurrentAdvert != null 
							&& mCurrentAdvert.LinkType == 1){
						int eventId = 0;
						try{
							eventId = Integer.parseInt(mCurrentAdvert.LinkUrl);
						}catch(NumberFormatException nfe){
							// do nothing
						}
						
						Intent in = new Intent(v.getContext(), GenericFragmentActivity.class);
						in.putExtra("com.elladex.EVENT_ID", eventId);
						in.putExtra("com.elladex.GENERIC_CLASSNAME", EventDetailsFragment.class.getName());
						in.putExtra("com.elladex.GENERIC_TITLE", v.getContext().getString(R.string.event_details_title_default));
						v.getContext().startActivity(in);
					}
				}
			});
			
			// starts downloading the adverts async immediately
			callAPIMethod();
		}catch (Exception ex){
			Log.e(TAG, "sharedConstructing: " + ex.getMessage());
		}
	}
	
	private void callAPIMethod(){
		try{
			WebAPI.getAdverts(false, false, new Callback<JSONObject>() {
				@Override
				public void success(JSONObject result) throws JSONException {
						// get Adverts array
						JSONArray jsonArray = result.getJSONArray("d");
						List<Advert> mAds = new ArrayList<Advert>();
	
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							Advert ad = new Advert(item);
							mAds.add(ad);
						}
	
						// Call post execute
						onPostExecute(mAds);
				}

				@Override
				public void failure(String error, int code) {
					Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
					
					List<Advert> mAds = new ArrayList<Advert>();
					onPostExecute(mAds);
				}
			});
	}catch(Exception e){
		Log.e(TAG, "callAPIMethod: " + e.getMessage());
	}
	}
	
	private void onPostExecute(List<Advert> adverts){
		try{	      
		      // pick a random advert to show
		      Advert ad = null;
		      if (adverts.size() > 0){
				      Random r = new Random();
				      int randomNumber = r.nextInt(adverts.size());
				      ad = adverts.get(randomNumber);
		      }		      
			  showAdvert(ad);
		}
		catch (Exception ex){
			Log.e(TAG, "onPostExecute: " + ex.getMessage());
		}
	}
	
	/**
	 * Displays the current advert in this view using LazyList ImageLoader utility
	 * @param advert The advert to display
	 */
    private void showAdvert(Advert advert) {
    	try{
    		// keep reference to current advert
    		mCurrentAdvert = advert;
    		
    		// set image height to constant aspect ratio based on width
    		int width = getWidth();
    		if (width > 0){
    			getLayoutParams().height = (int) (width / 3.2);
    			setScaleType(ScaleType.FIT_XY);
    		}
    		
    		// fade in effect
    		Animation fadeIn = AnimationUtils.loadAnimation(context,R.anim.fade_in);
    		startAnimation(fadeIn);

    		// download and asynchronously display the advert image
    		if (advert != null){
    			// show advertisement
    			new ImageLoader(context).DisplayImage(advert.ImageUrl, this);	    		    			    		
    		}else{
    			//set default advert
    			setImageResource(R.drawable.banner_logo);
    		}
    	}catch(Exception ex){
    		Log.e(TAG, "showAdvert: "+ ex.getMessage());
    	}

    }
}
