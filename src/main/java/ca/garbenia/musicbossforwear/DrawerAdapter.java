/*
 * Supplies the rows of a navigation drawer, one per string in the drawer_array resource. Each row
 * is inflated fresh and styled by its position. Rows 0 and 1 are large rows with an icon and the
 * top background, and row 0 also hides its custom divider. Rows 2 to 4 are small, uppercase, grey
 * text rows with no icon. Any further position keeps the default large style.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawerAdapter extends BaseAdapter
{
    private String[] mDrawerTitles;
    private LayoutInflater inflater;
    Context context;
    /**
     * The adapter needs the list itself only to turn off the list's own dividers.
     */
    ListView mDrawerList;

    DrawerAdapter(Context c, ListView drawerList)
    {
        mDrawerTitles = c.getResources().getStringArray(R.array.drawer_array);
        context = c;
        inflater = LayoutInflater.from(c);
        mDrawerList = drawerList;
    }

    @Override
    public int getCount()
    {
        return mDrawerTitles.length;
    }

    @Override
    public Object getItem(int position)
    {
        return mDrawerTitles[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Font assets are loaded on every getView call, not once per adapter.
        Typeface rl_tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface rr_tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");

        View vi;

        vi = inflater.inflate(R.layout.drawer_row_item, parent, false);

        RelativeLayout drawerRowLayout = (RelativeLayout) vi.findViewById(R.id.drawer_row_layout);  //RELATIVE LAYOUT
        View customDivider = vi.findViewById(R.id.boss_status_colour);    //CUSTOM DIVIDER
        ImageView ivIcon = (ImageView) vi.findViewById(R.id.iv_drawer_icon);                //IMAGEVIEW
        
        TextView tvTitle = (TextView) vi.findViewById(R.id.tv_boss_meter_top);                //TEXTVIEW
        // setTextAppearance applies the style's own typeface and colour, so setTypeface and
        // setTextColor are called after it to override those values.
        tvTitle.setTextAppearance(context, R.style.largeDrawerText);    //DEFAULT TEXT STYLE
        tvTitle.setTypeface(rl_tf);
        
        // Turns off the list's built-in divider so that only the per-row divider view separates
        // rows. Calling it on every row has no extra effect after the first call.
        mDrawerList.setDivider(null);

        tvTitle.setText(mDrawerTitles[position]);

        switch (position)
        {
            case 0:
                ivIcon.setImageResource(R.drawable.ic_drawer_help);
                drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
                // Only the first row hides the custom divider, so the divider first appears below
                // row 1.
                customDivider.setVisibility(View.GONE);
                break;
            case 1:
                ivIcon.setImageResource(R.drawable.ic_drawer_news);
                drawerRowLayout.setBackgroundResource(R.drawable.top_drawer_background);
                break;
            case 2:
                ivIcon.setVisibility(View.GONE);
                tvTitle.setAllCaps(true);
                // The small style is applied again here, which resets the typeface and colour;
                // that is why the colour and regular typeface are set after it.
                tvTitle.setTextAppearance(context, R.style.smallDrawerText);
                tvTitle.setTextColor(context.getResources().getColor(R.color.drawer_light_grey));
                tvTitle.setTypeface(rr_tf);
                break;
            case 3:
                ivIcon.setVisibility(View.GONE);
                tvTitle.setAllCaps(true);
                tvTitle.setTextAppearance(context, R.style.smallDrawerText);
                tvTitle.setTextColor(context.getResources().getColor(R.color.drawer_light_grey));
                tvTitle.setTypeface(rr_tf);
                break;
            case 4:
                ivIcon.setVisibility(View.GONE);
                tvTitle.setAllCaps(true);
                tvTitle.setTextAppearance(context, R.style.smallDrawerText);
                tvTitle.setTextColor(context.getResources().getColor(R.color.drawer_light_grey));
                tvTitle.setTypeface(rr_tf);
                break;
        }

        return vi;
    }
}
