/*
 * Watch menu that lists the saved apps so the user can choose the current one. The list comes from
 * MenuAdapter and is rebuilt whenever a REFRESH_APP_LIST broadcast arrives. A tap sends the
 * package to the phone with action 0. A long press opens LaunchSelection when the package is
 * installed on the watch, and otherwise sends it with action 1. sendCurrentSelectedAppToPhone
 * writes the choice as a data item through the Wearable Data API on background threads.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import io.fabric.sdk.android.Fabric;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MenuActivity extends Activity {
	
	/**
	 * Listener for list refresh broadcasts; kept in a field so that onDestroy can unregister the
	 * same instance.
	 */
	private bcReceiver myBroadcastReceiver;
	MenuAdapter menuAdapter;
    ListView menuListView;
    TextView tvAppListEmptyHint;

    private static final String TAG = "MenuActivity";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.menu_layout);
        
        myBroadcastReceiver = new bcReceiver();
        // Registered once, here, as onDestroy releases it.
        registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.REFRESH_APP_LIST"));
        
        ImageButton ibSettings = (ImageButton)findViewById(R.id.ib_settings);
        TextView tvMenuHint = (TextView)findViewById(R.id.tv_app_menu_hint);
        tvAppListEmptyHint = (TextView)findViewById(R.id.tv_menu_activity_app_list_empty_hint);
 
        initiateAppList();
        
        ibSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu closes itself after opening settings.
                showSettings();
                finish();
            }
        });
        
        tvMenuHint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettings();
                finish();

            }
        });

        ListView menuAppList = (ListView)findViewById(R.id.menuListView);
        //If round screen, add padding to the app list
        if(PersistenceHelper.getIsRound(getApplicationContext())){
            try {
                // convertDpToPixel multiplies by the density factor, so at 320 dpi the 40 dp
                // become 80 px.
                int paddingInPx = (int) FileIO.convertDpToPixel(40, this);
                menuAppList.setPadding(paddingInPx, 0, paddingInPx, paddingInPx);
            }catch(Exception e){
                Log.e(TAG, "Error adding padding to menu app list view for round screen");
            }
        }
    }
	

	private void showSettings(){
        Intent intent = new Intent(this, PreferencesMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		try{		
			   startActivity(intent);
		}
		catch(Exception e){
			Log.e(TAG, "Unable to start Wear Preferences: "+e.toString());
		}
	}
	
	
	/**
	 * Builds a new adapter, which rereads the saved list from the file, and attaches it. This runs
	 * at creation and again on every refresh broadcast, and the click listeners are set again each
	 * time.
	 */
	private void initiateAppList(){
		
		menuListView = (ListView)findViewById(R.id.menuListView);
		
        menuAdapter = new MenuAdapter(getApplicationContext());
  
        menuListView.setAdapter(menuAdapter);

        // One-shot listener that removes itself at the first layout. It then shows either the
        // empty-list hint or the list, depending on whether the new adapter holds any apps.
        menuListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                menuListView.removeOnLayoutChangeListener(this);

                try{
                    if(menuAdapter.getAppListIsEmpty()){
                        tvAppListEmptyHint.setVisibility(View.VISIBLE);
                        menuListView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        tvAppListEmptyHint.setVisibility(View.INVISIBLE);
                        menuListView.setVisibility(View.VISIBLE);
                    }
                }
                catch(Exception e){
                    Log.e(TAG, "Unable to check whether app list is empty");
                }
                Log.e(TAG, "App List Updated");
            }
        });

        menuAdapter.notifyDataSetChanged();
  
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                WearActivity.vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
                // A tap selects the app with action 0 and closes the menu.
                sendCurrentSelectedAppToPhone(getApplicationContext(), menuAdapter.getApp(position).getAppPackage(), 0);
                finish();
            }

        });

        menuListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){

                // Checks whether the package is installed on the watch, which decides between
                // offering the phone-or-watch choice and sending straight to the phone.
                if(FileIO.appInstalledOrNot(getApplicationContext(), menuAdapter.getApp(position).getAppPackage())) {
                    WearActivity.vibrateDevice(getApplicationContext(), MBConstants.longVibrate);
                    launchOptionAction(menuAdapter.getApp(position).getAppPackage());
                }
                else{
                    WearActivity.vibrateDevice(getApplicationContext(), MBConstants.longVibrate);
                    sendCurrentSelectedAppToPhone(getApplicationContext(), menuAdapter.getApp(position).getAppPackage(), 1);
                    finish();
                }
                // Handled, so lifting the finger does not also run the tap.
                return true;
            }
        });
    }

    @Override
    protected void onResume(){

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(myBroadcastReceiver);
        super.onDestroy();
    }
    private class bcReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

            // The receiver is registered for this single action; the check keeps any other intent
            // from triggering a rebuild.
            if(intent.getAction().equals("ca.garbenia.musicbossforwear.REFRESH_APP_LIST")){

			    initiateAppList();

            }
		}
    }
	private void launchOptionAction(String packageName) {

        Intent intent = new Intent(this, LaunchSelection.class);

        // The launch option screen opens in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("packageName", packageName);
        try{
            startActivity(intent);
        }
        catch(Exception e){
            Log.e(TAG, "Unable to start Launch Option Activity: "+e.toString());
        }
    }
    /**
     * Send the current selected app picked by user on wear to the phone
	 */
	public static void sendCurrentSelectedAppToPhone(final Context context, final String packageName, final int action) {
		  
		// Builds the request off the calling thread. The send then happens on another thread
		// started by putDataRequestOnLink, so the caller returns at once and gets no result or
		// error back.
		new Thread(new Runnable() {
		    public void run() {
		  	
		    	// The data item uses a fixed path, so each send replaces the previous selection at
		    	// that path instead of adding a new item.
		    	PutDataMapRequest dataMap = PutDataMapRequest.create(MBConstants.current_selected_app_path);

		    	dataMap.getDataMap().putString(MBConstants.current_app_package_key, packageName);
                dataMap.getDataMap().putInt(MBConstants.current_app_package_action_key, action);
		    	//changing value so repeated sends of the same selection still change the data item
		    	Random r = new Random();
		    	// Random's toString gives the class name plus a hash code, which differs between
		    	// instances in practice but is not guaranteed to be unique.
		    	dataMap.getDataMap().putString("refresh", r.toString());
		    	
				//Build the data request
				final PutDataRequest request = dataMap.asPutDataRequest();
		    	
		    	putDataRequestOnLink(context, request);
				
		    
				}
			}).start();
			
		    
	}

	/**
	 * Puts the request on the link from a thread of its own: blockingConnect must not run on the
	 * main thread.
	 */
	static void putDataRequestOnLink(final Context context, final PutDataRequest request) {
		new Thread(new Runnable() {
		    public void run() {

		        // A new client is created for each request, then connected and disconnected within
		        // this thread.
		        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
		            .addApi(Wearable.API)
		            .build();
		        
		        // Waits up to 30 seconds. On failure the item is only logged and is
		        // not retried.
		        ConnectionResult connectionResult =  googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

		        if (!connectionResult.isSuccess()) {
		        	Log.e(TAG, "Failed to connect to GoogleApiClient.");
		        } 
		        
		        else{
	
			// The returned pending result is not awaited; the client disconnects right after the
			// put is queued.
			Wearable.DataApi.putDataItem(googleApiClient, request);
			googleApiClient.disconnect();
			
		        }                
		    }
		}).start();
	}
}
