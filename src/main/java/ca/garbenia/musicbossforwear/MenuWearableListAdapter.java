/*
 * RecyclerView adapter for a WearableListView that shows the same rows as MenuAdapter: icon or
 * default icon, name, and a current-app marker. Like MenuAdapter, it reads the saved app list once
 * when constructed, so it shows a snapshot. MyViewHolder looks up the three row views once when a
 * row is created, and onBindViewHolder only fills them for each position.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuWearableListAdapter extends RecyclerView.Adapter<MenuWearableListAdapter.MyViewHolder> {

    private LayoutInflater inflater;

    ArrayList<App> appList;

	Context context;

	public MenuWearableListAdapter(Context context) {

		this.appList = FileIO.loadAppListFromFile(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Inflated with a null parent, so the layout parameters on the row layout's root are not
	 * applied to the item.
	 */
	@Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.menu_row_layout, null);
            // create ViewHolder

            MyViewHolder viewHolder = new MyViewHolder(v);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int position) {

            // set item content

            Bitmap icon = appList.get(position).getAppIcon();
            if (icon != null)
                viewHolder.ivIcon.setImageBitmap(icon);
            else
                viewHolder.ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_android));

            viewHolder.tvTitle.setText(appList.get(position).getAppName());

            // The marker is only shown or hidden here; its image comes from the row layout, while
            // MenuAdapter sets it explicitly.
            if (FileIO.isCurrentApp(context, appList.get(position))) {
                viewHolder.ivCurrentApp.setVisibility(View.VISIBLE);

            } else
                viewHolder.ivCurrentApp.setVisibility(View.GONE);

        }
	
	public App getApp(int position){
		return appList.get(position);
	}

    public class MyViewHolder extends WearableListView.ViewHolder  {

        public TextView tvTitle;
        public ImageView ivIcon;
        public ImageView ivCurrentApp;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvTitle  = (TextView)itemView.findViewById(R.id.tv_menu_row_title);
            // The text color is set once, when the holder is created, and stays through every
            // rebind.
            tvTitle.setTextColor(0xFF000000);

            ivIcon = (ImageView)itemView.findViewById(R.id.iv_menu_row_icon);

            ivCurrentApp = (ImageView)itemView.findViewById(R.id.ivCurrentApp);

        }
    }

    /**
     * The count follows the snapshot taken in the constructor.
     */
    @Override
    public int getItemCount(){

        return appList.size();
    }


}
