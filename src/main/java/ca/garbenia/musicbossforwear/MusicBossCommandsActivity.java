/*
 * Shows the commands layout in an activity built on BaseActionBarActivity.
 */
package ca.garbenia.musicbossforwear;

import android.os.Bundle;

public class MusicBossCommandsActivity extends BaseActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commands);
    }
}
