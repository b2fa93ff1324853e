/*
 * Shows a fixed list of four test names and passes the position of each tapped row to a single
 * registered listener. onCreate copies the names into a list and builds the adapter. onStart
 * attaches that adapter and makes the fragment its own click handler. Each position constant
 * equals the index of its name in the array, so a caller can switch on the reported position.
 */
package com.tordalia.main;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tordalia.R;

import java.util.ArrayList;
import java.util.List;

//this file is used in RtkMainActivity.java to populate the function listview.


public class FunctionsFragment extends ListFragment implements OnItemClickListener {
	public static final int CMCC_TEST = 0;
	public static final int CTA_TEST_MAC = 1;
	public static final int CTA_TEST_PHY = 2;
	public static final int MP_TEST = 3;
	/**
	 * Keep this order: each name's index must equal the constant above it, because a click reports
	 * only the index.
	 */
	static final String[] FUNCTION_NAMES = new String[] {
        "CMCC Test",
        "CTA Test (CTTL)",
        "CTA Test (SRRC)",
        "MP Test"
    };
	
	ArrayAdapter<String> mListAdapter;
	List<String> mFunctionsList = new ArrayList<String>();
    OnHeadlineSelectedListener mHeadlineSelectedListener = null;
	
	@Override
    public void onStart() 
    {    
        super.onStart();
        // Done here rather than in onCreate because getListView needs the fragment's view, which
        // exists only after view creation; the adapter was already built in onCreate.
        setListAdapter(mListAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		int i;
		// Clearing before filling means the list holds exactly the four names each time onCreate
		// runs.
		mFunctionsList.clear();
		for (i = 0; i < FUNCTION_NAMES.length; i++) {
			mFunctionsList.add(FUNCTION_NAMES[i]);
		}
		mListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.function_item, mFunctionsList);
	}
	
    //Container Activity must implement this interface
    public interface OnHeadlineSelectedListener 
    {
        public void onHeadlineSelected(int position);
    }

    public void setOnHeadlineSelectedListener(OnHeadlineSelectedListener listener) 
    {
    	mHeadlineSelectedListener = listener;
    }
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) 
	{
		// Clicks that arrive before a listener is set are dropped.
		if (mHeadlineSelectedListener != null) {
    		mHeadlineSelectedListener.onHeadlineSelected(position);
    	}
	}
}
