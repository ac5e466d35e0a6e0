package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import nl.calteria.Declaree.R;

/**
 * Drop-down suggestions for the search field, one text per row.
 */
public class SearchLocationAdapter extends ArrayAdapter<String> {

    public SearchLocationAdapter(Context context, List<String> itemList) {
        super(context, R.layout.view_drop_down_item, R.id.txtTitle, itemList);
    }
}
