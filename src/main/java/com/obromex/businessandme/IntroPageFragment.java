package com.obromex.businessandme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the intro: shows the drawable given in its IMAGE argument.
 */
public class IntroPageFragment extends Fragment {
	public static final String IMAGE = "image";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = (ImageView) inflater.inflate(R.layout.intro_page, container, false);
		image.setImageResource(getArguments().getInt(IMAGE));
		return image;
	}
}
