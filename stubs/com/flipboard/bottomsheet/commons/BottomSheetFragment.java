package com.flipboard.bottomsheet.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * Stand-in for Flipboard's BottomSheetFragment: show adds the fragment and shows its view in the
 * BottomSheetLayout with the given id; when the sheet is taken down, by dismiss or by the layout,
 * the fragment is removed.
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
            getBottomSheetLayout().showWithSheetView(getView(), new Runnable() {
                @Override
                public void run() {
                    if (getFragmentManager() != null) {
                        getFragmentManager().beginTransaction().remove(BottomSheetFragment.this).commit();
                    }
                }
            });
        }
    }

    public void dismiss() {
        getBottomSheetLayout().dismissSheet();
    }

    private BottomSheetLayout getBottomSheetLayout() {
        return (BottomSheetLayout) getActivity().findViewById(bottomSheetLayoutId);
    }
}
