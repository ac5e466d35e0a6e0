/*
 * Feeds a currency picker list in which currency rows are mixed with index header rows, using two
 * view types. mItemList holds everything that has been added, and mFilteredList holds what is
 * shown; both add methods append to both lists. filter rebuilds the shown list from the full list.
 * getView picks the layout by item type and casts the item to the matching subclass.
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
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.CurrencyBase;
import nl.calteria.Declaree.model.data.CurrencyIndex;

import org.jetbrains.annotations.NotNull;

public class CurrencyAdapter extends BaseAdapter {

    /**
     * Android requires every value returned by getItemViewType to lie between 0 and this count
     * minus one, so the type values of CurrencyBase must fit that range.
     */
    private static final int VIEW_TYPE_COUNT = 2;
    private final LayoutInflater mInflater;
    private final List<CurrencyBase> mItemList;
    private final List<CurrencyBase> mFilteredList;


    public CurrencyAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mItemList = new ArrayList<>();
        mFilteredList = new ArrayList<>();
    }


    /**
     * Neither add method calls notifyDataSetChanged, so items added after the list is shown appear
     * only after a later refresh.
     */
    public void add(@NotNull List<CurrencyBase> itemList) {
        mItemList.addAll(itemList);
        mFilteredList.addAll(itemList);
    }


    public void add(@NotNull CurrencyBase item) {
        mItemList.add(item);
        mFilteredList.add(item);
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list view that some rows are not clickable, so it checks
        // isEnabled for each row.
        return false;
    }


    // type 1 is a currency item, any other type is an index header
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == CurrencyBase.TYPE_CURRENCY;
    }


    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }


    @Override
    public int getItemViewType(int position) {
        // The item's own type is used as the view type, so the list view hands getView only a
        // convertView of the same layout.
        return getItem(position).getType();
    }


    @Override
    public int getCount() {
        return mFilteredList.size();
    }


    @Override
    public CurrencyBase getItem(int position) {
        return mFilteredList.get(position);
    }


    @Override
    public long getItemId(int thePosition) {
        // The position is returned as the id, so ids change whenever filter changes the shown
        // list.
        return thePosition;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView;
        if (getItemViewType(position) == CurrencyBase.TYPE_CURRENCY) {
            resultView = createCurrencyView(position, convertView);
        } else {
            resultView = createCurrencyIndexView(position, convertView);
        }

        return resultView;
    }


    private View createCurrencyIndexView(int position, View convertView) {
        View resultView = convertView;
        ViewHolder holder;
        if (resultView == null) {
            resultView = mInflater.inflate(R.layout.item_currency_index, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) resultView.findViewById(R.id.txtTitle);
            resultView.setTag(holder);
        } else {
            holder = (ViewHolder) resultView.getTag();
        }
        // The cast relies on the view type: only items whose type is not the currency type reach
        // this method.
        CurrencyIndex item = (CurrencyIndex) getItem(position);

        holder.txtTitle.setText(item.getIndex());

        return resultView;
    }


    private View createCurrencyView(int position, View convertView) {
        View resultView = convertView;
        ViewHolder holder;
        if (resultView == null) {
            resultView = mInflater.inflate(R.layout.item_currency, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) resultView.findViewById(R.id.txtTitle);
            holder.txtDescription = (TextView) resultView.findViewById(R.id.txtDescription);
            resultView.setTag(holder);
        } else {
            holder = (ViewHolder) resultView.getTag();
        }
        Currency item = (Currency) getItem(position);

        holder.txtTitle.setText(item.getCountry());
        // Combines the name and code, for example "Euro (EUR)".
        holder.txtDescription.setText(item.getCurrency() + " (" + item.getShortCode() + ")");

        return resultView;
    }


    public void filter(CharSequence constraint) {
        // A null constraint or an empty full list leaves the shown list unchanged.
        if (constraint != null && !mItemList.isEmpty()) {
            ArrayList<Currency> resultList = new ArrayList<>();
            for (CurrencyBase item : mItemList) {
                // Only currency rows are kept, so after any filter, including an empty string that
                // matches every currency, the index headers are gone.
                if (item.getType() == CurrencyBase.TYPE_CURRENCY) {
                    Currency currency = (Currency) item;
                    // String.contains is case-sensitive: "eur" does not match "EUR" or "Euro".
                    boolean countryMatch = currency.getCountry().contains(constraint);
                    boolean currencyMatch = currency.getCurrency().contains(constraint);
                    boolean shortCodeMatch = currency.getShortCode().contains(constraint);

                    if (countryMatch || currencyMatch || shortCodeMatch) {
                        resultList.add(currency);
                    }
                }
            }

            // The shown list is replaced with the matches in place, and the full list is left
            // untouched for the next filter.
            mFilteredList.clear();
            mFilteredList.addAll(resultList);
            notifyDataSetChanged();
        }
    }


    /**
     * Holds the title for both layouts; txtDescription is looked up only for currency rows.
     */
    private static final class ViewHolder {
        TextView txtTitle;
        TextView txtDescription;
    }
}
