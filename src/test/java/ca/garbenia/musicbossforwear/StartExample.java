package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one side as Android does, through its launcher intent, with the host's part done here:
 * both declared listener services run, as the system would run them. Writes a picture of the
 * screen under target/ and prints the texts shown.
 * Run: mvn -q test -Dtest=StartExample#phone (or #watch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phone() throws Exception {
        start(MainActivity.class, "phone");
    }

    @Test
    @Config(qualifiers = "w240dp-h240dp-xhdpi")
    public void watch() throws Exception {
        start(WearActivity.class, "watch");
    }

    private void start(Class<? extends Activity> launcher, String side) throws Exception {
        TestHost.startListeners();
        Activity activity = TestHost.launch(launcher);
        TestHost.settleFor(2000);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/" + side + "-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        System.out.println("Texts shown:");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
