/*
 * An empty Fragment with no layout or behaviour of its own.
 */
package com.bravimex.apps.library;

import androidx.fragment.app.Fragment;

public class NavbarFragment extends Fragment {
}
