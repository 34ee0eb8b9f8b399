package com.karmangames.spider.utils;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * A fragment shown over the game.
 */
public class BaseFragment extends DialogFragment {
    protected View rootView;

    /** Fills the spinner with the items; the fragment listens to its selection. */
    protected void fillSpinner(int id, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(v(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = rootView.findViewById(id);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
    }
}
