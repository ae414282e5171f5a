/*
 * ListView adapter over a snapshot of the saved app list, read once in the constructor. A new
 * adapter must be created to show later changes, which MenuActivity does on each refresh. Each row
 * shows the app icon or a default Android icon, the app name, and a marker when
 * FileIO.isCurrentApp matches the app. The row position also serves as the item id.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    ArrayList<App> appList;

	Context context;

	/**
	 * Position of the last drawn row found to be current. It stays 0 until such a row is drawn and
	 * is not reset when the current app changes.
	 */
	int currentSelectedAppPosition = 0;
	
	public MenuAdapter(Context context) {

		this.appList = FileIO.loadAppListFromFile(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return appList.size();
	}

	public Object getItem(int position) {
		return appList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		 // Inflates a new row on every call instead of reusing convertView.
		 convertView = inflater.inflate(R.layout.menu_row_layout, parent, false);
		 
		 TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_menu_row_title);
		 tvTitle.setTextColor(0xFF000000);
		 
		 ImageView ivIcon = (ImageView)convertView.findViewById(R.id.iv_menu_row_icon);
		 
		 ImageView ivCurrentApp = (ImageView)convertView.findViewById(R.id.ivCurrentApp);
		 
		 Bitmap icon = appList.get(position).getAppIcon();
		 if(icon!=null)
		 	ivIcon.setImageBitmap(icon);
		 else
			 ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_android));

		 tvTitle.setText(appList.get(position).getAppName());
		 
		 // Checked for each row; every call reads the stored current package again.
		 if(FileIO.isCurrentApp(context, appList.get(position))) {
         	ivCurrentApp.setVisibility(View.VISIBLE);
         	ivCurrentApp.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_selected_app));
         	
         	currentSelectedAppPosition = position;
		 }
         else
         	ivCurrentApp.setVisibility(View.GONE);

		return convertView;
	}
	
	public App getApp(int position){
		return appList.get(position);
	}

	public int getCurrentSelectedAppPosition(){
		return currentSelectedAppPosition;
	}
	
	public Boolean getAppListIsEmpty(){

		return appList.size()==0;

	}

}
