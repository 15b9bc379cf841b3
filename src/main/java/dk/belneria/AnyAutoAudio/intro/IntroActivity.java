package dk.belneria.AnyAutoAudio.intro;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;

import dk.belneria.AnyAutoAudio.R;

/**
 * The intro activity for the app, provides the user with a quick intro to what
 * the app does. It also asks the user for the notification access needed to run the
 * appropriate services.
 */
public class IntroActivity extends AppIntro2 {
    /* A cached flag, logged on resume */
    Boolean cachedFlag = null;
    /* A logging tag for the class */
    String logTag = "IntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Simple slide with a title, description, an image and a background color
        addSlide(AppIntro2Fragment.newInstance("Welcome!", "Let's make it possible to use almost any audio app in Auto!", R.drawable.hvid_logo, Color.parseColor("#ff0099cc")));
        // This slide implements ISlidePolicy, so the user cannot move past it until notification
        // access is granted.
        addSlide(NotificationSlideFragment.newInstance());

        // The advanced slide is only shown in the advanced edition
        if (sharedPref.getBoolean(getString(R.string.advancedEdition), false)) {
            addSlide(LayoutSlideFragment.newInstance(R.layout.intro_advanced));
        }
        // The list slide is always added last; the advanced slide, when present, sits between it
        // and the notification slide.
        addSlide(LayoutSlideFragment.newInstance(R.layout.intro_list3));

        // Hide status bar and Skip button.
        showStatusBar(false);
        // With no skip button, the only way out of the intro is through every slide and the done
        // button.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setVibrate(false);


    }

    @Override
    public void onDonePressed() {
        // The first start is done only once the intro is done, not when a slide is left.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstStart", false);
        editor.apply();
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onResume() {
        // Quick log
        Log.d(logTag, "onResume: " + cachedFlag);
        super.onResume();
    }
}
