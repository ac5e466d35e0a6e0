/*
 * Shows one row per VAT rate with an editable amount, starting each rate at the bill's matching
 * amount. The rates live in mUserVatList, which the adapter displays and edits in place and which
 * save later filters, so no separate copy of the edits exists. onCreate must run handleExtras
 * before initView, because the adapter is built over that list. Each row's TextWatcher is bound to
 * one Vat and is replaced whenever the row is reused.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.ParseUtils;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

/**
 * Lets the user enter an amount for several VAT rates at once. The rates come as JSON under
 * "EXTRAS_USER_VAT_LIST" and the bill's current VATs under "EXTRAS_VAT_LIST". On save the rates
 * with an amount are returned as JSON under "EXTRAS_USER_VAT_LIST"; Up returns RESULT_CANCELED.
 */
public class VatListActivity extends SyncHandleActivity {

    /**
     * Shared by the adapter and onMenuSaveClicked: text typed in a row is written into these same
     * Vat objects, which is how the edits reach the saved result.
     */
    private List<Vat> mUserVatList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vat_list);

        // Must come before initView, since the VatAdapter constructor passes mUserVatList, which
        // is still null until this call sets it.
        handleExtras();
        initActionBar();
        initView();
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
                // Closes without setResult, so the caller receives RESULT_CANCELED.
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

    /**
     * Each rate starts with the amount of the bill's VAT that has the same id, or 0.
     */
    private void handleExtras() {
        Intent intent = getIntent();
        mUserVatList = JsonConverter.newUserVat(intent.getStringExtra("EXTRAS_USER_VAT_LIST"));
        List<Vat> billVatList = JsonConverter.newUserVat(intent.getStringExtra("EXTRAS_VAT_LIST"));

        for (Vat userVat : mUserVatList) {
            // Reset first, so a rate that the bill does not have starts at 0 whatever amount its
            // JSON carried.
            userVat.setAmount(0);
            // The inner loop has no break, so if the bill holds two VATs with the same id, the
            // last one's amount wins. Example: rates with ids 1, 2, 3 and a bill VAT with id 2 and
            // amount 4.5 give the amounts 0, 4.5, 0.
            for (Vat billVat : billVatList) {
                if (billVat.getId() == userVat.getId()) {
                    userVat.setAmount(billVat.getAmount());
                }
            }
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.vat, R.dimen.text_big));
    }

    private void initView() {
        ListView listVat = (ListView) findViewById(R.id.listVat);
        listVat.setAdapter(new VatAdapter());
    }

    private void onMenuSaveClicked() {
        List<Vat> resultList = new ArrayList<Vat>();
        for (Vat userVat : mUserVatList) {
            // An amount of 0 means the rate is unused, so it is left out. With the amounts 0, 4.5,
            // 0 only the second rate is returned. A field that is cleared or holds 0 is dropped
            // the same way.
            if (userVat.getAmount() != 0) {
                resultList.add(userVat);
            }
        }
        L.d("VATs saved: " + resultList.size());

        Intent data = new Intent();
        data.putExtra("EXTRAS_USER_VAT_LIST", JsonConverter.newUserVat(resultList).toString());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Rows keep their amounts in the Vat objects, so recycled rows show the right text. The row's
     * watcher is swapped before the text is set, so setting it writes nothing back.
     */
    private class VatAdapter extends ArrayAdapter<Vat> {

        VatAdapter() {
            super(VatListActivity.this, R.layout.vat_list_item, mUserVatList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.vat_list_item, parent, false);
                holder = new ViewHolder();
                holder.txtVatPercentage = (TextView) convertView.findViewById(R.id.txtVatPercentage);
                holder.editVatAmount = (EditText) convertView.findViewById(R.id.editVatAmount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // The old watcher is bound to the Vat this row showed before; left in place, the
                // setText below would write this row's text into that other Vat.
                holder.editVatAmount.removeTextChangedListener(holder.watcher);
            }

            // Final so the new watcher can capture it; each watcher writes only to the Vat of the
            // position it was created for.
            final Vat vat = getItem(position);
            // A percentage of 0 is shown as the "None" string rather than "0%".
            if (vat.getPercentage() != 0) {
                holder.txtVatPercentage.setText(vat.getPercentage() + "%");
            } else {
                holder.txtVatPercentage.setText(R.string.None);
            }

            // A zero amount shows an empty field, in line with the save rule that 0 means unused.
            if (vat.getAmount() != 0) {
                holder.editVatAmount.setText(BaseResourceExpenseActivity.DECIMAL_FORMAT.format(vat.getAmount()));
            } else {
                holder.editVatAmount.setText("");
            }

            holder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or unparseable text counts as 0.
                    vat.setAmount(ParseUtils.parseDouble(s.toString()));
                }
            };
            // Added only after setText, so the text set above is never parsed back into the Vat.
            holder.editVatAmount.addTextChangedListener(holder.watcher);

            return convertView;
        }
    }

    /**
     * Holds the row's views and the watcher now attached, so getView can remove that watcher when
     * the row is reused.
     */
    private static class ViewHolder {
        TextView txtVatPercentage;
        EditText editVatAmount;
        TextWatcher watcher;
    }
}
