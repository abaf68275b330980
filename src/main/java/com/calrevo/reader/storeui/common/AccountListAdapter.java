/*
 * Supplies the settings tab rows, giving each position its own layout from layoutResourceIds while
 * every row shows its AccountListRow image and text. getItemViewType returns the position and
 * getViewTypeCount the number of layouts, so positions must stay below that count. A row view is
 * therefore recycled only into its own position.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevo.reader.R;

public class AccountListAdapter extends ArrayAdapter<AccountListRow>
{
	int[] layoutResourceIds;
	Context context;
	AccountListRow[] rows = null;
	
	public AccountListAdapter(Context context, int[] layoutResourceIds, AccountListRow[] rows)
	{
		// The first layout only satisfies ArrayAdapter's constructor, because getView picks each
		// layout itself.
		super(context, layoutResourceIds[0], rows);
		this.layoutResourceIds = layoutResourceIds;
		this.context = context;
		this.rows = rows;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return layoutResourceIds.length;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return position;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View row_view = convertView;
    	RowHolder row_holder;
    	
    	// The layout is picked by position on inflation; each position has its own view type, so a
    	// recycled view already has this position's layout.
    	if (row_view == null)
    	{
    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row_view = inflater.inflate(layoutResourceIds[position], parent, false);
	        
	        row_holder = new RowHolder();
	        row_holder.image_view = (ImageView)row_view.findViewById(R.id.row_image);
	        row_holder.text_view = (TextView)row_view.findViewById(R.id.row_text);
	        
	        row_view.setTag(row_holder);
    	}
    	else
    	{
    		row_holder = (RowHolder)row_view.getTag();
    	}
    	
    	AccountListRow this_row = this.rows[position];
    	row_holder.image_view.setImageResource(this_row.image);
    	row_holder.text_view.setText(this_row.text);
    	
    	return row_view;
    }
    
    /**
     * Caches the image and text views found at inflation and is stored as the row's tag, so reused
     * rows skip findViewById.
     */
    static class RowHolder
    {
        ImageView image_view;
        TextView text_view;
    }
}
