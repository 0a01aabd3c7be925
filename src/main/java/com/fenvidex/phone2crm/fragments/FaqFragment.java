/*
 * Shows a static FAQ screen: onCreateView sets the activity title to the FAQ string and returns
 * the inflated layout, which holds all the content, with no further logic or state.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;

/**
 * Frequently asked questions; the questions and answers are string resources in the layout.
 */
public class FaqFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireActivity().setTitle(R.string.faq_title);
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }
}
