package com.zentavo.fragments;

import android.app.Fragment;

/**
 * Empty screen the side menu shows for an index it has no screen for.
 */
public class BlankFragment extends Fragment {
}
