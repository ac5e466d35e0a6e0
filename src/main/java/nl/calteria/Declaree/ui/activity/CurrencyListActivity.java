/*
 * Lets the user pick a currency and returns its short code to the caller as EXTRAS_CURRENCY with
 * RESULT_OK. prepareData loads the currencies for the app language. It puts a Favorites header and
 * the sorted favourites first, then groups the rest under first-letter headers. The search field
 * filters this mixed list through CurrencyAdapter.filter on every text change.
 */
package nl.calteria.Declaree.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.CurrencyAdapter;
import nl.calteria.Declaree.db.dao.CurrencyDAO;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.CurrencyBase;
import nl.calteria.Declaree.model.data.CurrencyIndex;
import nl.calteria.Declaree.utils.log.L;

public class CurrencyListActivity extends SyncHandleActivity implements AdapterView.OnItemClickListener {
    private CurrencyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_list);
        initView();
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listView);

        // The adapter holds headers and currencies in one list, so a position can refer to either
        // kind.
        List<CurrencyBase> currencyBaseList = prepareData();
        mAdapter = new CurrencyAdapter(this);
        mAdapter.add(currencyBaseList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle submit itself; filtering has already
                // happened while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                L.v("Search text changed: " + newText);
                mAdapter.filter(newText);

                return false;
            }
        });
    }

    private List<CurrencyBase> prepareData() {
        List<CurrencyBase> resultList = new ArrayList<CurrencyBase>();

        DeclareeApplication app = (DeclareeApplication) getApplication();
        List<Currency> currencyList = CurrencyDAO.getAll(app.getLanguage());
        List<Currency> favoriteCurrencyList = new ArrayList<Currency>();
        List<Currency> otherCurrencyList = new ArrayList<Currency>();

        for (Currency currency : currencyList) {
            if (currency.isFavorite()) {
                favoriteCurrencyList.add(currency);
            } else {
                otherCurrencyList.add(currency);
            }
        }

        Collections.sort(otherCurrencyList);
        Collections.sort(favoriteCurrencyList);

        CurrencyIndex currencyIndex = new CurrencyIndex();
        currencyIndex.setIndex("Favorites");
        resultList.add(currencyIndex);
        resultList.addAll(favoriteCurrencyList);

        // group the remaining currencies under the first letter of their country
        for (Currency currency : otherCurrencyList) {
            // charAt(0) requires every non-favourite currency to have a non-empty country.
            String countryFirstLetter = String.valueOf(currency.getCountry().charAt(0));

            // A header is added whenever the first letter differs, ignoring case, from the current
            // header. The first comparison is against Favorites, which never equals a single
            // letter, so the first non-favourite always opens a header. Countries Austria, angola
            // and Brazil in that order give A, Austria, angola, B, Brazil; same letters form one
            // group only if the sort keeps them next to each other.
            if (countryFirstLetter.equalsIgnoreCase(currencyIndex.getIndex())) {
                resultList.add(currency);
            } else {
                currencyIndex = new CurrencyIndex();
                currencyIndex.setIndex(countryFirstLetter);

                resultList.add(currencyIndex);
                resultList.add(currency);
            }
        }

        return resultList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onCurrencyItemSelected(position);
    }

    private void onCurrencyItemSelected(int position) {
        try {
            // Headers are not Currency objects, so tapping one throws ClassCastException, which is
            // caught and logged; the screen stays open and no result is set.
            Currency currency = (Currency) mAdapter.getItem(position);

            Intent data = new Intent();
            data.putExtra("EXTRAS_CURRENCY", currency.getShortCode());

            setResult(RESULT_OK, data);
            finish();
        } catch (ClassCastException e) {
            L.d(e.toString());
        }
    }
}
