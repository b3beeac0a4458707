// Stand-in for Google Maps' MapFragment: the app only looks one up to remove it and never adds one,
// so it holds no map.
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
