package app.pnd.fourg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.pnd.fourg.R;

/**
 * Tutorial page that only explains its feature; activities.TutorialActivity moves on from it.
 */
public class BlockerTutorial extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_blocker, container, false);
    }
}
