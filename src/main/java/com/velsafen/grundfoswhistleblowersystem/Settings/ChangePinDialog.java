package com.velsafen.grundfoswhistleblowersystem.Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsafen.grundfoswhistleblowersystem.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChangePinDialog extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * restore.
     */
    public ChangePinDialog() {
        // Required empty public constructor
    }


    /**
     * Inflates with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_pin_dialog, container, false);
    }

}
