/*
 * Activity that sets the activity_settings_help layout as its content and looks up its toolbar
 * view.
 */
package dk.belneria.AnyAutoAudio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class SettingsHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    }
}
