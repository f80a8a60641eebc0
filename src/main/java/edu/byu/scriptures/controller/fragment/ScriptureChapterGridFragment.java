/*
 * Shows one book's chapters as rows of numbered buttons in a list, where each row is a button bar
 * sized to the master pane width. The fragment looks up the book id, taken from arguments or saved
 * state, in the book cache to get the title, the chapter count and whether a second JST section is
 * needed. It passes these to the inner adapter through shared fields. The adapter derives column
 * and row counts from screen metrics and maps each list position to a section header or a row of
 * chapter numbers. It encodes JST chapters in button ids so one click listener can tell the two
 * sections apart.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringFormatter;
import edu.byu.scriptures.util.Utilities;

/**
 * Displays chapters of a book to be selected, split into a second section
 * for the JST when the book belongs to the Old or New Testament.
 */
public class ScriptureChapterGridFragment extends RestartableListFragment
{
   /**
    * Key for the book id in both the arguments bundle and the saved-state bundle.
    */
   public static final String PARAM_BOOK = "cglf_b";
   /**
    * Key written only to saved state, next to the book id.
    */
   private static final String PARAM_NUM_CHAPTERS = "cglf_c";

   /**
    * Boxed so that null means no book has been set, which onSaveInstanceState checks before
    * writing either key.
    */
   private Integer mBookId;
   private int mNumChapters;
   /**
    * True only when the matched book's parent id is 1 or 2; it doubles the rows and adds a header
    * before each section.
    */
   private boolean mHasJst;

   private ChapterGridAdapter mChapterGridAdapter;

   @Override
   public boolean hasParent() { return true; }

   @Override
   public void navigateToParent() { getMainActivity().navigateToBookGrid(false, true); }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      MainActivity                           activity     = getMainActivity();
      SciApplication                         app          = (SciApplication) activity.getApplication();
      int                                    lightColor   = ContextCompat.getColor(activity, R.color.light_background);
      String                                 title        = "";

      activity.findViewById(android.R.id.list).setBackgroundColor(lightColor);
      if (mStandardEmptyView != null)
         mStandardEmptyView.setBackgroundColor(lightColor);
      this.setEmptyText(this.getString(R.string.loading));

      // Restored values replace the ones from the arguments; a restored chapter count is later
      // overwritten if the book is found in the cache.
      if (savedInstanceState != null)
      {
         if (savedInstanceState.containsKey(PARAM_BOOK))
            mBookId = savedInstanceState.getInt(PARAM_BOOK);
         if (savedInstanceState.containsKey(PARAM_NUM_CHAPTERS))
            mNumChapters = savedInstanceState.getInt(PARAM_NUM_CHAPTERS);
      }

      // Runs before the cache lookup, so the chapter count reported is the restored value or 0.
      AnalyticsManager.report("sci_scrip_chap", mBookId + "|" + mNumChapters);

      ScriptureBookCache.getSingleton(app, this.getActivity());
      // Linear search by id. If nothing matches, the title stays empty, the chapter count keeps
      // any restored value, and mHasJst stays false.
      for (Book curBook : ScriptureBookCache.getSingleton(app, this.getActivity()).books)
      {
         if (curBook.id != mBookId)
            continue;
         else
         {
            // The parent is stored as a string; Integer.parseInt throws NumberFormatException if
            // it is not numeric.
            int                  parentId     = Integer.parseInt(curBook.parent);

            title        = curBook.tocName;
            mNumChapters = curBook.numChapters;
            mHasJst      = (parentId == 1) || (parentId == 2);
            break;
         }
      }
      this.setTitle(title);

      this.getListView().setDividerHeight(0);
      this.getListView().setDivider(null);

      // Must come after mNumChapters is set, because the constructor's updateSizes derives
      // mRowCount from it.
      mChapterGridAdapter = new ChapterGridAdapter(activity);
      this.setListAdapter(mChapterGridAdapter);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      // A new orientation can change the pane width, so columns and rows are recomputed;
      // re-attaching the adapter makes the list query counts and views again.
      mChapterGridAdapter.updateSizes();
      this.setListAdapter(mChapterGridAdapter);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Skipped when no book is set; restore reads each key only if it is present.
      if (mBookId != null)
      {
         outState.putInt(PARAM_BOOK, mBookId);
         outState.putInt(PARAM_NUM_CHAPTERS, mNumChapters);
      }

