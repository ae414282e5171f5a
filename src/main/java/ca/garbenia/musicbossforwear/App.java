/*
 * Holds one media app's settings (name, package, icon and two playback flags) as a Serializable
 * object. The icon is kept as a Base64 string of PNG bytes, not as a Bitmap. setAppIcon encodes a
 * Bitmap into that string and getAppIcon decodes it back, so each get builds a new Bitmap from the
 * stored text. The two static helpers do the conversion and can also be used without an App
 * instance.
 */
package ca.garbenia.musicbossforwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class App implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "App";
    
    private String appName = "";
    private String appPackage = "";
    /**
     * Stores the icon in text form so that serialization only has to deal with plain String and
     * Boolean fields.
     */
    private String encodedAppIcon = "";
    private Boolean showMediaProgress = false;
    private Boolean replaceSkipWithFFWRWD = false;
    
    public App(String appName, String appPackage, Bitmap appIcon, Boolean showMediaProgress, Boolean replaceSkipWithFFWRWD)
    {
        super();
        
        setAppName(appName);
        setAppPackage(appPackage);
        // Without an icon the encoded field keeps its initial value and no encoding is attempted.
        if(appIcon != null)
            setAppIcon(appIcon);
        setShowMediaProgress(showMediaProgress);
        setReplaceSkipWithFFWRWD(replaceSkipWithFFWRWD);
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppPackage()
    {
        return appPackage;
    }

    public void setAppPackage(String appPackage)
    {
        this.appPackage = appPackage;
    }

    /**
     * Decodes on every call, so callers that show the icon often may want to keep the returned
     * Bitmap.
     */
    public Bitmap getAppIcon()
    {
        return decodeBase64(encodedAppIcon);
    }

    public void setAppIcon(Bitmap bitmap)
    {
        this.encodedAppIcon = encodeTobase64(bitmap);
    }
    
    /**
     * Writes the bitmap as PNG into memory and Base64-encodes those bytes. Any exception during
     * compression or encoding is printed and an empty string is returned.
     */
    public static String encodeTobase64(Bitmap image)
    {
        Bitmap immage = image;
        String imageEncoded = "";
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            immage.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] b = baos.toByteArray();
            imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return imageEncoded;
    }

    /**
     * Reverses encodeTobase64: Base64 text becomes bytes, and BitmapFactory decodes those bytes as
     * an image across the whole array.
     */
    public static Bitmap decodeBase64(String input)
    {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length); 
    }

    public Boolean getShowMediaProgress()
    {
        return showMediaProgress;
    }

    public void setShowMediaProgress(Boolean showMediaProgress)
    {
        this.showMediaProgress = showMediaProgress;
    }

    public Boolean getReplaceSkipWithFFWRWD()
    {
        return replaceSkipWithFFWRWD;
    }

    public void setReplaceSkipWithFFWRWD(Boolean replaceSkipWithFFWRWD)
    {
        this.replaceSkipWithFFWRWD = replaceSkipWithFFWRWD;
    }
}
