/*
 * Supplies the rows of a navigation menu, each with a title and a leading icon. The item list is
 * built once in the constructor: home first, then contact and feedback only in one build flavor,
 * then settings. getItemId returns each item's ID constant rather than its position, so click
 * handling can match the ID constants whichever items are present. The about and terms IDs are
 * declared but no items are built for them here.
 */
package nl.calteria.Declaree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.BuildConfig;
import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.R;

public class MenuAdapter extends BaseAdapter {
    /**
     * These ids are returned by getItemId and stay fixed even when the item positions change.
     */
    public static final int ID_HOME = 1;
    public static final int ID_ABOUT = 2;
    public static final int ID_TERMS = 3;
    public static final int ID_CONTACTS = 4;
    public static final int ID_SETTINGS = 5;

    private final LayoutInflater inflater;
    private final List<MenuItem> itemList;


    public MenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        itemList = new ArrayList<>();

        initMenuItemList(context);
    }


    private void initMenuItemList(Context context) {

        MenuItem menuItem = new MenuItem();
        menuItem.title = context.getString(R.string.home);
        menuItem.iconResId = R.drawable.ic_receipt;
        menuItem.id = ID_HOME;
        itemList.add(menuItem);

        // The flavor is fixed when the app is built, so the number of items is 3 in that flavor
        // and 2 otherwise.
        if (BuildConfig.FLAVOR.equals(DeclareeApplication.FLAVOR_DECLAREE)) {
            MenuItem contactsItem = new MenuItem();
            contactsItem.title = context.getString(R.string.contact_and_feedback);
            contactsItem.iconResId = R.drawable.ic_feedback;
            contactsItem.id = ID_CONTACTS;
            itemList.add(contactsItem);
        }

        MenuItem settingsItem = new MenuItem();
        settingsItem.title = context.getString(R.string.settings);
        settingsItem.iconResId = R.drawable.ic_action_settings;
        settingsItem.id = ID_SETTINGS;
        itemList.add(settingsItem);
    }


    @Override
    public int getCount() {
        return itemList.size();
    }


    @Override
    public MenuItem getItem(int position) {
        return itemList.get(position);
    }


    @Override
    public long getItemId(int thePosition) {
        // Settings sits at position 2 when the contacts item is present and at position 1 when it
        // is not, but its id is 5 in both cases.
        return getItem(thePosition).id;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        ViewHolder holder;
        if (resultView == null) {
            resultView = inflater.inflate(R.layout.item_menu, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) resultView.findViewById(R.id.txtTitle);
            resultView.setTag(holder);
        } else {
            holder = (ViewHolder) resultView.getTag();
        }

        MenuItem item = getItem(position);
        holder.txtTitle.setText(item.title);
        // Draws the icon to the left of the text, using the drawable's own size.
        holder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);

        return resultView;
    }


    /**
     * A plain holder with public fields that initMenuItemList fills directly.
     */
    public static class MenuItem {
        public String title;
        public int iconResId;
        public int id;
    }

    private static final class ViewHolder {
        TextView txtTitle;
    }
}
