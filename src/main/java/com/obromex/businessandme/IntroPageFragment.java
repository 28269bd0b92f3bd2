package com.obromex.businessandme;

import android.support.v4.app.Fragment;

/**
 * Adds nothing; all behaviour comes from the support Fragment base.
 */
public class IntroPageFragment extends Fragment {
}
