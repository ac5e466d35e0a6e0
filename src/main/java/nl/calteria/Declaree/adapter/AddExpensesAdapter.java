/*
 * Shows a list of expenses with a checkbox on each row and reports which expenses are ticked. The
 * expense list passed to the constructor is held and changed in place, while a boolean array keeps
 * the ticked state by position. getView reuses recycled rows through a ViewHolder, and fillRow
 * binds each bill and rewires its checkbox. addExpenses and clear resize the array so that it
 * always matches the list length, which getChosenBills relies on.
 */
package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.util.BillAdapterUtils;
import nl.calteria.Declaree.model.data.bill.Bill;

/**
 * Lists expenses, each with a checkbox. isBillChosen holds the checked state by position, in step
 * with mExpenses.
 */
public class AddExpensesAdapter extends BaseAdapter {
    /**
     * Unlike the shared bill adapters, this uses a per-instance formatter whose date pattern is
     * separated by spaces, for example 05 03 2021.
     */
    private final DecimalFormat mAmountFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MM yyyy", Locale.getDefault());

    private LayoutInflater mInflater;
    private List<Bill> mExpenses;
    private boolean[] isBillChosen;

    public AddExpensesAdapter(Context context, List<Bill> expenses) {
        mInflater = LayoutInflater.from(context);
        // The caller's list is kept by reference, so addExpenses and clear also change that list.
        mExpenses = expenses;
        // The array length must match the list size, because getChosenBills indexes mExpenses by
        // array position.
        isBillChosen = new boolean[expenses.size()];
    }

    @Override
    public int getCount() {
        return mExpenses.size();
    }

    @Override
    public Bill getItem(int position) {
        return mExpenses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the bill's own id rather than the position, unlike the adapters derived from
        // AbstractBillAdapter.
        return mExpenses.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // Inflated without a parent; the ViewHolder stored as the tag lets a recycled row skip
            // the findViewById lookups.
            row = mInflater.inflate(R.layout.item_add_expenses, null);

            holder = new ViewHolder();
            holder.txtAmount = (TextView) row.findViewById(R.id.txtAmount);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtDate = (TextView) row.findViewById(R.id.txtDate);
            holder.imgExpensesType = (ImageView) row.findViewById(R.id.imgExpensesType);
            holder.chkExpenseChosen = (CheckBox) row.findViewById(R.id.checkBox);
            holder.imgNotSynced = (ImageView) row.findViewById(R.id.imgNotSynced);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        fillRow(position, holder, mExpenses.get(position));

        return row;
    }


    public List<Bill> getChosenBills() {
        List<Bill> result = new ArrayList<Bill>();
        // Walks the array in list order; for example, with states [false, true, true] it returns
        // the bills at positions 1 and 2.
        for (int i = 0; i < isBillChosen.length; i++) {
            if (isBillChosen[i]) {
                result.add(mExpenses.get(i));
            }
        }

        return result;
    }


    public void addExpenses(List<Bill> newExpenses) {
        // A null or empty list is ignored, and in that case the view is not refreshed.
        if (newExpenses != null && !newExpenses.isEmpty()) {
            mExpenses.addAll(newExpenses);
            // copyOf keeps the existing ticks and pads the new slots with false; for example,
            // growing from 3 to 5 bills leaves positions 3 and 4 unticked.
            isBillChosen = Arrays.copyOf(isBillChosen, mExpenses.size());

            notifyDataSetChanged();
        }
    }


    public void clear() {
        mExpenses.clear();
        // Sets the array back to length zero so that it stays in step with the emptied list.
        isBillChosen = new boolean[0];
    }


    private void fillRow(final int position, ViewHolder holder, final Bill bill) {
        holder.txtTitle.setText(bill.getDescription());
        holder.txtDate.setText(mDateFormat.format(bill.getExpenseDate()));

        String currency = bill.getCurrency();
        // A missing or empty currency leaves only the number: "EUR" with 12.5 gives "EUR 12.50",
        // and null gives "12.50".
        String currencyLabel = currency != null && !currency.isEmpty() ? currency + " " : "";
        String totalAmount = currencyLabel + mAmountFormat.format(bill.getAmount());
        holder.txtAmount.setText(totalAmount);

        // sync status 1 means the bill is synced
        if (bill.getSyncStatus() != 1) {
            holder.imgNotSynced.setVisibility(View.VISIBLE);
        } else {
            holder.imgNotSynced.setVisibility(View.GONE);
        }

        BillAdapterUtils.setBillIcon(bill, holder.imgExpensesType);

        // The old listener is detached first because a recycled row still holds the listener for
        // its previous position, and setChecked would otherwise write this row's state into that
        // position's slot.
        holder.chkExpenseChosen.setOnCheckedChangeListener(null);
        holder.chkExpenseChosen.setChecked(isBillChosen[position]);
        // The listener captures this row's position, so each later tick updates the matching slot
        // in isBillChosen.
        holder.chkExpenseChosen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isBillChosen[position] = isChecked;
            }
        });
    }

    /**
     * Caches the row's child views in the row tag so that getView does not have to look them up
     * again.
     */
    private class ViewHolder {
        CheckBox chkExpenseChosen;
        TextView txtTitle;
        TextView txtDate;
        TextView txtAmount;
        ImageView imgExpensesType;
        ImageView imgNotSynced;
    }
}
