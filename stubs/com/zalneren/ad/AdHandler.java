// Stand-in for the app's ad handler (banner and full-screen ads through ad providers): no ad network
// is reached. It keeps the provider unit ids, loads the ads configuration from the backend for its
// refresh intervals, shows a plain "Ad" text as the banner and never has a full-screen ad.
package com.zalneren.ad;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.utils.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdHandler {

    private static final String TAG = "AdHandler";

    private static final String PREFS_NAME = "ad_handler";
    private static final String KEY_BANNER_ID = "banner_id_";
    private static final String KEY_FULL_SCREEN_ID = "full_screen_id_";

    private static final String TAG_UPDATE_CONFIG = "update_config_milisec";
    private static final String TAG_ERROR_UPDATE_CONFIG = "error_update_config_milisec";

    private static AdHandler _instance;

    private long updateConfigMilisec = AlarmManager.INTERVAL_DAY;
    private long errorUpdateConfigMilisec = AlarmManager.INTERVAL_HOUR;

    /** The banners shown, each dropped by destroy() once its screen is finishing. */
    private final ArrayList<TextView> banners = new ArrayList<TextView>();

    private AdHandler() {
    }

    public static synchronized AdHandler getInstance(Context context) {
        if (_instance == null) {
            _instance = new AdHandler();
        }
        return _instance;
    }

    /**
     * Keeps the banner and full-screen unit ids of each provider (key = provider name).
     */
    public void saveProviderIdsCont(Context context, HashMap<String, String> bannerIds,
            HashMap<String, String> fullScreenIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> next : bannerIds.entrySet()) {
            editor.putString(KEY_BANNER_ID + next.getKey(), next.getValue());
        }
        for (Map.Entry<String, String> next : fullScreenIds.entrySet()) {
            editor.putString(KEY_FULL_SCREEN_ID + next.getKey(), next.getValue());
        }
        editor.apply();
        if (Log.IS_LOG) {
            Log.i(TAG, "saveProviderIdsCont banner=" + bannerIds + " fullScreen=" + fullScreenIds);
        }
    }

    /**
     * Loads the ads configuration JSON from url and takes its refresh intervals; an interval the
     * JSON lacks keeps its current value. Returns false when the load or the parse fails.
     */
    public boolean applayConfig(Context context, String url) {
        String body = new HttpRequestHandler().sendGetRequest(url);
        if (body == null) {
            return false;
        }
        try {
            JSONObject config = new JSONObject(body);
            updateConfigMilisec = config.optLong(TAG_UPDATE_CONFIG, updateConfigMilisec);
            errorUpdateConfigMilisec = config.optLong(TAG_ERROR_UPDATE_CONFIG, errorUpdateConfigMilisec);
            if (Log.IS_LOG) {
                Log.i(TAG, "applayConfig update=" + updateConfigMilisec + " errorUpdate=" + errorUpdateConfigMilisec);
            }
            return true;
        } catch (Exception e) {
            if (Log.IS_LOG) {
                Log.e(TAG, "applayConfig exception : " + e.getMessage(), e);
            }
            return false;
        }
    }

    public long getUpdateConfigMilisecParam() {
        return updateConfigMilisec;
    }

    public long getErrorUpdateConfigMilisecParam() {
        return errorUpdateConfigMilisec;
    }

    /**
     * Puts a plain "Ad" text into the activity's view with id ad_container, if it has one.
     */
    public void showBanner(Activity activity) {
        int containerId = activity.getResources().getIdentifier("ad_container", "id", activity.getPackageName());
        View container = containerId == 0 ? null : activity.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            if (Log.IS_LOG) {
                Log.i(TAG, "showBanner no ad_container in " + activity.getClass().getSimpleName());
            }
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        ((ViewGroup) container).addView(banner);
        banners.add(banner);
    }

    /** No full-screen ad is ever loaded. */
    public boolean preloadedFullScreen(Activity activity) {
        return false;
    }

    /** No full-screen ad is ever shown. */
    public boolean showAdScreen(Activity activity) {
        return false;
    }

    /**
     * Called from a screen's onDestroy: removes the banners of finishing screens, so this
     * singleton keeps no view of a closed screen.
     */
    public void destroy() {
        Iterator<TextView> it = banners.iterator();
        while (it.hasNext()) {
            TextView banner = it.next();
            if (((Activity) banner.getContext()).isFinishing()) {
                if (banner.getParent() instanceof ViewGroup) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                }
                it.remove();
            }
        }
    }
}
