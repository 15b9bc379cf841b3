/*
 * Lists the installed apps that have a launch intent, own a receiver for the media button
 * broadcast and carry no car application meta-data, sorted by display name. onActivityCreated sets
 * the package manager first, then passes the installed apps through filterMediaApps, sorts the
 * result in place and hands it to IntroAppsAdapter for display.
 */
package dk.belneria.AnyAutoAudio.intro;

import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import dk.belneria.AnyAutoAudio.IntroAppsAdapter;
import dk.belneria.AnyAutoAudio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment listing the installed launchable media apps that are not already Auto apps.
 */
public class ItemFragment extends ListFragment {
    private PackageManager packageManager = null;
    private List<ApplicationInfo> apps = null;
    private IntroAppsAdapter adapter = null;

    /**
     * Needs packageManager to be set already, which onActivityCreated does before calling this.
     */
    private List<ApplicationInfo> filterMediaApps(List<ApplicationInfo> apps) {
        List<ApplicationInfo> mediaApps = new ArrayList<ApplicationInfo>();
    /* Build an intent to get the apps with media button receivers and filter
       those out from our normal application list */
        Intent filterPackages = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Queried once before the loop, so each app is compared against every media button
        // receiver. That costs apps times receivers comparisons.
        List<ResolveInfo> receiverList = packageManager.queryBroadcastReceivers(filterPackages, 0);
        for (ApplicationInfo app : apps) {
            try {
                if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                    for (int i = 0; i < receiverList.size(); i++){
                        if (receiverList.get(i).activityInfo.packageName.equals((app.packageName))) {
                            // An app with two media button receivers matches twice, but this check
                            // adds it only once.
                            if (!mediaApps.contains(app)) {
                                // A null result means the app declares no car application
                                // meta-data, so only those apps are kept.
                                if (app.loadXmlMetaData(packageManager, "com.google.android.gms.car.application") == null) {
                                    mediaApps.add(app);
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // A failure on one app is printed and only that app is dropped; the loop goes on
                // with the rest.
                e.printStackTrace();
            }
        }
        return mediaApps;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        packageManager = getActivity().getPackageManager();
        // GET_META_DATA loads each app's meta-data, which the car application check in
        // filterMediaApps reads.
        apps = filterMediaApps(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
        adapter = new IntroAppsAdapter(getActivity(), R.layout.intro_listitem, apps);
        setListAdapter(adapter);
    }

    /**
     * Taps on list items do nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
