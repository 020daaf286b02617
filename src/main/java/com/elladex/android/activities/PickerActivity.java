/*
 * Fetches the signed-in user's Facebook friends asynchronously and lists their names for a
 * multiple choice. The request callback fills mFriends and the names list in the same order, so a
 * list position is also an index into mFriends. onDone relies on that to turn the checked
 * positions into the chosen users.
 */
package com.elladex.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.elladex.android.R;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Globals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the Facebook friends for a multiple choice. Done stores the choice with
 * Globals.setSelectedUsers and finishes with RESULT_OK; back leaves the earlier choice as it was.
 */
public class PickerActivity extends BaseActivity {

    public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
    private static final String TAG = PickerActivity.class.getSimpleName();

    private ListView mListView;
    /**
     * Filled only by the request callback, in list order, so row i of the list is mFriends.get(i).
     */
    private List<GraphUser> mFriends = new ArrayList<GraphUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        mListView = (ListView) findViewById(R.id.pickerList);

        getFriends();
    }

    private void getFriends() {
        Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // On a Graph API error the Facebook helper handles it and no adapter is set. The
                // list then stays empty, and Done stores an empty choice.
                if (response.getError() != null) {
                    EllaDexRunner.getInstance().getFB().handleAPICallError(response.getError(), PickerActivity.this);
                    return;
                }
                // The friends come as {"data": [{"id": ..., "name": ...}, ...]}.
                List<String> names = new ArrayList<String>();
                // If parsing fails partway, the friends read so far stay in both lists. They stop
                // at the same entry, so positions still match.
                try {
                    JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        GraphUser friend = new GraphUser(data.getJSONObject(i));
                        mFriends.add(friend);
                        names.add(friend.getName());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getFriends: " + e.getMessage());
                }
                mListView.setAdapter(new ArrayAdapter<String>(PickerActivity.this,
                        android.R.layout.simple_list_item_multiple_choice, names));
            }
        };

        // The request uses the active session and runs asynchronously; the list fills only when
        // the callback completes.
        Request request = new Request(Session.getActiveSession(), "me/friends", null, HttpMethod.GET, callback);
        request.executeAsync();
    }

    public void onDone(View v) {
        List<GraphUser> selectedUsers = new ArrayList<GraphUser>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // For example, with three friends and rows 0 and 2 checked, selectedUsers holds mFriends 0
        // and 2. A null checked array yields an empty choice.
        for (int i = 0; i < mFriends.size(); i++) {
            if (checked != null && checked.get(i)) selectedUsers.add(mFriends.get(i));
        }
        // Replaces the stored choice even when nothing is checked.
        Globals.setSelectedUsers(selectedUsers);
        setResult(RESULT_OK);
        finish();
    }
}
