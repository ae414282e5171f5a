package ca.garbenia.musicbossforwear;

import android.os.Bundle;
import android.view.View;

/**
 * Tells what changed after the installed version changed; its button closes it.
 */
public class UpdateActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        findViewById(R.id.bCloseUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
