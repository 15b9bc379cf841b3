/*
 * Lets the user pick apps by tapping rows, keeping the chosen package names in the "selectedApps"
 * string-set preference. onCreate starts a background load that lists installed apps, filters
 * them, sorts them by display name and builds the adapter. onPostExecute then sets the adapter on
 * the list and dismisses the progress dialog. Each tap toggles a package name in an in-memory copy
 * of the set and flips that row's switch, and onPause writes the set back.
 */
package dk.belneria.AnyAutoAudio;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListInstalledApps extends ListActivity {

    private PackageManager packageManager = null;
    private List<ApplicationInfo> installedApps = null;
    private InstalledAppsAdapter appsAdapter = null;
    Set<String> selectedPackages = new HashSet<>();
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private AppLoadTask appLoadTask;

    /**
     * An app is kept when it has a launch intent, one of its receivers answers
     * ACTION_MEDIA_BUTTON, and loadXmlMetaData finds nothing under the car-application key. The
     * contains check stops an app with several matching receivers from being added twice. An
     * exception for one app is printed and only that app is skipped.
     */
    private List<ApplicationInfo> filterLaunchableApps(List<ApplicationInfo> apps) {
        ArrayList<ApplicationInfo> filteredApps = new ArrayList<>();
        Intent queryIntent = new Intent()
                .setAction(Intent.ACTION_MEDIA_BUTTON);

        // The query runs once, and every app is matched against this same receiver list.
        List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(queryIntent, 0);
        for (ApplicationInfo app : apps) {
            try {
                if (packageManager.getLaunchIntentForPackage(app.packageName) != null) { //Use this criteria to filter

                    for (int i = 0; i < resolves.size(); i++) {
                        if (resolves.get(i).activityInfo.packageName.equals(app.packageName)
                                && !filteredApps.contains(app)) {
                            if (app.loadXmlMetaData(packageManager, "com.google.android.gms.car.application") == null) {
                                filteredApps.add(app);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filteredApps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        appLoadTask = new AppLoadTask();
        appLoadTask.execute();
        // A missing key yields null, which is replaced by an empty set so later clicks have
        // something to add to.
        selectedPackages = prefs.getStringSet("selectedApps", null);
        if (selectedPackages == null) {
            selectedPackages = new HashSet<>();
        } else {
            // Work on a copy; the set returned by SharedPreferences must not be modified
            selectedPackages = new HashSet<>(selectedPackages);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes installedApps, the same list the adapter shows, so the row and the
        // package match.
        ApplicationInfo app = installedApps.get(position);
        if (!selectedPackages.contains(app.packageName)) {
            selectedPackages.add(app.packageName);
        } else {
            selectedPackages.remove(app.packageName);
        }
        appsAdapter.toggleSwitch(v);
    }

    @Override
    protected void onPause() {
        // Saving on pause keeps the selection when the user leaves the screen; apply writes to
        // disk asynchronously.
        prefsEditor.putStringSet("selectedApps", selectedPackages);
        prefsEditor.apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes, as on rotation, ends here with its dialog.
        appLoadTask.cancel(false);
        appLoadTask.progressDialog.dismiss();
        super.onDestroy();
    }

    private class AppLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute on the main thread and dismissed either after loading or in
         * onDestroy.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            //showDialog
            progressDialog = ProgressDialog.show(ListInstalledApps.this, null,
                    "Loading apps...");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; GET_META_DATA loads the metadata that loadXmlMetaData
            // inspects during filtering.
            installedApps = filterLaunchableApps(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(packageManager));
            appsAdapter = new InstalledAppsAdapter(ListInstalledApps.this,
                    R.layout.listitem, installedApps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //Pass result to UI thread
            Set<String> firstLoadSet = prefs.getStringSet("selectedApps", null);
            if (firstLoadSet != null) {
                // The adapter receives the set's toString() text, and it checks membership by
                // whole entry.
                appsAdapter.setSelectedApps(prefs.getStringSet("selectedApps", null).toString());
            }
            setListAdapter(appsAdapter);
            //hideDialog
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

    }
}
