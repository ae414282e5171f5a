package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Adapter for a list dialog: one row per string in entryTitles, with the position used as the id.
 */
public class ListDialogAdapter extends BaseAdapter {

    private static final String TAG = "ListDialogAdapter";
    private Context context;
    private LayoutInflater inflater;
    String[] entryTitles;
    SharedPreferences mSharedPreferences;

    /*************  CustomAdapter Constructor *****************/
    ListDialogAdapter(Context context, String[] titles) {

        /********** Take passed values **********/
        this.context = context;
        inflater = LayoutInflater.from(context);
        entryTitles = titles;

    }

    /******** What is the size of entryTitles the list? ***********/
    @Override
    public int getCount() {
        // entryTitles must be non-null, and its length is the row count.
        return entryTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return entryTitles[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change meaning if the titles array is replaced.
        return position;
    }


    /****** Depends upon data size called for each row , Create each ListView row *****/
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Create a new view for the individual rows
        View rowView = inflater.inflate(R.layout.list_dialog_row, viewGroup, false);

        // Each call inflates a new row. Passing attachToRoot false means the parent only supplies
        // layout params.
        TextView lineText = (TextView) rowView.findViewById(R.id.tv_list_dialog_text);

        lineText.setText(entryTitles[position]);


        // Return the Item View
        return rowView;

    }

    public void triggerToastMessage(String m) {
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }
}
