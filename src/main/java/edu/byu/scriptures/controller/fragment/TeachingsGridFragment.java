/*
 * Presents numbered pages, grouped into sections from resource arrays, as a list of header rows
 * and rows of page buttons. The adapter builds a row-index table once, in which each section adds
 * a header entry stored as a negative number, followed by one entry per button row holding that
 * row's first page. getView decodes each entry and finds the row's section so that buttons past
 * its last page are hidden. It uses the page number as the button id, which the shared click
 * listener passes to the main activity. A configuration change builds a new adapter, so columns
 * and the table are recomputed together.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.Utilities;

/**
 * Displays page links grouped into sections, each section preceded by a header.
 * The number of columns is determined by the available width.
 */
public class TeachingsGridFragment extends RestartableListFragment
{
   public static final int TPJS_BASE_ID = 270000;

   private TeachingsGridAdapter mTeachingsGridAdapter;

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      MainActivity   activity   = this.getMainActivity();
      int            lightColor = ContextCompat.getColor(activity, R.color.light_background);

      activity.findViewById(android.R.id.list).setBackgroundColor(lightColor);
      if (mStandardEmptyView != null)
         mStandardEmptyView.setBackgroundColor(lightColor);
      this.setEmptyText(this.getString(R.string.loading));

      AnalyticsManager.report("sci_stpjs", "root");

      this.setTitle(this.getString(R.string.tpjs_title));
      this.getListView().setDividerHeight(0);
      this.getListView().setDivider(null);

