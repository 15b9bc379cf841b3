/*
 * Binds a list of ApplicationInfo entries to intro_listitem rows that show each app's label and
 * icon, with no selection state. getCount, getItem and getItemId read straight from the list given
 * to the constructor. getView reuses a row view passed back by the list and inflates a new one
 * only when none is given.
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
import android.widget.TextView;

import java.util.List;

public class IntroAppsAdapter extends ArrayAdapter {
    String lastLabel;
    private List<ApplicationInfo> apps = null;
    private Context context;
    private PackageManager packageManager;

    public IntroAppsAdapter(Context context, int textViewResourceId,
                            List<ApplicationInfo> apps) {
        super(context, textViewResourceId, apps);
        this.context = context;
        this.apps = apps;
        packageManager = context.getPackageManager();
    }

    public ApplicationInfo getAppInfo(int position) {
        // Returns null only when the list itself is null; an out-of-range position still throws
        // from List.get.
        return apps != null ? apps.get(position) : null;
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
            view = layoutInflater.inflate(R.layout.intro_listitem, null);
        }

        ApplicationInfo data = apps.get(position);

        if (data != null) {
            TextView appName = (TextView) view.findViewById(R.id.appName);
            ImageView iconview = (ImageView) view.findViewById(R.id.appIcon);
            appName.setText(data.loadLabel(packageManager));
            // lastLabel ends up holding the label of whichever row was bound last.
            lastLabel = data.loadLabel(packageManager).toString();
            iconview.setImageDrawable(data.loadIcon(packageManager));
        }
        return view;
    }
}
