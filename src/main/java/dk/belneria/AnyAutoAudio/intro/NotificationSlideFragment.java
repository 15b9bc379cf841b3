/*
 * Intro slide that shows the intro_notification layout, where a button opens the system's
 * notification listener settings. Each onResume checks whether this app's package is among the
 * enabled listener packages and switches the button icon and description to match. Returning from
 * Settings resumes the fragment, so a grant made there shows up at once. As an ISlidePolicy it
 * holds the intro on this slide until that same check passes, and shows a toast when the user
 * tries to move on early.
 */
package dk.belneria.AnyAutoAudio.intro;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.paolorotolo.appintro.ISlidePolicy;

import dk.belneria.AnyAutoAudio.R;

/**
 * An intro slide that asks the user for notification access.
 */
public final class NotificationSlideFragment extends Fragment implements ISlidePolicy {

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;

    public static NotificationSlideFragment newInstance() {
      NotificationSlideFragment sampleSlide = new NotificationSlideFragment();

        Bundle args = new Bundle();
        // The layout is fixed here; callers cannot choose another.
        args.putInt(ARG_LAYOUT_RES_ID, R.layout.intro_notification);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public boolean isPolicyRespected() {
        // Same test as in onResume: access counts as granted only when this app's package name is
        // in the enabled listener set.
        return NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains(getContext().getPackageName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so getView already returns the inflated
        // layout.
        ImageButton button = (ImageButton)getView().findViewById(R.id.iB_notification);
        button.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user grants or revokes access on the Settings screen; the result is picked
                // up when this fragment resumes.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, layoutResId stays 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageButton button = (ImageButton)getView().findViewById(R.id.iB_notification);
        // titleView is looked up but never changed.
        TextView titleView = (TextView)getView().findViewById(R.id.noti_title);
        TextView descriptionView = (TextView)getView().findViewById(R.id.noti_description);
        // Read again on every resume because the setting may have changed while the user was away
        // in Settings.
        boolean enabled = NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains(getContext().getPackageName());
        if (enabled) {
            button.setImageResource(R.drawable.ic_notifications_active_black_24dp);
            descriptionView.setText(getString(R.string.noti_desc_granted));
        } else {
            button.setImageResource(R.drawable.ic_notifications_off_black_24dp);
            descriptionView.setText(getString(R.string.noti_descrip));
        }
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // The intro library calls this when the user moves forward while isPolicyRespected returns
        // false.
        Toast.makeText(getContext(),"Please allow notification access first",Toast.LENGTH_LONG).show();
    }
}
