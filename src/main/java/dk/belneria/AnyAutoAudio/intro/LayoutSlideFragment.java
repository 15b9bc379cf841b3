package dk.belneria.AnyAutoAudio.intro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.belneria.AnyAutoAudio.R;

/**
 * An intro slide that inflates the layout passed in its arguments.
 */
public class LayoutSlideFragment extends Fragment {
    ViewGroup container;
    ImageView imageView;
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;

    public static LayoutSlideFragment newInstance(int layoutResId) {
        LayoutSlideFragment sampleSlide = new LayoutSlideFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            // Without the argument layoutResId stays 0 and inflating it in onCreateView will fail.
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        // The view is looked up in the activity, not this fragment, so it can be null before the
        // activity layout holds that id.
        imageView = (ImageView) getActivity().findViewById(R.id.dot21);
        Resources res = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.auto_icon);
        // Rounded drawable of the icon, corner radius half its largest side
        RoundedBitmapDrawableFactory.create(res, bitmap).setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
        View view = inflater.inflate(layoutResId, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The list slide's ItemFragment is a platform fragment held by the activity; it is removed
        // with the view, or inflating the slide again finds its id taken.
        android.app.FragmentManager fragments = getActivity().getFragmentManager();
        android.app.Fragment list = fragments.findFragmentById(R.id.fragment4);
        if (list != null)
            fragments.beginTransaction().remove(list).commitAllowingStateLoss();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
