/*
 * Shows the top-level content menu as list rows built from three parallel resource arrays of
 * titles, subtitles and icon ids, indexed by row position. A click passes only the row position to
 * the main activity, so the order of those arrays decides what each position opens.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.Utilities;

/**
 * Lists the main content options, each with a title, subtitle and icon.
 * Selecting an option is handled by the main activity.
 */
public class TableOfContentsFragment extends RestartableListFragment
{
   @Override
   public void onActivityCreated(Bundle bundle)
   {
      super.onActivityCreated(bundle);
      int    lightColor = ContextCompat.getColor(this.getActivity(), R.color.light_background);

      this.getActivity().findViewById(android.R.id.list).setBackgroundColor(lightColor);
      if (mStandardEmptyView != null)
         mStandardEmptyView.setBackgroundColor(lightColor);
      // Shown only while the list has no rows, which happens only if the titles array is empty.
      this.setEmptyText(this.getString(R.string.loading));

      AnalyticsManager.report("sci_contents", "");

      this.setTitle(this.getResources().getString(R.string.contents_title));
      this.setListAdapter(new TableOfContentsAdapter(this.getActivity()));
   }

   @Override
   public void onListItemClick(ListView lv, View v, int itemPosition, long itemId)
   {
      // Only the position is passed on; getItem returns null, so there is no item object to pass.
      this.getMainActivity().onContentItemSelected(itemPosition);
   }

   public class TableOfContentsAdapter extends BaseAdapter
   {
      private final Context         mContext;
      private final LayoutInflater  mInflater;
      /**
       * Drawable resource ids, read through a helper from a resource array; index i matches title
       * i.
       */
      private final int[]           mIcons;
      private final String[]        mSubtitles;
      private final String[]        mTitles;

      TableOfContentsAdapter(Context context)
      {
         super();

         mContext      = context;
         mInflater     = LayoutInflater.from(context);
         Resources res = context.getResources();

         mTitles    = res.getStringArray(R.array.drawer_titles);
         mSubtitles = res.getStringArray(R.array.drawer_subtitles);
         mIcons     = Utilities.integerArray(res, R.array.drawer_icons);
      }

      @Override
      public int getCount()
      {
         // The row count comes from the titles alone; the subtitle and icon arrays need at least
         // as many entries, or getView throws ArrayIndexOutOfBoundsException.
         return mTitles.length;
      }

      @Override
      public Object getItem(int position)
      {
         return null;
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         View     v         = convertView;
         // The background is set only when a row is inflated; recycled rows keep theirs.
         if (v == null)
         {
            v = mInflater.inflate(R.layout.two_line_icon_item, parent, false);
            v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white_opaque));
         }

         // The inflated layout must contain views with the platform ids text1, text2 and icon, or
         // these calls return null.
         TextView    text1View = (TextView)  v.findViewById(android.R.id.text1);
         TextView    text2View = (TextView)  v.findViewById(android.R.id.text2);
         ImageView   iconView  = (ImageView) v.findViewById(android.R.id.icon);

         text1View.setText(mTitles[position]);
         text2View.setText(mSubtitles[position]);
         iconView.setImageResource(mIcons[position]);

         return v;
      }
   }
}
