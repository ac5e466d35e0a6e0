/*
 * Lets the user pick bills that are not yet in a report and returns them to the caller as JSON.
 * The caller passes the ids of bills it already holds. loadData reads the unreported bills off the
 * main thread, sorts them by expense date, drops those ids and lists the rest. Save puts the
 * chosen bills under "extra_bills" with RESULT_OK. Going up, or saving with nothing chosen,
 * finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.AddExpensesAdapter;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.SpanUtils;

public class AddExpensesActivity extends SyncHandleActivity {

    public static final String EXTRA_ALREADY_ADDED_BILLS_ID = "extra_already_added_bills_id";
    public static final int REQUEST_CODE = 1232;

    /**
     * Filled in handleExtras before loadData starts, and only read by the background task after
     * that.
     */
    private List<Long> mAddedBillsId = new ArrayList<Long>();
    private AddExpensesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_choose_bills);

        handleExtras();
        initActionBar();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionSave:
                onMenuSaveClicked();
                break;
            default:
                isActionHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isActionHandled;
    }

    private void handleExtras() {
        // A missing extra leaves mAddedBillsId empty, so no bill is filtered out.
        long[] ids = getIntent().getLongArrayExtra(EXTRA_ALREADY_ADDED_BILLS_ID);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                mAddedBillsId.add(ids[i]);
            }
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.add_expenses, R.dimen.text_big));
    }

    private void loadData() {
        new AsyncTask<Void, Void, List<Bill>>() {

            @Override
            protected List<Bill> doInBackground(Void... voids) {
                // -10 is the report id of unreported bills
                List<Bill> result = BillDAO.getBillsByReportId(Report.UNKNOWN_ID);
                Bill.sortBillsByExpenseDate(result);
                if (!mAddedBillsId.isEmpty()) {
                    for (int i = 0; i < result.size(); i++) {
                        Bill bill = result.get(i);
                        if (mAddedBillsId.contains(bill.getId())) {
                            // Removing at i shifts the next bill into slot i, so i-- makes the
                            // loop check it instead of skipping it; with ids {5, 6} and bills [5,
                            // 6, 7], only [7] is left.
                            result.remove(i);
                            i--;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Bill> result) {
                // Skips all view work if the activity is already closing when the task ends.
                if (isFinishing()) {
                    return;
                }

                findViewById(R.id.progressBar).setVisibility(View.GONE);

                // With no bills the progress bar is still hidden, but no adapter is set, so
                // mAdapter stays null.
                if (result == null || result.isEmpty()) {
                    return;
                }
                ListView listChooseBill = (ListView) findViewById(R.id.listChooseBill);
                mAdapter = new AddExpensesAdapter(AddExpensesActivity.this, result);
                listChooseBill.setAdapter(mAdapter);
            }
        }.execute();
    }


    private void onMenuSaveClicked() {
        // mAdapter is null while loading is unfinished or when no bills were found; save then
        // closes without a result.
        if (mAdapter == null) {
            finish();
            return;
        }

        List<Bill> selectedBills = mAdapter.getChosenBills();

        if (!selectedBills.isEmpty()) {
            Intent intent = new Intent();
            // Here newBillWithReportList turns bills into JSON, while LoadDataService uses the
            // same-named method to parse JSON into bills; toString gives the string the caller
            // reads from "extra_bills".
            intent.putExtra("extra_bills", JsonConverter.newBillWithReportList(selectedBills).toString());
            setResult(RESULT_OK, intent);
        }

        finish();
    }
}
