package com.flipboard.bottomsheet.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * Stand-in for Flipboard's BottomSheetFragment: show adds the fragment and shows its view in the
 * BottomSheetLayout with the given id; dismiss takes the sheet down and removes the fragment.
 */
public class BottomSheetFragment extends Fragment {

    private int bottomSheetLayoutId;

    public void show(FragmentManager manager, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        manager.beginTransaction().add(this, String.valueOf(bottomSheetLayoutId)).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            getBottomSheetLayout().showWithSheetView(getView());
        }
    }

    public void dismiss() {
        getBottomSheetLayout().dismissSheet();
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    private BottomSheetLayout getBottomSheetLayout() {
        return (BottomSheetLayout) getActivity().findViewById(bottomSheetLayoutId);
    }
}
