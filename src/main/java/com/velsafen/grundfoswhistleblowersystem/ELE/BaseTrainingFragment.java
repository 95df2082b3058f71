/*
 * An empty support-library Fragment subclass that adds no behaviour.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import android.support.v4.app.Fragment;

public class BaseTrainingFragment extends Fragment {
}
