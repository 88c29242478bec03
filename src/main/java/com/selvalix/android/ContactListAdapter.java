/*
 * Supplies list rows for contacts held in three parallel static arrays set by setData: title,
 * subtitle, and a type of phone, web or email. Each getView call builds a new row with an icon
 * beside a stacked title and subtitle, and convertView is never reused. The three icon bitmaps are
 * loaded once per adapter, on first use. setData must run before the list asks for a count or a
 * view, since the arrays start as null.
 */
package com.selvalix.android;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvalix.mobile.MidletApp;

import java.io.InputStream;

public final class ContactListAdapter implements ListAdapter
{
	/**
	 * Index i in titles, subtitles and types describes the same row, so the three arrays must be
	 * at least as long as titles, which alone sets the count.
	 */
	private static String[] titles = null;
	private static String[] subtitles = null;
	private static String[] types = null;
	
	Bitmap callIcon = null;
	Bitmap globeIcon = null;
	Bitmap emailIcon = null;
	
	@Override
	public final int getCount()
	{
		return titles.length;
	}

	@Override
	public final Object getItem(int index)
	{
		return "Test";
	}

	@Override
	public final long getItemId(int index)
	{
		return index;
	}

	@Override
	public final int getItemViewType(int index)
	{
		return 0;
	}

	/**
	 * Builds the path from the name, so "call" reads /and/32_calln.png. It returns null if the
	 * stream is missing or if decoding or closing fails.
	 */
	private static Bitmap loadIcon(String icon)
	{
		try {
			InputStream is = MidletApp.openAssetStream("/and/32_" + icon + "n.png");
			if (is != null) try { return BitmapFactory.decodeStream(is); } finally { is.close(); }
		} catch (Exception ignore) {}
		return null;
	}
	
	@Override
	public final View getView(int index, View convertView, ViewGroup viewGroup)
	{
		if (callIcon == null) callIcon = loadIcon("call");
		if (globeIcon == null) globeIcon = loadIcon("globe");
		if (emailIcon == null) emailIcon = loadIcon("email");

		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
		
		TextView t1 = new TextView(CoreAndroid.context);
		t1.setText(titles[index]);
		// Ids come from the clock cast to int, and the other two views add 1 and 2, so the three
		// ids within one row differ.
		t1.setId((int) System.currentTimeMillis());
		t1.setTextColor(0xff000000);
		
		TextView t2 = new TextView(CoreAndroid.context);
		t2.setText(subtitles[index]);
		t2.setId((int) System.currentTimeMillis() + 1);
		// The subtitle is two thirds of the title size, in pixels like getTextSize: 24 gives 16.
		t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) t1.getTextSize() * 2 / 3);
		t2.setTextColor(0xff888888);

		LinearLayout ll = new LinearLayout(CoreAndroid.context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 0, 0, 0);
		ll.addView(t1, lp);
		ll.addView(t2, lp);

		// The image cell takes the call icon's size whatever the row type, so all three icons are
		// expected to share one size.
		TableLayout.LayoutParams tllp = new TableLayout.LayoutParams(callIcon.getWidth(), callIcon.getHeight());
		ImageView iv = new ImageView(CoreAndroid.context);
		iv.setId((int) System.currentTimeMillis() + 2);
		iv.setLayoutParams(tllp);
		// A type other than phone, web or email leaves the image empty.
		if (types[index].equals("phone")) iv.setImageBitmap(callIcon);
		if (types[index].equals("web")) iv.setImageBitmap(globeIcon);
		if (types[index].equals("email")) iv.setImageBitmap(emailIcon);
		
		TableRow row = new TableRow(CoreAndroid.context);
		row.addView(iv, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
		row.addView(ll, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));

		TableLayout tl = new TableLayout(CoreAndroid.context);
		tl.setPadding(10, 10, 10, 10);
		tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

		return tl;
	}

	@Override
	public final int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public final boolean hasStableIds()
	{
		return true;
	}

	@Override
	public final boolean isEmpty()
	{
		// True when setData was given an empty titles array.
		return getCount() == 0;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver arg0) {}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver arg0) {}

	@Override
	public final boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public final boolean isEnabled(int pos)
	{
		return true;
	}

	/**
	 * Stores the given arrays themselves rather than copies, so later writes to them show up in
	 * rows built afterwards.
	 */
	public static void setData(String[] t, String[] st, String[] ty) {
		titles = t;
		subtitles = st;
		types = ty;
	}
}
