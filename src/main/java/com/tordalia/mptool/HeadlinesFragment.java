/*
 * Builds the list of test screens for the function chosen in RtkMainActivity.mFuncIdx and reports
 * taps as fixed screen indexes. onCreate rebuilds the static HEADLINE_NAMES in the order of the
 * MP_* constants, then copies into mHeadlinesList only the names that the feature flags allow;
 * onStart attaches the adapter made from that list. onItemClick maps the tapped name back to its
 * index in HEADLINE_NAMES, so the listener receives the MP_* value rather than the list position.
 */
package com.tordalia.mptool;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tordalia.R;
import com.tordalia.main.FunctionsFragment;
import com.tordalia.main.RtkMainActivity;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesFragment extends ListFragment implements AdapterView.OnItemClickListener {
   /**
    * The index passed to onHeadlineSelected is one of the MP_* constants, not a position in the
    * shown list.
    */
   public interface OnHeadlineSelectedListener {
      /** Called by HeadlinesFragment when a list item is selected */
      public void onHeadlineSelected(int index);
   }

   /** list adapter for adaptering str arrays to listview */
   ArrayAdapter<String> mListAdapter;
   List<String> mHeadlinesList = new ArrayList<String>();
   /**
    * Stays null until setOnHeadlineSelectedListener is called, and taps are ignored while it is
    * null.
    */
   OnHeadlineSelectedListener mHeadlineSelectedListener = null;

   /**
    * Each constant is the position of its name in HEADLINE_NAMES, so these values and the add
    * calls in onCreate must stay in the same order.
    */
   static final int MP_TX = 0;
   static final int MP_RX = 1;
   static final int MP_REG_RW = 2;
   static final int MP_EFUSE_RW = 3;
   static final int MP_GET_PSD = 4;
   static final int MP_SETTINGS = 5;
   static final int MP_BT_TX = 6;
   static final int MP_CTA_BT = 7;
   static final int MP_DEBUG = 8;
   static final int MP_8723BS_ISO_NON = 9;
   /**
    * Static, so all instances share it and each onCreate refills it.
    */
   static final ArrayList<String> HEADLINE_NAMES = new ArrayList<String>();
   @Override
   public void onStart() {
      super.onStart();
      // The adapter built in onCreate is attached here each time the fragment starts.
      setListAdapter(mListAdapter);
      getListView().setOnItemClickListener(this);
      getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mHeadlinesList.clear();
      // Both lists are cleared before refilling so that repeated creation does not append
      // duplicates and shift the indexes.
      HEADLINE_NAMES.clear();
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_tx));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_rx));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_reg_rw));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_efuse_rw));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_psd));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_settings));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_bt_tx));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_bt_cta));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_debug));
      HEADLINE_NAMES.add(getResources().getString(R.string.headline_8723bs_sio_mon));

      // Only the MP test and CTA (SRRC) functions fill the list. Any other function leaves it empty.
      switch (RtkMainActivity.mFuncIdx)
      {
         case FunctionsFragment.MP_TEST:
            mHeadlinesList.add(HEADLINE_NAMES.get(MP_TX));
            mHeadlinesList.add(HEADLINE_NAMES.get(MP_RX));
            mHeadlinesList.add(HEADLINE_NAMES.get(MP_REG_RW));
            if (ArticleActivity.EFUSE_RW_SUPPORT)
               mHeadlinesList.add(HEADLINE_NAMES.get(MP_EFUSE_RW));
            if (ArticleActivity.PSD_SUPPORT)
               mHeadlinesList.add(HEADLINE_NAMES.get(MP_GET_PSD));
            // A single BT check adds both the settings entry and the BT TX entry.
            if (ArticleActivity.isSupportBT())
               mHeadlinesList.add(HEADLINE_NAMES.get(MP_SETTINGS));
            if (ArticleActivity.isSupportBT())
                mHeadlinesList.add(HEADLINE_NAMES.get(MP_BT_TX));
            if (ArticleActivity.DEBUG_SUPPORT)
               mHeadlinesList.add(HEADLINE_NAMES.get(MP_DEBUG));
            if (ArticleActivity.RTL8723BS_ISO_NON_SUPPORT)
               mHeadlinesList.add(HEADLINE_NAMES.get(MP_8723BS_ISO_NON));
            break;
         // Here the settings entry comes after the CTA BT entry, so list positions differ from the
         // MP test layout while the indexes passed on stay the same.
         case FunctionsFragment.CTA_TEST_PHY:
            mHeadlinesList.add(HEADLINE_NAMES.get(MP_TX));
            if (ArticleActivity.isSupportBT())
               mHeadlinesList.add(HEADLINE_NAMES.get(MP_CTA_BT));
            if (ArticleActivity.isSupportBT())
                mHeadlinesList.add(HEADLINE_NAMES.get(MP_SETTINGS));
            break;
      }
      mListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.headline_item, mHeadlinesList);
   }

   public void setOnHeadlineSelectedListener(OnHeadlineSelectedListener l) {
      mHeadlineSelectedListener = l;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // notify fragment manager to display fragment associated with the selected
      // headline
      // List all possible headline here and find the corresponding index in
      // listener
      if(mHeadlineSelectedListener != null)
      {
         // Example: under MP_TEST with efuse and PSD support off and BT on, position 3 shows the
         // settings name, and this loop finds it at index 5 (MP_SETTINGS). If two names had the
         // same text, the first index would win.
         for(int i=0; i<HEADLINE_NAMES.size(); i++)
         {
            if(HEADLINE_NAMES.get(i).equals(mHeadlinesList.get(position)))
            {
               mHeadlineSelectedListener.onHeadlineSelected(i);
               break;
            }
         }
      }
   }

}
