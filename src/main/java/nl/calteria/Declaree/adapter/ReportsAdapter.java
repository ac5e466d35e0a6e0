/*
 * Binds a list of reports to the rows of an Android list view, reusing inflated rows through a
 * per-row holder. getView inflates or recycles a row and passes its holder and the report at that
 * position to fillRow. fillRow writes the name, the two-decimal value, the creation date, the
 * status text, the approver line and a not-synced marker. Once setBill has stored a bill, fillRow
 * also greys out rows whose report cannot take that bill's tags for the approver given through
 * setSubmitTo. The clear, update and add methods change the held list in place or replace it, then
 * notify the view so rows are rebound.
 */
package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.Approver;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.bill.Bill;

public class ReportsAdapter extends BaseAdapter {

    /**
     * Formats creation dates as two-digit day, abbreviated month name and four-digit year, with
     * month names in the device's default locale.
     */
    private final SimpleDateFormat mFormat;
    private LayoutInflater mInflater;
    private List<Report> mReports;
    private Context mContext;
    /**
     * Always prints at least one integer digit and exactly two decimals, e.g. 12.5 becomes "12.50"
     * and 0.456 becomes "0.46", with the decimal separator taken from the default locale, so
     * "12,50" in a Dutch locale.
     */
    public static final DecimalFormat mDecimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));
    private Bill mBill;
    private Approver mSubmitTo;
    private Settings mSettings;

    /**
     * The list is held by reference, not copied, so clear and both add methods also change the
     * caller's list.
     */
    public ReportsAdapter(Context context, List<Report> theReports, Settings settings) {
        mFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        mInflater = LayoutInflater.from(context);

        mReports = theReports;
        mContext = context;
        mSettings = settings;
    }

    @Override
    public int getCount() {
        return mReports.size();
    }

    @Override
    public Object getItem(int position) {
        return mReports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mReports.get(position).getId();
    }


    /**
     * Caches the row's child views found once at inflation, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView txtValue;
        TextView txtDate;
        TextView txtManager;
        TextView txtName;
        TextView txtState;

        ImageView imgNotSynced;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_list_report, null);
            viewHolder = new ViewHolder();

            viewHolder.txtValue = (TextView) rowView.findViewById(R.id.txtValue);
            viewHolder.txtDate = (TextView) rowView.findViewById(R.id.txtDate);
            viewHolder.txtManager = (TextView) rowView.findViewById(R.id.txtManager);
            viewHolder.txtName = (TextView) rowView.findViewById(R.id.txtName);
            viewHolder.txtState = (TextView) rowView.findViewById(R.id.txtState);

            viewHolder.imgNotSynced = (ImageView) rowView.findViewById(R.id.imgNotSynced);

            // Storing the holder as the tag lets the recycled branch below recover it from
            // convertView.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        Report report = mReports.get(position);
        // Runs for recycled rows too, so fillRow must set every field and visibility in both
        // branches or stale values from an earlier report would show.
        fillRow(viewHolder, report);

        return rowView;
    }

    private void fillRow(ViewHolder theHolder, Report theReport) {

        if (theReport != null) {
            Resources res = mContext.getResources();
            theHolder.txtName.setText(theReport.getName());
            theHolder.txtValue.setText(mDecimalFormat.format(theReport.getValue()));
            theHolder.txtDate.setText(mFormat.format(theReport.getCreationDate()));
            theHolder.txtState.setText(Report.getStatus(mContext, theReport.getStatus()));

            final Approver approver = theReport.getApprover();
            // isEmpty is called on the approver itself, so getApprover must not return null here.
            if (approver.isEmpty(approver)) {
                theHolder.txtManager.setVisibility(View.GONE);
            } else {
                theHolder.txtManager.setText(res.getString(R.string.Manager_, approver.getDisplayName()));
                theHolder.txtManager.setVisibility(View.VISIBLE);
            }

            // sync status 2 means the report is synced
            if (theReport.getSyncStatus() != Report.SyncStatus.SYNCED) {
                // Any sync status other than SYNCED shows the marker.
                theHolder.imgNotSynced.setVisibility(View.VISIBLE);
            } else {
                theHolder.imgNotSynced.setVisibility(View.GONE);
            }

            // Without a bill only the status background is set, and text colours keep whatever an
            // earlier binding of this recycled row left. With a bill, rows are greyed only when
            // one-tag-per-report is on and the report refuses the bill's two tags.
            if (mBill != null) {
                if (mSettings.isOneTagPerReport() && !theReport.canAddExpenseWithTags(mBill.getTag1(), mBill.getTag2(), mSubmitTo)) {
                    theHolder.txtName.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtValue.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtDate.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtManager.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtState.setBackgroundColor(res.getColor(R.color.gray_light));
                } else {
                    theHolder.txtName.setTextColor(res.getColor(android.R.color.black));
                    theHolder.txtValue.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtDate.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtManager.setTextColor(res.getColor(R.color.gray_light));
                    theHolder.txtState.setBackgroundColor(Report.getStatusColor(mContext, theReport.getStatus()));
                }
            } else {
                theHolder.txtState.setBackgroundColor(Report.getStatusColor(mContext, theReport.getStatus()));
            }
        }
    }

    public void clear() {
        if (mReports != null) {
            mReports.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * A null argument empties the current list in place; otherwise the given list replaces it by
     * reference.
     */
    public void updateData(List<Report> theReports) {
        if (theReports == null) {
            mReports.clear();
        } else {
            mReports = theReports;
        }
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored and triggers no redraw.
     */
    public void add(List<Report> theReports) {
        if (theReports != null && !theReports.isEmpty()) {
            mReports.addAll(theReports);
            notifyDataSetChanged();
        }
    }

    /**
     * A position equal to the size appends; a null report or an out-of-range position is silently
     * ignored.
     */
    public void add(Report theReport, int position) {
        if (theReport != null && position >= 0 && position <= mReports.size()) {
            mReports.add(position, theReport);
            notifyDataSetChanged();
        }
    }

    public Report getReport(int position) {
        // Returns null for an out-of-range position instead of throwing as getItem would.
        return position >= 0 && position < mReports.size() ? mReports.get(position) : null;
    }

    /**
     * Calls no notifyDataSetChanged, so the colouring changes only when rows are next bound.
     */
    public void setBill(Bill bill) {
        mBill = bill;
    }

    public void setSubmitTo(Approver theApprover) {
        mSubmitTo = theApprover;
    }
}
