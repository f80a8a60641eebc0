/*
 * Hosts the search screen, whose RecyclerView is driven by a SettingsAdapter wired to the search
 * text field and its clear and search buttons. The adapter's state is kept in two ways: in the
 * system's instance-state bundle, and in a bundle the fragment keeps when only its view is
 * destroyed. onCreateView restores from the system bundle first and falls back to the kept one,
 * then applies side padding to the list.
 */
package edu.byu.scriptures.controller.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SettingsAdapter;

public class SearchFragment extends RestartableRecyclerFragment
{
   /**
    * Holds the RecyclerView rather than the inflated root, so updateLayout pads only the list.
    */
   private View        mView;
   /**
    * Filled in onDestroyView; it lives on the fragment object, so it outlasts the view it came
    * from.
    */
   private Bundle      mSavedState;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.d("SciApplication", "SearchFragment onCreateView");
      super.onCreateView(inflater, container, savedInstanceState);
      View              fragmentView = inflater.inflate(R.layout.search, container, false);
      SettingsAdapter   adapter      = new SettingsAdapter((MainActivity) this.getActivity(),
                                                           (EditText) fragmentView.findViewById(R.id.searchText),
                                                           (ImageButton) fragmentView.findViewById(R.id.search_clear),
                                                           (ImageButton) fragmentView.findViewById(R.id.search_image));
      RecyclerView      listView     = (RecyclerView) fragmentView.findViewById(android.R.id.list);

      this.setAdapter(adapter);
      listView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
      listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      this.setTitle(this.getString(R.string.nav_search));

      // need to restore the saved instance state
      if (savedInstanceState != null)
      {
         Log.d("SciApplication", "SearchFragment onCreateView restoring saved instance state");
         adapter.restoreState(savedInstanceState);
      }

      // need to restore the standard state
      else if (mSavedState != null)
      {
         Log.d("SciApplication", "SearchFragment onCreateView restoring saved state");
         adapter.restoreState(mSavedState);
      }

      mView = listView;
      // Must run after mView is assigned; updateLayout dereferences it.
      this.updateLayout();

      return fragmentView;
   }

   @Override
   public void onDestroyView()
   {
      // The adapter is saved after super.onDestroyView, so the kept bundle reflects the adapter's
      // state when the view goes away.
      Log.d("SciApplication", "SearchFragment onDestroyView");
      super.onDestroyView();

      // need to persist the standard state
      mSavedState = new Bundle();
      ((SettingsAdapter)this.getListAdapter()).saveState(mSavedState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      Log.d("SciApplication", "SearchFragment onSaveInstanceState");
      super.onSaveInstanceState(outState);
      SettingsAdapter   adapter = (SettingsAdapter)this.getListAdapter();

      // The adapter may be null if state is saved before any view was created.
      if (adapter != null)
         adapter.saveState(outState);
   }

   /**
    * Public so the padding can be applied again later; it requires onCreateView to have run first.
    */
   public void updateLayout()
   {
      int      padding = this.getMainActivity().getMetricsManager().getTroughPadding();

      mView.setPadding(padding, 0, padding, 0);
   }
}
