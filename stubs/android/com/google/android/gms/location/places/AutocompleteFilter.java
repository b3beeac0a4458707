// Stand-in for Google Places' AutocompleteFilter: the app passes none (null), so it has no options.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
