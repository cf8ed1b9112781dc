/*
 * Shows one tutorial page with a title, a description and an image. newInstance stores all three
 * in the argument bundle under "title", "description" and "imageResourceId", and onCreateView
 * reads them back by the same keys. Keeping them in arguments lets a page that Android recreates
 * show the same content. Picasso scales the drawable to fit inside the ImageView, and without
 * arguments the layout's own defaults stay.
 */
package com.soltevik;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class TutorialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        TextView titleTV = (TextView) view.findViewById(R.id.tutorial_title_tv);
        TextView descTV = (TextView) view.findViewById(R.id.tutorial_description_tv);
        ImageView imageView = (ImageView) view.findViewById(R.id.tutorial_image);

        if(getArguments() != null){
            titleTV.setText(getArguments().getString("title"));
            descTV.setText(getArguments().getString("description"));
            Picasso.with(getActivity()).load(getArguments().getInt("imageResourceId")).fit().centerInside().into(imageView);
        }

        return view;
    }


    public static TutorialFragment newInstance(String title, String description, int imageResourceId){

        TutorialFragment tutorialFragment = new TutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putInt("imageResourceId", imageResourceId);
        tutorialFragment.setArguments(bundle);

        return tutorialFragment;
    }
}