      super.onSaveInstanceState(outState);
   }

   @Override
   public void setArguments(Bundle args)
   {
      super.setArguments(args);
      // Bundle.getInt returns 0 for a missing key, so mBookId becomes 0 rather than null; a null
      // args throws NullPointerException.
      mBookId = args.getInt(PARAM_BOOK);
   }

   /**
    * Without JST, position p holds chapters p*columns+1 onward. With JST there are two blocks of
    * one header plus mRowCount rows.
    */
   public class ChapterGridAdapter extends BaseAdapter
   {
      /** Added to the chapter number to give buttons representing JST chapters a unique ID. */
      private static final int    JST_MARKER                    = 1000;
      private static final int    ITEM_TYPE_BUTTON_BAR          = 0;
      private static final int    ITEM_TYPE_SECTION_HEADER      = 1;

      private final Context         mContext;
      private int                   mNumColumns;
      private int                   mRowCount;
      private int                   mMasterWidth;
      private int                   mButtonWidth;
      private int                   mButtonHeight;
      /**
       * All size fields here are recomputed together by updateSizes.
       */
      private float                 mFontSize;

      private final View.OnClickListener mClickListener;

      public ChapterGridAdapter(Context context)
      {
         mContext         = context;
         this.updateSizes();

         mClickListener   = new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // getView stores the chapter number, plus the JST offset when needed, as the
               // button's id.
               int            chapterNum  = v.getId();
               // For example, id 1005 decodes to JST chapter 5; this assumes no book has 1000 or
               // more chapters.
               boolean        isJst       = chapterNum >= JST_MARKER;

               if (isJst)
                  chapterNum -= JST_MARKER;
               ((MainActivity) mContext).navigateToScriptureContent(mBookId, chapterNum, null, isJst);
            }
         };
      }

      /**
       * Header rows are disabled, so with JST not every item is enabled.
       */
      @Override
      public boolean areAllItemsEnabled()
      {
         return !mHasJst;
      }

      @Override
      public int getCount()
      {
         // For example, 50 chapters in 6 columns gives 9 rows; with JST the count is 20, one
         // header plus 9 rows for each section.
         if (mHasJst)
            return (mRowCount + 1) * 2;
         else
            return mRowCount;
      }

      @Override
      public Object getItem(int position)
      {
         if (this.getItemViewType(position) == ITEM_TYPE_BUTTON_BAR)
         {
            // For the JST, headers appear in rows 0 and N+1 and chapter buttons in rows 1-N and N+2-2N+1,
            // where N is the number of chapter rows per section.
            int firstChap = mHasJst ? (position % (mRowCount + 1) - 1) * mNumColumns : position * mNumColumns;
            // Example with 9 rows and 6 columns: position 12 gives 12 % 10 = 2, so firstChap is 6
            // and the row holds 7 to 12. Position 19 gives firstChap 48, so the row is 49, 50,
            // then zeros.
            int[] currentRow = new int[mNumColumns];
            for (int ii = 0; ii < mNumColumns; ++ii)
               if (firstChap + ii + 1 <= mNumChapters)
                  currentRow[ii] = ii + firstChap + 1;
               else
                  currentRow[ii] = 0;
            return currentRow;
         }
         else
         {
            // position <= 0 is true only for the first header at position 0; the second header, at
            // mRowCount + 1, gets false.
            return StringFormatter.chapterSectionTitle(getTitle(), position <= 0);
         }
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      /**
       * Without JST every position is a button bar. With 9 rows, positions 0 and 10 give remainder
       * 0 and become headers.
       */
      @Override
      public int getItemViewType(int position)
      {
         // For the JST, header view type is at rows 0 and N + 1
         return ((!mHasJst || (position % (mRowCount + 1) > 0)) ? ITEM_TYPE_BUTTON_BAR : ITEM_TYPE_SECTION_HEADER);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View        v;

         if (this.getItemViewType(position) == ITEM_TYPE_BUTTON_BAR)
         {
            LinearLayout   buttonLayout;
            int[]          currentRow = (int[]) this.getItem(position);

            // Recycled bars are reused as they are and relabelled below; getViewTypeCount keeps
            // header views from being passed in here.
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
            for (int ii = 0; ii < mNumColumns; ii++)
            {
               // Each button is the first child of a ripple layout at column ii in the bar.
               Button   button   = (Button)((MaterialRippleLayout) buttonLayout.getChildAt(ii)).getChildAt(0);

               // Slots past the last chapter are zero and set to GONE, so a recycled bar never
               // shows stale numbers.
               if (currentRow[ii] > 0)
               {
                  int      chapterNum = currentRow[ii];

                  button.setText(String.valueOf(chapterNum));
                  // Rows after mRowCount belong to the JST block. For example, with 9 rows,
                  // position 11 chapter 1 gets id 1001.
                  button.setId(chapterNum + (mHasJst && position > mRowCount ? JST_MARKER : 0));
                  button.setVisibility(View.VISIBLE);
               }
               else
                  button.setVisibility(View.GONE);
            }
         }
         else
         {
            String      title = (String) this.getItem(position);

            // Header views are not recycled; a new one is built on each call.
            v = Utilities.createHeaderView(title, null, mMasterWidth, mContext);
         }
         return v;
      }

      @Override
      public int getViewTypeCount()
      {
         // One type without JST, which matches getItemViewType always returning the button bar
         // type.
         return mHasJst ? 2 : 1;
      }

      @Override
      public boolean hasStableIds() { return true; }

      @Override
      public boolean isEmpty()
      {
         // Zero rows makes the list show its empty view with the loading text.
         return mRowCount <= 0;
      }

      @Override
      public boolean isEnabled(int position)
      {
         return this.getItemViewType(position) == ITEM_TYPE_BUTTON_BAR;
      }

      /**
       * Uses the current mNumChapters, so it must run after that is known. Example: width 1000 and
       * button width 160 give 6 columns; 50 chapters gives (50 + 5) / 6 = 9 rows, a ceiling
       * division.
       */
      public void updateSizes()
      {
         MetricsManager metricsManager = getMainActivity().getMetricsManager();

         mMasterWidth  = metricsManager.masterViewWidth();
         mButtonWidth  = metricsManager.gridButtonWidth();
         mButtonHeight = metricsManager.gridButtonNoCiteHeight();
         mNumColumns   = mMasterWidth / mButtonWidth;
         mFontSize     = metricsManager.gridButtonFontSize();
         mRowCount     = (mNumChapters + mNumColumns - 1) / mNumColumns;
      }
   }
}
