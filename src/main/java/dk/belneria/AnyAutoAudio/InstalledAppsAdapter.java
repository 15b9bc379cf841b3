/*
 * Binds a list of ApplicationInfo entries to rows that show each app's label, icon and an on/off
 * switch. The owning screen passes in the selected package names as a single text through
 * setSelectedApps. getView turns a row's switch on when that row's package name is a whole entry
 * of that text. toggleSwitch flips a clicked row's switch in place. Row views are reused when the
 * list passes one back, so every branch of getView sets the switch explicitly.
 */
package dk.belneria.AnyAutoAudio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class InstalledAppsAdapter extends ArrayAdapter {
    /**
     * Label of the row most recently bound by getView; every bind overwrites it, so it follows
     * binding order, not position.
     */
    String lastLabel;
    /**
     * A set's toString() text, such as "[a.b, c.d]"; membership is tested by whole entry.
     */
    public String selectedApps;
    private List<ApplicationInfo> apps = null;
    private Context context;
    private PackageManager packageManager;

    public InstalledAppsAdapter(Context context, int textViewResourceId,
                                List<ApplicationInfo> apps) {
        super(context, textViewResourceId, apps);
        this.context = context;
        this.apps = apps;
        packageManager = context.getPackageManager();
    }

    /**
     * Returns null only when the list itself is null; an out-of-range position still throws from
     * List.get.
     */
    public ApplicationInfo getAppInfo(int position) {
        return apps != null ? apps.get(position) : null;
    }

    /**
     * Changes only the visible switch; the caller keeps its own selection set in step with the
     * flip.
     */
    void toggleSwitch(View view){
        Switch sw = (Switch) view.findViewById(R.id.appSwitch);
        if(sw.isChecked()){
            sw.setChecked(false);
        }else{
            sw.setChecked(true);
        }
    }

    void setSelectedApps(String selectedApps){
        this.selectedApps = selectedApps;
    }

    @Override
    public int getCount() {
        return apps != null ? apps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getAppInfo(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when no recycled view is handed in.
            view = layoutInflater.inflate(R.layout.listitem, null);
        }

        ApplicationInfo data = apps.get(position);
        if (data != null) {
            TextView appName = (TextView) view.findViewById(R.id.appName);
            ImageView iconview = (ImageView) view.findViewById(R.id.appIcon);
            appName.setText(data.loadLabel(packageManager));
            // The label is loaded a second time to keep a String copy in lastLabel.
            lastLabel = data.loadLabel(packageManager).toString();
            iconview.setImageDrawable(data.loadIcon(packageManager));

            Switch sw = (Switch) view.findViewById(R.id.appSwitch);
            // With no selection text every switch goes off. Otherwise the outer brackets are
            // dropped and the rest is split on ", ": "[a.b, c.d]" gives a.b and c.d, and an empty
            // set's "[]" gives one empty entry that matches no package.
            if(selectedApps != null){
                // Whole entries only, so "a.b" does not match inside "[a.bc]".
                if(Arrays.asList(selectedApps.substring(1, selectedApps.length() - 1).split(", ")).contains(data.packageName)){
                    sw.setChecked(true);
                }else{
                    // The explicit false is needed because a recycled row may still hold a checked
                    // switch from another app.
                    sw.setChecked(false);
                }
            }else{
                sw.setChecked(false);
            }

        }
        return view;
    }
}
