/*
 * Keeps an in-memory list of bills that several list adapters share, and formats amounts and dates
 * for their rows. Subclasses implement only getView and read mBills, AMOUNT_FORMAT and mDateFormat
 * directly. Bills come in through add, which merges them without repeating an id, sorts the whole
 * list by expense date and then refreshes the attached list view. clear empties the list and
 * refreshes the view in the same way.
 */
package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.model.data.bill.Bill;

public abstract class AbstractBillAdapter extends BaseAdapter {
	/**
	 * Uses the default locale's decimal separator and always shows two decimals, so 12.5 appears
	 * as 12.50 or 12,50 depending on the device locale.
	 */
	public static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));
	/**
	 * Static, so every subclass instance uses this single formatter with the day-month-year
	 * pattern.
	 */
	protected static final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

	protected final LayoutInflater mInflater;
	protected final List<Bill> mBills;


	public AbstractBillAdapter(final Context context) {
		mInflater = LayoutInflater.from(context);
		mBills = new ArrayList<>();
	}


	@Override
	public int getCount() {
		return mBills.size();
	}


	@Override
	public Bill getItem(final int index) {
		return mBills.get(index);
	}


	@Override
	public long getItemId(final int thePosition) {
		// The position is returned as the id, so an id follows the row and not the bill once add
		// re-sorts the list.
		return thePosition;
	}


	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);


	public void add(final List<? extends Bill> itemList) {
		if (itemList != null) {
            // The id check is skipped when the list is empty, so a first batch is copied as it is,
            // including any repeated ids inside it.
            if (mBills.size() == 0) {
                mBills.addAll(itemList);
            } else {
                addMissing(itemList);
            }

            // The sort runs after every add, so the positions of older bills can shift when newer
            // ones arrive.
            Bill.sortBillsByExpenseDate(mBills);
			notifyDataSetChanged();
		}
	}

    /**
     * Bills in the list must be unique by their identifiers.
     * A bill from {@code itemList} is added into {@link AbstractBillAdapter#mBills} if the list doesn't have it yet.
     * @param itemList - new bills, which have to be added into {@link AbstractBillAdapter#mBills}
     */
    private void addMissing(List<? extends Bill> itemList) {
        // Each new bill is compared by id against the list as it grows, so repeats within the same
        // batch are caught too: with ids {1,2} in the list, a batch {2,3,3} adds 3 only once.
        for (Bill newBill : itemList) {
            boolean isAdded = false;
            for (int i = 0; i < mBills.size(); i++) {
                Bill billInList = mBills.get(i);
                if (newBill.getId() == billInList.getId()) {
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                mBills.add(newBill);
            }
        }
    }


	public void clear() {
		if (mBills != null) {
			mBills.clear();
			notifyDataSetChanged();
		}
	}
}
