/*
 * Settings host activity. On each creation it writes the advancedEdition constant into shared
 * preferences and records it as an analytics user property. It then starts the intro when the
 * firstStart preference is missing or true. The help and main settings screens read the stored
 * advancedEdition preference.
 */
package dk.belneria.AnyAutoAudio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.belneria.AnyAutoAudio.intro.IntroActivity;

public class settingsActivity extends AppCompatActivity {
    /**
     * Written to preferences on every onCreate, replacing any stored value.
     */
    public static final Boolean advancedEdition = true;

    SharedPreferences prefs;
    FirebaseAnalytics analytics;

    /**
     * The firstStart check and the intro launch run on a separate thread; a missing key counts as
     * true, and nothing in this class sets it to false.
     */
    public boolean launchIntroIfFirstStart(){
        Thread introThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (prefs.getBoolean("firstStart", true)) {
                    Intent i = new Intent(getApplication(), IntroActivity.class);
                    startActivity(i);
                }

            }
        });
        introThread.start();
        // Returns the same flag that the thread decides on.
        return prefs.getBoolean("firstStart", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getString(R.string.advancedEdition), advancedEdition);
        // apply updates the in-memory preferences at once, so readers in this process see the
        // value immediately even though the disk write is asynchronous.
        prefsEditor.apply();

        if(advancedEdition){
            analytics.setUserProperty("AdvancedEdition", "true");
        }else{
            analytics.setUserProperty("AdvancedEdition", "false");
        }

        launchIntroIfFirstStart();
    }
}
