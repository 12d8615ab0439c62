/*
 * Shows the vocabulary groups with their level progress. The list is drawn at once from the
 * in-memory ProgressData, then redrawn once after 3 seconds if a fresh load from storage changed
 * any of the three tracked values. Tapping the loading bar also redraws, and every draw hides the
 * bar.
 */
package com.veltario.phrasalverbs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.adapters.VocGroupAdapter;
import com.veltario.phrasalverbs.model.ProgressData;

import java.util.ArrayList;

public class VocabularyListFragment extends Fragment {

    private ProgressBar loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_vocabulary, container, false);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Snapshot of element 1 of the first three level progress lists, used to detect a later change.
        // getLevelProgress() must hold at least three lists with two or more entries each.
        int initGoal0Count = ProgressData.instance.getLevelProgress().get(0).get(1);
        int initGoal1Count = ProgressData.instance.getLevelProgress().get(1).get(1);
        int initGoal2Count = ProgressData.instance.getLevelProgress().get(2).get(1);

        if (getActivity() != null) {
            // Stored in a field because showVocabularies hides it after each draw.
            loadingBar = getActivity().findViewById(R.id.progressbar_loading_vocs);

            // Tapping the loading bar hides it and rebuilds the list from the in-memory level progress.
            loadingBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadingBar.setVisibility(View.GONE);
                    showVocabularies(ProgressData.instance.getLevelProgress());
                }
            });
        }

        // Draws from the in-memory instance, which must already be non-null because nothing in
        // this method loads it beforehand.
        showVocabularies(ProgressData.instance.getLevelProgress());

        // Main-thread handler. The runnable fires once after 3000 ms and, unlike the first draw,
        // reloads ProgressData from storage before comparing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    ProgressData.load(getContext());
                    // The Integer entries are unboxed against the int snapshots, so this compares
                    // values; for example, entry 0 changing from 4 to 5 triggers a redraw.
                    if ((ProgressData.instance.getLevelProgress().get(0).get(1) != initGoal0Count)
                            || (ProgressData.instance.getLevelProgress().get(1).get(1) != initGoal1Count)
                            || (ProgressData.instance.getLevelProgress().get(2).get(1) != initGoal2Count)) {
                        showVocabularies(ProgressData.instance.getLevelProgress());
                        handler.removeCallbacks(this);
                    }
                }
            }
        }, 3000);
    }

    /**
     * Builds a new layout manager and adapter on each call, so a redraw replaces the list instead
     * of updating it. The adapter flags say whether the user is neither premium nor ad-free,
     * whether the network is available, and whether dayCount has reached unlockBonusEndDay.
     */
    private void showVocabularies(ArrayList<ArrayList<Integer>> goals) {
        if (getActivity() != null) {
            RecyclerView vocabularyList = getActivity().findViewById(R.id.rv_select_voc);
            vocabularyList.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            vocabularyList.setLayoutManager(layoutManager);

            VocGroupAdapter vocGroupAdapter = new VocGroupAdapter(getActivity(), goals,
                    (!((MainActivity)getActivity()).isPremium && !((MainActivity)getActivity()).isAdFree),
                    ((MainActivity)getActivity()).isNetworkAvailable(),
                    ((MainActivity)getActivity()).dayCount>=((MainActivity)getActivity()).unlockBonusEndDay);
            vocabularyList.setAdapter(vocGroupAdapter);
            loadingBar.setVisibility(View.GONE);

            ((MainActivity)getActivity()).setRecyclerLayoutAnimation(vocabularyList, R.anim.list_view_anim);
        }
    }
}
