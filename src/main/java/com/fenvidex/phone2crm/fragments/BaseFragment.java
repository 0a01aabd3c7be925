package com.fenvidex.phone2crm.fragments;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's screens shown inside MainActivity. Subclasses override onCreateView and
 * onResume as they need.
 */
public class BaseFragment extends Fragment {
}
