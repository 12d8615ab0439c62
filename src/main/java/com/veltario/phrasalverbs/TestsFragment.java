/*
 * Shows the list of available tests once progress statistics are present. onStart loads
 * ProgressData and fills the list at once if the stored verb total is nonzero. Otherwise it checks
 * the in-memory total one more time after 3 seconds. Tapping the loading bar fills the list
 * whatever the total is.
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
import com.veltario.phrasalverbs.adapters.TestAdapter;
import com.veltario.phrasalverbs.model.ProgressData;

import java.util.ArrayList;

public class TestsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test, container, false);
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

        ProgressData.load(getContext());
        // Reads the "total" entry of the "verb" stats and falls back to 0 when the instance, the
        // stats or the entry is null; a stored value of 0 also yields 0.
        int initAmount = ProgressData.instance != null
                && ProgressData.instance.getStats("verb") != null
                && ProgressData.instance.getStats("verb").get("total") != null
                && ProgressData.instance.getStats("verb").get("total")!=0?
                ProgressData.instance.getStats("verb").get("total"):0;

        if (getActivity() != null) {
            // The bar is looked up in the activity's view tree, so progressbar_loading must be
            // present there by the time onStart runs.
            ProgressBar progressBar = getActivity().findViewById(R.id.progressbar_loading);

            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTests(progressBar);
                }
            });

            if(initAmount==0){
                // The Handler uses the calling thread's looper, which is the main thread in
                // onStart. The runnable fires once after 3000 ms and does not reload ProgressData,
                // so it sees only changes made to the in-memory instance.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressData.instance != null
                                && ProgressData.instance.getStats("verb") != null
                                && ProgressData.instance.getStats("verb").get("total") != null
                                && ProgressData.instance.getStats("verb").get("total")!=0) {
                            showTests(progressBar);
                            handler.removeCallbacks(this);
                        }
                    }
                }, 3000);
            } else {
                showTests(progressBar);
            }
        }
    }

    private void showTests(ProgressBar progressBar) {
        // This guard is needed because the delayed runnable or a tap can arrive after the fragment
        // has left its activity.
        if ((getActivity() != null) && (getContext()!=null)) {
            RecyclerView testList = getActivity().findViewById(R.id.rv_tests);
            testList.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            testList.setLayoutManager(layoutManager);

            ArrayList<String> tests = new ArrayList<>();
            tests.add(getContext().getResources().getString(R.string.test_verbs));
            tests.add(getContext().getResources().getString(R.string.test_particles));

             if (tests.size()>0){
                progressBar.setVisibility(View.GONE);
                // The second argument is true when the user is neither premium nor ad-free; the
                // host activity must be a MainActivity for these casts to succeed.
                TestAdapter testAdapter = new TestAdapter(getActivity(), tests,
                        !(((MainActivity) getActivity()).isPremium || ((MainActivity) getActivity()).isAdFree),
                        ((MainActivity)getActivity()).isNetworkAvailable());
                testList.setAdapter(testAdapter);

                ((MainActivity) getActivity()).setRecyclerLayoutAnimation(testList,R.anim.list_view_anim);
            }
        }
    }
}
