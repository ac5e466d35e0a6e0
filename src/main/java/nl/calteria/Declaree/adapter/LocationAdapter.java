/*
 * Shows Location objects as single-line rows, each row's text taken from
 * Location.getAddressToDisplay. The adapter keeps its own copy of the items. update swaps that
 * copy's contents and notifies the list, and getView reuses row views through a ViewHolder kept in
 * the view's tag.
 */
package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.Location;

/**
 * Stored locations or search results, one row each showing the address to display.
 */
public class LocationAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<Location> mItemList;


    public LocationAdapter(Context context, List<Location> itemList) {
        mInflater = LayoutInflater.from(context);
        // Copied, so later changes to the caller's list don't reach the rows until update is
        // called.
        mItemList = new ArrayList<>(itemList);
    }


    /**
     * Replaces the rows with the given locations.
     */
    public void update(List<Location> itemList) {
        mItemList.clear();
        mItemList.addAll(itemList);
        // Without this notification the attached list keeps drawing the old rows.
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mItemList.size();
    }


    @Override
    public Location getItem(int position) {
        return mItemList.get(position);
    }


    @Override
    public long getItemId(int thePosition) {
        // The position doubles as the id, so an id can point to a different location after update.
        return thePosition;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        ViewHolder holder;
        // A recycled row already carries its holder in the tag, so findViewById runs only for
        // newly inflated rows.
        if (resultView == null) {
            resultView = mInflater.inflate(R.layout.item_list_simple, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) resultView.findViewById(R.id.txtTitle);
            resultView.setTag(holder);
        } else {
            holder = (ViewHolder) resultView.getTag();
        }

        Location item = getItem(position);
        holder.txtTitle.setText(item.getAddressToDisplay());

        return resultView;
    }


    private static final class ViewHolder {
        TextView txtTitle;
    }
}
