package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a plugin action from two spinners. A launch or close choice, or a chosen app, returns a
 * result with a blurb and a bundle, then the activity finishes.
 */
public class TaskerPluginActivity extends Activity {

    /**
     * One counter is shared by both listeners. A selection only counts once the counter equals
     * totalItems.
     */
    int selectionCounter = 0;
    int totalItems = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = this;
        setContentView(R.layout.tasker_action_list);
        final Spinner watchAppOptions = (Spinner) this.findViewById(R.id.sp_tasker_launch_close_list);
        final Spinner appOptions = (Spinner) this.findViewById(R.id.sp_tasker_app_list);
        final ArrayList<PInfo> apps = FileIOService.loadUserAppListFromFile(context);

        List<String> appStringList;

        // Each spinner reports its initial selection once at startup. With two spinners sharing
        // the counter, the first two callbacks are skipped and the third is treated as the user's
        // choice.
        totalItems = 2; // Change by number of options for launch/exit

        //populate appList
        appStringList = FileIOService.getAppListString(context, apps);

        // Add a choose app for the first choice
        appStringList.add(0, "Select App");

        //Populate appList
        final ArrayAdapter<String> appAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, appStringList);
        appAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appOptions.setAdapter(appAdapter);

        //Spinner listeners
        watchAppOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos,
                                       long id) {
                // On Start of selected item callback run it twice, so we ignore the first one - this is ok because we'll never need just the first item as an action
                if (selectionCounter == totalItems) {
                    int position = pos - 1;

                    // Pack Data
                    Bundle extra = new Bundle();
                    Intent resultIntent = null;
                    // Only positions 1 and 2 build a result. Any other position finishes without
                    // setResult, so the caller gets the default RESULT_CANCELED.
                    switch (pos) {
                        case 1:
                            extra.putString(MBConstants.TASKER_LAUNCH_WA, MBConstants.TASKER_LAUNCH_WA);
                            resultIntent = new Intent();
                            resultIntent.putExtra(MBConstants.TASKER_BLURB, "Launch Wear App");
                            break;
                        case 2:
                            extra.putString(MBConstants.TASKER_CLOSE_WA, MBConstants.TASKER_CLOSE_WA);
                            resultIntent = new Intent();
                            resultIntent.putExtra(MBConstants.TASKER_BLURB, "Close Wear App");
                            break;
                    }

                    if (resultIntent != null) {
                        resultIntent.putExtra(MBConstants.TASKER_BUNDLE, extra);
                        setResult(RESULT_OK, resultIntent);
                    }
                    finish();
                }

                selectionCounter++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        appOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int appPos,
                                       long id) {
                // On Start of selected item callback run it twice, so we ignore the first one - this is ok because we'll never need just the first item as an action
                if (selectionCounter == totalItems) {
                    // The spinner index is shifted down by one because "Select App" sits at index
                    // 0. For example, spinner entry 3 maps to apps index 2.
                    int position = appPos - 1;

                    // Pack Data
                    Bundle extra = new Bundle();


                    // The bundle carries the package name, while the blurb shows the readable app
                    // name.
                    extra.putString(MBConstants.TASKER_CHOOSE_APP, apps.get(position).getPackageName());
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(MBConstants.TASKER_BLURB, "Change App: " + apps.get(position).getAppName());
                    resultIntent.putExtra(MBConstants.TASKER_BUNDLE, extra);
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }

                selectionCounter++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }
}
