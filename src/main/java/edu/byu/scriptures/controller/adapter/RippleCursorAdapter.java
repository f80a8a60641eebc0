/*
 * A SimpleCursorAdapter that attaches a click handler to each row's list_item_container and
 * forwards clicks to a ClickListener, passing the row view and its position. It then dismisses an
 * optional Dialog. The listener comes from the package-private constructor or setClickListener,
 * and the dialog from setDialog. Any exception thrown by the callback is reported to
 * AnalyticsManager and not rethrown.
 */
package edu.byu.scriptures.controller.adapter;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import edu.byu.scriptures.R;
import edu.byu.scriptures.util.AnalyticsManager;

public class RippleCursorAdapter extends SimpleCursorAdapter
{
	private ClickListener mListener;
	private Dialog mDialog;

	/**
	 * Callback for row clicks; the position argument lets the implementer look up the clicked row.
	 */
	public interface ClickListener {
		// parameterize so we know what to do based on id
		void performClick(final View view, final int position);
	}

	public RippleCursorAdapter(final Context context,
	                           final int layout,
	                           final Cursor cursor,
	                           final String[] from,
	                           final int[] to,
	                           final int flags)
	{
		super(context, layout, cursor, from, to, flags);
	}

	RippleCursorAdapter(final Context context,
	                    final int layout,
	                    final Cursor cursor,
	                    final String[] from,
	                    final int[] to,
	                    final int flags,
	                    final ClickListener listener)
	{
		super(context, layout, cursor, from, to, flags);
		mListener = listener;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view = super.getView(position, convertView, parent);
		// A new handler is set on every getView call, so a recycled row always reports its current
		// position rather than the one it was first built for.
		view.findViewById(R.id.list_item_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				if (mListener != null) {
					try {
						// Passes the whole row view returned by super.getView, not the container v
						// that received the click.
						mListener.performClick(view, position);
					}
					catch (Exception e) {
						AnalyticsManager.report("sci_error", "illegal state ocl");
					}

					// Reached even if performClick threw, but only when a listener is set, so with
					// no listener a click leaves the dialog open.
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
			}
		});
		return view;
	}

	public void setDialog(final Dialog dialog)
	{
		mDialog = dialog;
	}

	public void setClickListener(final ClickListener listener)
	{
		mListener = listener;
	}
}
