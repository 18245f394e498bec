/*
 * Lets the user pick an address from a list filtered by typed text, then sends its postal code and
 * coordinates to the server. Typing posts a filter run 200 ms later, and tapping a row starts the
 * update. The update runs as a DBTask: it geocodes the address in the background, calls the
 * server, and stores the values in settings only on success. It then returns to TabMainActivity or
 * shows an error toast. Both the back button and the back key leave for TabMainActivity and finish
 * this screen.
 */
package com.lorbenex.cityzen;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbenex.cityzen.adapter.ListLocationAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.location.DBLastLocationFinder;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;

public class UpdatePostalCodeActivity extends DBFragmentActivity implements ICityzenConstants, View.OnClickListener {
    public static final String TAG = UpdatePostalCodeActivity.class.getSimpleName();

    private EditText mEditSearch;
    private ListView mListView;
    private DBLastLocationFinder mDBLocationFinder;
    private DBTask mDbTask;

    private ListLocationAdapter mListLocationAdapter;

    /**
     * Holds the latest search text. It skips duplicate callbacks, and each delayed run reads it
     * when it executes, so the filter uses the text as it is then, not as it was when posted.
     */
    private String mCurrentString = "";
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_update_postal_code);
        ((TextView) findViewById(R.id.tv_header)).setTypeface(mTypeFaceBold);
        mEditSearch = (EditText) findViewById(R.id.ed_search_location);
        mEditSearch.setTypeface(mTypeFaceRegular);
        mListView = (ListView) findViewById(R.id.list_find_location);
        mListLocationAdapter = new ListLocationAdapter(this);
        mListView.setAdapter(mListLocationAdapter);
        // Used on the background thread to turn an address into a location and back into a full
        // address.
        mDBLocationFinder = new DBLastLocationFinder(this);

        mEditSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "b" after "a" stores "ab" and posts a filter 200 ms later.
                // Earlier posts are not cancelled, so each of them also filters with the newest
                // text.
                if (!s.toString().equals(mCurrentString)) {
                    mCurrentString = s.toString();
                    // Filter the location list shortly after the text changes
                    Runnable mRunnable = new Runnable() {

                        @Override
                        public void run() {
                            mListLocationAdapter.getFilter().filter(mCurrentString);
                        }
                    };
                    mHandler.postDelayed(mRunnable, 200);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApplicationUtils.hiddenVirtualKeyboard(UpdatePostalCodeActivity.this, mEditSearch);
                // Rows are read as plain address strings; an empty one is ignored.
                String address = (String) mListLocationAdapter.getItem(position);
                if (!StringUtils.isEmptyString(address)) {
                    startUpdatePostalCode(address);
                }
            }
        });
    }

    private void startUpdatePostalCode(final String address) {
        // Offline, only the lost-connection dialog is shown and no task starts.
        if (!ApplicationUtils.isOnline(this)) {
            showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
        } else {
            mDbTask = new DBTask(new IDBTaskListener() {

                // These fields carry results from the background step to onPostExcute.
                private Location mLocation;
                private String postalCode;
                private ResultObject mResultObject;

                @Override
                public void onPreExcute() {
                    showProgressDialog();
                }

                @Override
                public void onDoInBackground() {
                    // Geocodes the chosen address; a null location skips the server call and ends
                    // in the generic error toast.
                    mLocation = mDBLocationFinder.getLocationFromAddress(address);
                    String finaladdress = address;
                    if (mLocation != null) {
                        Address mAddress = mDBLocationFinder.getAddressLocation(mLocation);
                        if (mAddress != null) {
                            postalCode = mAddress.getPostalCode();
                            // With no postal code found, "0" is sent and the address is left
                            // unchanged.
                            if (StringUtils.isEmptyString(postalCode)) {
                                postalCode = "0";
                            } else {
                                // Appends the postal code only when it is not already present: "12
                                // Main St" with "75001" becomes "12 Main St 75001", while an
                                // address that already contains it is unchanged.
                                if (!finaladdress.contains(postalCode))
                                    finaladdress = finaladdress + " " + postalCode;
                            }
                            mResultObject = CityzenNetUtils.onUpdatePostalCode(UpdatePostalCodeActivity.this, SettingManager.getUserId(UpdatePostalCodeActivity.this),
                                    postalCode, finaladdress, mLocation.getLatitude(), mLocation.getLongitude());
                            // Settings are written only after a successful server reply, so a
                            // failure keeps the previous address, code and coordinates.
                            if (mResultObject != null && mResultObject.isSuccess()) {
                                SettingManager.setAddressPostalCode(UpdatePostalCodeActivity.this, finaladdress);
                                SettingManager.setPostalCode(UpdatePostalCodeActivity.this, postalCode);
                                SettingManager.setLat(UpdatePostalCodeActivity.this, mLocation.getLatitude());
                                SettingManager.setLon(UpdatePostalCodeActivity.this, mLocation.getLongitude());
                            }
                        }
                    }
                }

                @Override
                public void onPostExcute() {
                    dimissProgressDialog();
                    // A null result, from a failed geocode or a missing address, falls through to
                    // the generic error.
                    if (mLocation != null && mResultObject != null) {
                        String message = mResultObject.getMessage();
                        if (mResultObject.isSuccess()) {
                            backToMain();
                        } else {
                            // Shows the server's message, or the generic error text when the
                            // message is empty.
                            if (StringUtils.isEmptyString(message))
                                message = getString(R.string.info_server_error);
                            showToast(message);
                        }
                    } else {
                        showToast(R.string.info_server_error);
                    }
                }
            });
            mDbTask.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                backToMain();
                break;
        }
    }

    /**
     * Starts the main tab activity and finishes this one, so back does not return here.
     */
    private void backToMain() {
        Intent mIntent = new Intent(this, TabMainActivity.class);
        startActivity(mIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key is always handled here and never reaches default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMain();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
