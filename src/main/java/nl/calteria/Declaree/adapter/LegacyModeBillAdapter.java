/*
 * Builds rows for bills in the older display mode, in which each row shows a status label and an
 * icon that depends on the bill status. Bill storage, sorting and formatting come from
 * AbstractBillAdapter. fillRow sets the default bill icon first and then overrides it for
 * approved, denied and processed bills. The not-synced marker appears only when the status matches
 * none of the known statuses.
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

public class LegacyModeBillAdapter extends AbstractBillAdapter {


	public LegacyModeBillAdapter(Context context) {
		super(context);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resultView = convertView;
		ViewHolder holder;
		if (resultView == null) {
			resultView = mInflater.inflate(R.layout.item_bill, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) resultView.findViewById(R.id.txtTitle);
			holder.txtDate = (TextView) resultView.findViewById(R.id.txtDate);
			holder.txtAmount = (TextView) resultView.findViewById(R.id.txtAmount);
			holder.txtStatus = (TextView) resultView.findViewById(R.id.txtStatus);
			holder.imgSynch = (ImageView) resultView.findViewById(R.id.imgSynch);
			holder.imgNotSynced = (ImageView) resultView.findViewById(R.id.imgNotSynced);
			resultView.setTag(holder);
		} else {
			holder = (ViewHolder) resultView.getTag();
		}

		fillRow(holder, mBills.get(position));

		return resultView;
	}


	private void fillRow(ViewHolder holder, Bill bill) {
		holder.txtTitle.setText(bill.getDescription());

		String date = mDateFormat.format(bill.getExpenseDate());
		holder.txtDate.setText(date);
		// Reset on every bind because a recycled row may still show the marker from an earlier
		// bill.
		holder.imgNotSynced.setVisibility(View.GONE);
		// Sets the default icon here, and it stays only for filed, draft and unknown statuses.
		BillAdapterUtils.setBillIcon(bill, holder.imgSynch);

		// status codes: 1 filed, 3 approved, 4 denied, 5 processed, 6 draft
		if (bill.getStatus() == Status.FILLED) {
			holder.txtStatus.setText(R.string.Filed);
		} else if (bill.getStatus() == Status.APPROVED) {
			holder.txtStatus.setText(R.string.Approved);
			holder.imgSynch.setImageResource(R.drawable.ic_approved);
		} else if (bill.getStatus() == Status.NOT_APPROVED) {
			holder.txtStatus.setText(R.string.Denied);
			holder.imgSynch.setImageResource(R.drawable.ic_denied);
		} else if (bill.getStatus() == Status.PROCESSED) {
			holder.txtStatus.setText(R.string.Legacy_Processed);
			holder.imgSynch.setImageResource(R.drawable.ic_processed);
		} else if (bill.getStatus() == Status.DRAFT) {
			holder.txtStatus.setText(R.string.Draft);
		} else {
			// Any status outside the five known ones is treated as not synced, and the marker is
			// shown.
			holder.txtStatus.setText(R.string.Not_Synced);
			holder.imgNotSynced.setVisibility(View.VISIBLE);
		}

		// A missing or empty currency leaves only the number, for example "12.50" instead of "EUR
		// 12.50".
		String currency = bill.getCurrency();
		String currencyLabel = currency != null && !currency.isEmpty() ? currency + " " : "";
		String amountTotal = currencyLabel + AMOUNT_FORMAT.format(bill.getAmount());
		holder.txtAmount.setText(amountTotal);
	}


	private static final class ViewHolder {
		TextView txtTitle;
		TextView txtDate;
		TextView txtAmount;
		TextView txtStatus;
		ImageView imgSynch;
		ImageView imgNotSynced;
	}
}
