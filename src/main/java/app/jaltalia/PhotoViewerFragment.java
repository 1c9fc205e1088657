/*
 * Shows one photo page. newInstance packs the asset path, title, caption, text visibility and
 * scale type into the fragment's arguments. onCreateView reads them back to inflate photo_viewer,
 * decode the asset into the ImageView and fill the two text views. Every value goes through the
 * arguments Bundle because Android keeps that Bundle when it re-creates a fragment.
 */
package app.jaltalia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One pager page: a photo from assets, with its title and caption over it when visible.
 */
public class PhotoViewerFragment extends Fragment {

    /**
     * The scale type is stored as a Serializable, which every enum is. onCreateView casts it back
     * under the same "displayOption" key, so the keys here and there must match.
     */
    static PhotoViewerFragment newInstance(String path, String title, String caption, boolean visible, ImageView.ScaleType displayOption) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("title", title);
        args.putString("caption", caption);
        args.putBoolean("visible", visible);
        args.putSerializable("displayOption", displayOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        photo.setScaleType((ImageView.ScaleType) args.getSerializable("displayOption"));
        try {
            // The asset path is relative to the assets root; a missing file throws IOException and
            // is handled by the catch below.
            InputStream inputStream = getActivity().getAssets().open(args.getString("path"));
            try {
                // The finally closes the stream even when decoding throws; a failed open never
                // reaches it.
                photo.setImageBitmap(ImageHelper.decode(inputStream));
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            // a photo that cannot be read leaves the page empty
        }

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString("caption"));
        // When visible is false, GONE hides the whole photo_text block, title and caption
        // together.
        view.findViewById(R.id.photo_text).setVisibility(args.getBoolean("visible") ? View.VISIBLE : View.GONE);
        return view;
    }
}