      mTeachingsGridAdapter = new TeachingsGridAdapter(activity);
      this.setListAdapter(mTeachingsGridAdapter);
   }

   @Override
   public boolean hasParent() { return true; }

   @Override
   public void navigateToParent() { this.getMainActivity().navigateToTableOfContents(); }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      // A new adapter is needed rather than updateSizes, because the final row table depends on
      // the column count.
      mTeachingsGridAdapter = new TeachingsGridAdapter(this.getMainActivity());
      this.setListAdapter(mTeachingsGridAdapter);
   }

   public class TeachingsGridAdapter extends BaseAdapter
   {
      private static final int   ITEM_TYPE_BUTTON_BAR          = 0;
      private static final int   ITEM_TYPE_SECTION_HEADER      = 1;

      private final Context      mContext;
      private final String[]     mSectionTitles;
      private final int[]        mSectionStartPages;
      private final int[]        mSectionEndPages;
      /**
       * Entry -k marks the header of section k-1; a value of zero or more is the first page shown
       * in that row.
       */
      private final int[]        mRowIndexes;

      private final View.OnClickListener mClickListener;

      private int                mNumColumns;
      private int                mRowCount;
      private int                mMasterWidth;
      private int                mButtonWidth;
      private int                mButtonHeight;
      private float              mFontSize;

      public TeachingsGridAdapter(Context context)
      {
         mContext = context;
         // Must run before the row count below, which divides by mNumColumns.
         this.updateSizes();

         Resources   resources   = TeachingsGridFragment.this.getResources();

         mSectionTitles    = resources.getStringArray(R.array.tpjs_section_titles);
         mSectionStartPages= resources.getIntArray(R.array.tpjs_section_starts);
         mSectionEndPages  = resources.getIntArray(R.array.tpjs_section_ends);

         mRowCount = 0;
         // Each section adds a ceiling of pages/columns plus one header. Example: pages 10 to 24
         // in 6 columns gives (24 - 10 + 6) / 6 = 3 rows plus 1 header, so 4.
         for (int ii = 0; ii < mSectionStartPages.length; ++ii)
            mRowCount = mRowCount + (mSectionEndPages[ii] - mSectionStartPages[ii] + mNumColumns) / mNumColumns + 1;
         // Sized exactly, so the fill loop below must produce the same count; in the example, jj =
         // 0, 6, 12 gives 3 rows, which matches.
         mRowIndexes = new int[mRowCount];
         int            index          = 0;
         for (int ii = 0; ii < mSectionStartPages.length; ++ii)
         {
            // Offset by one so the first section is stored as -1; a 0 would read as a page row.
            mRowIndexes[index++] = -ii - 1;
            int numChapters = mSectionEndPages[ii] - mSectionStartPages[ii] + 1;
            // For the TPJS, ints in the row indexes represent the starting id at this row.
            // The -1, -2... n values represent the nth heading value.
            for (int jj = 0; jj < numChapters; jj += mNumColumns)
               mRowIndexes[index++] = mSectionStartPages[ii] + jj;
         }

         mClickListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // The id is the page number set in getView.
               getMainActivity().navigateToTeachingsPage(v.getId());
            }
         };
      }

      @Override
      public boolean areAllItemsEnabled()
      {
         // Every section has a header row, and headers are disabled.
         return false;
      }

      @Override
      public int getCount()
      {
         return mRowCount;
      }

      @Override
      public Object getItem(int position)
      {
         // Returns a String title for headers and an Integer page for rows; for example, entry -3
         // gives title index 2.
         return (mRowIndexes[position] < 0 ?
                    mSectionTitles[-mRowIndexes[position] - 1] :
                    mRowIndexes[position]);
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      @Override
      public int getItemViewType(int position)
      {
         return (mRowIndexes[position] < 0 ? ITEM_TYPE_SECTION_HEADER : ITEM_TYPE_BUTTON_BAR);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View        v;
         if (this.getItemViewType(position) == ITEM_TYPE_BUTTON_BAR)
         {
            LinearLayout   buttonLayout;
            // The unboxing cast holds only because the view type has already confirmed a
            // non-negative entry.
            int            currentPage = (Integer) this.getItem(position);

            if (convertView == null)
            {
               buttonLayout = Utilities.createButtonBar(mContext, mNumColumns, mButtonWidth, mButtonHeight, mFontSize,
                                                        mClickListener);
               v = buttonLayout;
            }
            else
            {
               buttonLayout = (LinearLayout) convertView;
               v = convertView;
            }
            // Find the section containing this row so buttons stop at its last page
            int sectionIdx = 0;
            // Searches from the last section backward; if no section contains the page, sectionIdx
            // stays 0.
            for (int ii= mSectionStartPages.length - 1; ii >= 0; --ii)
            {
               if (currentPage >= mSectionStartPages[ii] && currentPage <= mSectionEndPages[ii])
               {
                  sectionIdx = ii;
                  break;
               }
            }
            for (int ii = 0; ii < mNumColumns; ii++)
            {
               Button   button      = (Button)((MaterialRippleLayout)buttonLayout.getChildAt(ii)).getChildAt(0);
               int      adjustedPage= currentPage + ii;

               // Example: a row starting at page 22, in a section ending at 24, shows 22, 23 and
               // 24 and hides the other columns.
               if (adjustedPage <= mSectionEndPages[sectionIdx])
               {
                  button.setText(String.valueOf(adjustedPage));
                  button.setId(adjustedPage);
                  button.setVisibility(View.VISIBLE);
               }
               else
                  button.setVisibility(View.GONE);
            }
         }
         else
         {
            String      title = (String) this.getItem(position);

            // Header views are built fresh on every call and are never recycled.
            v = Utilities.createHeaderView(title, null, mMasterWidth, mContext);
         }
         return v;
      }

      @Override
      public int getViewTypeCount()
      {
         return 2;
      }

      @Override
      public boolean hasStableIds() { return true; }

      @Override
      public boolean isEmpty()
      {
         // Empty only when there are no sections, since each section adds at least a header row.
         return mRowCount <= 0;
      }

      @Override
      public boolean isEnabled(int position)
      {
         return this.getItemViewType(position) == ITEM_TYPE_BUTTON_BAR;
      }

      /**
       * Unlike the chapter grid, the row count is not recomputed here; the constructor builds it
       * from mNumColumns.
       */
      public void updateSizes()
      {
         MetricsManager metricsManager = getMainActivity().getMetricsManager();

         mMasterWidth  = metricsManager.masterViewWidth();
         mButtonWidth  = metricsManager.gridButtonWidth();
         mButtonHeight = metricsManager.gridButtonNoCiteHeight();
         // Integer division; for example, width 1000 and button width 160 give 6 columns.
         mNumColumns   = mMasterWidth / mButtonWidth;
         mFontSize     = metricsManager.gridButtonFontSize();
      }
   }
}
