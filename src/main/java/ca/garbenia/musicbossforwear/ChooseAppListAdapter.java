/*
 * Backs a single-choice list of apps in which each row shows a name, an icon and a radio button.
 * Three lists are kept: all installed apps, media-receiver apps, and mainAppList, which points at
 * one of the other two. updateFilter copies the entries of mainAppList that match the search text
 * into filteredApps, sorts them, and finds the selected row from each entry's preferred flag.
 * Tapping a radio button clears that flag on every app in every list and sets it on the tapped
 * one, so at most one app is preferred. onlyShowReceivers switches the source list and reapplies
 * the last filter text.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChooseAppListAdapter extends BaseAdapter
{
    private final static String TAG = "ChooseAppAdapter";
    private LayoutInflater inflater;
    Context context;

    /**
     * Kept so that switching the source list with onlyShowReceivers can rebuild the view without
     * losing the user's search text.
     */
    private String lastFilterString = "";
    /**
     * Index into filteredApps, or -1 when no shown row is preferred; it is valid only until the
     * next filter run.
     */
    private int selectedPosition;
    private Boolean onlyShowReceivers = true;
    
    ArrayList<PInfo> filteredApps = new ArrayList<PInfo>();      //FILTERED MASTER LIST OF APPS TO SHOW
    ArrayList<PInfo> mainAppList = new ArrayList<PInfo>();
    ArrayList<PInfo> allApps = new ArrayList<PInfo>();              //MASTER LIST OF ALL INSTALLED APPS
    ArrayList<PInfo> mediaReceiverApps = new ArrayList<PInfo>();    //MASTER LIST OF APPS THAT RESPOND TO NOTIFICATION INTENTS

    ChooseAppListAdapter(Context c, ArrayList<PInfo> apps, ArrayList<PInfo> installed_apps, Boolean onlyShowMediaReceivers)
    {
        context = c;
        // mainAppList and mediaReceiverApps start as the same list object, so the adapter opens
        // showing receivers whatever onlyShowMediaReceivers says.
        mainAppList = apps;
        onlyShowReceivers = onlyShowMediaReceivers;
        allApps = installed_apps;
        mediaReceiverApps = apps;
        inflater = LayoutInflater.from(c);
        setSelectedPosition(-1);
        
        Log.d(TAG, "Installed Apps Count in Adapter: " + String.valueOf(mainAppList.size()));
        
        updateFilter("");
    }

    /**
     * Matching is a case-insensitive substring test on trimmed strings. For example, a filter of "
     * Mu" becomes "mu" and keeps "Music Player". An empty filter keeps every app.
     */
    public void updateFilter(String s)
    {
        lastFilterString = s;
        filteredApps.clear();

        for (int i = 0; i < mainAppList.size(); i++)
        {
            if (mainAppList.get(i).getAppName().toLowerCase().trim().contains(s.toLowerCase().trim()))
            {
                filteredApps.add(mainAppList.get(i));
            }
        }
        
        Collections.sort(filteredApps, new Comparator<PInfo>()
        {
            @Override
            public int compare(PInfo lhs, PInfo rhs)
            {
                // String.compareTo is case-sensitive, so names starting with capitals sort before
                // names starting with lowercase letters.
                return lhs.getAppName().compareTo(rhs.getAppName());
            }
        });
        selectedPosition = -1;
        // If several shown apps are marked preferred, the last one in sorted order sets
        // selectedPosition.
        for (int i = 0; i < filteredApps.size(); i++)
            if (filteredApps.get(i).getIsPreferedApp()) selectedPosition = i;

        Log.d(TAG, "Filtered List Count: " + String.valueOf(filteredApps.size()));
        notifyDataSetChanged();
    }

   @Override
    public int getCount()
    {
        return filteredApps.size();
    }

    @Override
    public PInfo getItem(int position)
    {
        return filteredApps.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View vi;
        vi = inflater.inflate(R.layout.app_list_dialog_row, parent, false);
        TextView appName = (TextView) vi.findViewById(R.id.tv_row_app_name); 
        RadioButton rbSelected = (RadioButton) vi.findViewById(R.id.rb_selected_app);
        ImageView icon = (ImageView) vi.findViewById(R.id.iv_row_icon); 

        appName.setText(filteredApps.get(position).getAppName());

        try
        {
            // Reads the icon from the installed package by name. If that package is no longer
            // installed, a generic Android icon is shown in its place.
            icon.setImageDrawable(context.getPackageManager().getApplicationIcon(filteredApps.get(position).getPackageName()));
        }
        catch (PackageManager.NameNotFoundException ne)
        {
            icon.setImageResource(R.drawable.ic_action_android);
        }
        
        // The checked state is set before the listener is attached, so setting it up does not
        // count as a user selection.
        rbSelected.setChecked(filteredApps.get(position).getIsPreferedApp());
        rbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {   
                updateSelectedItemPosition(position);
            }
        });
        
        return vi;
    }
    
    /**
     * Clears the preferred flag across both master lists first, so an app hidden by the filter or
     * by the receiver-only mode can't stay preferred next to the new choice.
     */
    protected void updateSelectedItemPosition(int position)
    {
        for(PInfo app : allApps)    //ALSO THE APPS THE FILTER OR THE RECEIVER-ONLY LIST HIDE
            app.setPreferredStatus(false);
        for(PInfo app : mediaReceiverApps)
            app.setPreferredStatus(false);
        for(int i = 0; i < filteredApps.size(); i++)    //MAKE SURE NONE OF THE OTHER SELECTED APPS ARE ENABLED
        {
            if(i != position)
                filteredApps.get(i).setPreferredStatus(false);
            else
                filteredApps.get(i).setPreferredStatus(true);
        }
        
        setSelectedPosition(position);
        notifyDataSetChanged();
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }
    
    /**
     * Replaces the source list and refilters with the saved search text. This recomputes
     * selectedPosition for the new list.
     */
    public void onlyShowReceivers(Boolean onlyReceivers)
    {
        if(onlyReceivers)
            mainAppList = mediaReceiverApps;
        else
            mainAppList = allApps;
        
        updateFilter(lastFilterString);
        notifyDataSetChanged();
    }
    
    /**
     * Returns null when no shown row is selected, so callers must check for null.
     */
    public PInfo getSelectedApp()
    {
        if(selectedPosition > -1)
        {
            return filteredApps.get(selectedPosition);
        }
        else
        {
            return null;
        }
    }
}
