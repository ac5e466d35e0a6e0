/*
 * Shows the bills of a report, one row per bill, with its description, date, amount, type icon, a
 * draft label and a not-synced marker. Bill storage, sorting and formatting come from
 * AbstractBillAdapter. getView reuses recycled rows through a ViewHolder and passes each bill to
 * fillRow. fillRow sets the visibility of the draft label and the not-synced marker on every bind,
 * so a recycled row does not carry over the state of an earlier bill.
 */
package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.util.BillAdapterUtils;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Status;

public class ReportBillAdapter extends AbstractBillAdapter {

    public ReportBillAdapter(Context context) {
        super(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // Inflated without a parent; the ViewHolder stored as the tag lets a recycled row skip
            // the findViewById lookups.
            row = mInflater.inflate(R.layout.item_list_bill_report, null);

            holder = new ViewHolder();
            holder.txtAmount = (TextView) row.findViewById(R.id.txtAmount);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtDate = (TextView) row.findViewById(R.id.txtDate);
            holder.txtDraft = (TextView) row.findViewById(R.id.txtDraft);
            holder.imgExpensesType = (ImageView) row.findViewById(R.id.imgExpensesType);
            holder.imgNotSynced = (ImageView) row.findViewById(R.id.imgNotSynced);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // The bill is read from the list by position, which is ordered by expense date because add
        // sorts it.
        fillRow(holder, mBills.get(position));

        return row;
    }


    private void fillRow(ViewHolder holder, final Bill bill) {
        holder.txtTitle.setText(bill.getDescription());
        holder.txtDate.setText(mDateFormat.format(bill.getExpenseDate()));

        // status 6 is a draft
        if (bill.getStatus() == Status.DRAFT) {
            holder.txtDraft.setVisibility(View.VISIBLE);
        } else {
            holder.txtDraft.setVisibility(View.GONE);
        }

        // A missing or empty currency leaves only the number, for example "12.50" instead of "EUR
        // 12.50".
        String currency = bill.getCurrency();
        String currencyLabel = currency != null && !currency.isEmpty() ? currency + " " : "";
        String totalAmount = currencyLabel + AMOUNT_FORMAT.format(bill.getAmount());
        holder.txtAmount.setText(totalAmount);

        // This layout keeps the bill's type icon for every status, unlike the older-mode adapter,
        // which replaces it by status.
        BillAdapterUtils.setBillIcon(bill, holder.imgExpensesType);

        // sync status 1 means the bill is synced
        if (bill.getSyncStatus() != 1) {
            holder.imgNotSynced.setVisibility(View.VISIBLE);
        } else {
            holder.imgNotSynced.setVisibility(View.GONE);
        }
    }


    private class ViewHolder {
        TextView txtTitle;
        TextView txtDate;
        TextView txtAmount;
        TextView txtDraft;
        ImageView imgExpensesType;
        ImageView imgNotSynced;
    }
}
