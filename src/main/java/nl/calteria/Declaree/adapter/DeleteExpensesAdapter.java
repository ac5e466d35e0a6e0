/*
 * Lists bills with a view mode and a delete mode; in delete mode each row shows a delete icon.
 * Bill storage, sorting and formatting come from AbstractBillAdapter. Tapping the icon removes
 * that bill from the shared list, refreshes the view and then calls the hosting activity if it
 * implements OnBillDeleteListener. initViewMode and initDeleteMode switch the mode, and every row
 * is re-bound so that the icon's visibility follows the mode.
 */
package nl.calteria.Declaree.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.util.BillAdapterUtils;
import nl.calteria.Declaree.model.data.bill.Bill;

public class DeleteExpensesAdapter extends AbstractBillAdapter {

    /**
     * The two values are only compared with each other, so any two distinct numbers would work.
     */
    private final int MODE_VIEW = 1111;
    private final int MODE_DELETE = 5555;

    private final Activity mActivity;
    /**
     * Starts in view mode, so the delete icons stay hidden until initDeleteMode is called.
     */
    private int mMode = MODE_VIEW;


    public DeleteExpensesAdapter(Activity activity) {
        super(activity);

        mActivity = activity;
    }


    /**
     * The activity passed to the constructor receives this callback only when it implements the
     * interface; otherwise deletions happen silently.
     */
    public interface OnBillDeleteListener {
        public void onBillDeleted(Bill bill);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = mInflater.inflate(R.layout.item_list_delete_expenses, null);

            holder = new ViewHolder();
            holder.txtAmount = (TextView) row.findViewById(R.id.txtAmount);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtDate = (TextView) row.findViewById(R.id.txtDate);
            holder.imgExpensesType = (ImageView) row.findViewById(R.id.imgExpensesType);
            holder.imgDeleteExpense = (ImageView) row.findViewById(R.id.imgDeleteExpense);
            holder.imgNotSynced = (ImageView) row.findViewById(R.id.imgNotSynced);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        fillRow(holder, mBills.get(position));

        return row;
    }


    public List<Bill> getBills() {
        // Returns the adapter's live list, so changes made by the caller change the rows without a
        // refresh.
        return mBills;
    }


    public void initViewMode() {
        // A refresh is triggered only when the mode actually changes.
        if (mMode != MODE_VIEW) {
            mMode = MODE_VIEW;
            notifyDataSetChanged();
        }
    }


    public void initDeleteMode() {
        if (mMode != MODE_DELETE) {
            mMode = MODE_DELETE;
            notifyDataSetChanged();
        }
    }


    private void fillRow(ViewHolder holder, final Bill bill) {
        holder.txtTitle.setText(bill.getDescription());
        holder.txtDate.setText(mDateFormat.format(bill.getExpenseDate()));

        String currency = bill.getCurrency();
        String currencyLabel = currency != null && !currency.isEmpty() ? currency + " " : "";
        String totalAmount = currencyLabel + AMOUNT_FORMAT.format(bill.getAmount());
        holder.txtAmount.setText(totalAmount);

        // sync status 1 means the bill is synced
        if (bill.getSyncStatus() != 1) {
            holder.imgNotSynced.setVisibility(View.VISIBLE);
        } else {
            holder.imgNotSynced.setVisibility(View.GONE);
        }

        BillAdapterUtils.setBillIcon(bill, holder.imgExpensesType);

        // The listener captures the bill rather than the position and is set again on every bind,
        // so a recycled row always deletes the bill it currently shows.
        holder.imgDeleteExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // List.remove(Object) removes the first element equal to this bill; the activity
                // is told only after the list and the view are updated.
                mBills.remove(bill);
                notifyDataSetChanged();

                if (mActivity instanceof OnBillDeleteListener) {
                    OnBillDeleteListener listener = (OnBillDeleteListener) mActivity;
                    listener.onBillDeleted(bill);
                }
            }
        });

        if (mMode == MODE_DELETE) {
            holder.imgDeleteExpense.setVisibility(View.VISIBLE);
        } else {
            holder.imgDeleteExpense.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView txtTitle;
        TextView txtDate;
        TextView txtAmount;
        ImageView imgExpensesType;
        ImageView imgDeleteExpense;
        ImageView imgNotSynced;
    }
}
