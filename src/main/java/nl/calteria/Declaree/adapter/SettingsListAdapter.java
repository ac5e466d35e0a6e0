/*
 * Feeds settings items to a list view in three row layouts, chosen per item by its view type, and
 * lets the list be searched by name. Items are kept twice: mItemList holds everything added, and
 * mFilteredList holds what the list shows. The add and set methods write both lists, while filter
 * rebuilds only the shown list from the full one. Each layout has its own holder class cached in
 * the row's tag. Rows with an explanation show an info icon whose tap opens a message dialog
 * through the activity's fragment manager, removing any dialog this adapter added earlier.
 */
package nl.calteria.Declaree.adapter;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.SettingsItem;
import nl.calteria.Declaree.ui.dialog.MessageDialog;

import org.jetbrains.annotations.NotNull;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * Supplies the inflater, the dialog strings and the fragment manager used by showInfoDialog.
     */
    private FragmentActivity mActivity;
    private final LayoutInflater mInflater;
    private final List<SettingsItem> mItemList;
    /**
     * getCount, getItem and getItemViewType all read this list, so only filtered items are shown.
     */
    private final List<SettingsItem> mFilteredList;
    private MessageDialog mDialogFragment;

    public SettingsListAdapter(@NotNull final FragmentActivity activity) {
        this.mActivity = activity;
        mInflater = activity.getLayoutInflater();
        mItemList = new ArrayList<>();
        mFilteredList = new ArrayList<>();
    }

    /**
     * None of the add or set methods calls notifyDataSetChanged, so a list already on screen
     * updates only on its next refresh.
     */
    public void add(@NotNull List<SettingsItem> theItemList) {
        mItemList.addAll(theItemList);
        mFilteredList.addAll(theItemList);
    }

    /**
     * Resetting the shown list to every item also drops any filter applied earlier.
     */
    public void set(@NotNull List<SettingsItem> theItemList) {
        mItemList.clear();
        mFilteredList.clear();

        mItemList.addAll(theItemList);
        mFilteredList.addAll(theItemList);
    }

    public void add(@NotNull SettingsItem item) {
        mItemList.add(item);
        mFilteredList.add(item);
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public int getViewTypeCount() {
        // view types 0, 1 and 2
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        final SettingsItem settingsItem = getItem(position);
        // ListView uses this value to pick a recycle bin, so it must lie between 0 and
        // getViewTypeCount() minus one.
        return settingsItem.getViewType();
    }

    @Override
    public SettingsItem getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public long getItemId(int thePosition) {
        // The id is just the position, so the same item gets a different id after filtering.
        return thePosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        final int viewType = getItemViewType(position);

        // ListView only passes back a convertView of the same view type, which keeps the holder
        // casts in each helper valid. For any other type, convertView is returned as it is.
        if (viewType == SettingsItem.ITEM_SINGLE_TITLE) {
            resultView = getSingleItemView(position, convertView, parent);
        } else if (viewType == SettingsItem.ITEM_SINGLE_TITLE_WITH_EXPLANATION) {
            resultView = getSingleItemViewWithExplanation(position, convertView, parent);
        } else if (viewType == SettingsItem.ITEM_TWO_TITLES) {
            resultView = getTwoTitlesItemView(position, convertView, parent);
        }

        return resultView;
    }

    private View getSingleItemView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        final SettingsItem settingsItem = getItem(position);
        final SingleItemHolder holder;

        if (resultView == null) {
            // Passing the parent with false applies its layout params without attaching the row,
            // since ListView attaches rows itself.
            resultView = mInflater.inflate(R.layout.item_settins_item, parent, false);
            holder = new SingleItemHolder(resultView);
            resultView.setTag(holder);
        } else {
            holder = (SingleItemHolder) resultView.getTag();
        }

        final SettingsItem.Data data = settingsItem.getData();
        holder.txtTitle.setText(data.getName());
        return resultView;

    }

    private View getSingleItemViewWithExplanation(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        final SettingsItem settingsItem = getItem(position);
        final SingleItemWithExplanationHolder holder;

        if (resultView == null) {
            resultView = mInflater.inflate(R.layout.item_settins_item_with_explanation, parent, false);
            holder = new SingleItemWithExplanationHolder(resultView);
            resultView.setTag(holder);
        } else {
            holder = (SingleItemWithExplanationHolder) resultView.getTag();
        }

        // Items of this view type must carry DataWithExplanation, or this cast throws
        // ClassCastException.
        final SettingsItem.DataWithExplanation data = (SettingsItem.DataWithExplanation) settingsItem.getData();
        holder.txtTitle.setText(data.getName());

        // Both branches reset the icon's listener, because a recycled row may still hold a
        // listener bound to another item's explanation.
        if (TextUtils.isEmpty(data.getExplanation())) {
            holder.imgInfo.setVisibility(View.GONE);
            holder.imgInfo.setOnClickListener(null);
        } else {
            holder.imgInfo.setVisibility(View.VISIBLE);
            holder.imgInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoDialog(data.getExplanation());
                }
            });
        }

        return resultView;
    }

    /**
     * When a dialog from an earlier tap is still held, it is removed and the field cleared, so the
     * recursive call takes the else branch exactly once and adds a fresh dialog.
     * commitAllowingStateLoss lets the transaction commit even after the activity's state has been
     * saved.
     */
    private void showInfoDialog(final String theMsg) {
        if (mActivity != null) {
            if (mDialogFragment != null) {
                mActivity.getFragmentManager().beginTransaction().remove(mDialogFragment).commitAllowingStateLoss();
                mDialogFragment = null;
                showInfoDialog(theMsg);
            } else {
                mDialogFragment = new MessageDialog.Builder()
                        .setTitle(mActivity.getString(R.string.Explanation))
                        .setMessage(theMsg)
                        .setPositiveButton(mActivity.getString(R.string.ok))
                        .build();

                // The dialog is added under the tag "MessageDialog" through the framework fragment
                // manager, not the support one.
                mActivity.getFragmentManager().beginTransaction().add(mDialogFragment, "MessageDialog").commitAllowingStateLoss();
            }
        }
    }

    private View getTwoTitlesItemView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        final SettingsItem settingsItem = getItem(position);
        final TwoTitlesItemHolder holder;

        if (resultView == null) {
            resultView = mInflater.inflate(R.layout.item_settins_two_titles_item, parent, false);
            holder = new TwoTitlesItemHolder(resultView);
            resultView.setTag(holder);
        } else {
            holder = (TwoTitlesItemHolder) resultView.getTag();
        }

        final SettingsItem.TwoTitlesData data = (SettingsItem.TwoTitlesData) settingsItem.getData();
        holder.txtTitle.setText(data.getName());
        holder.txtSubTitle.setText(data.getSecondaryName());
        return resultView;
    }

    /**
     * A null filter or an empty full list leaves the shown list unchanged. Matching is a
     * case-insensitive substring test on the name, so "mail" matches "E-Mail settings".
     */
    public void filter(final String theFilterStr) {
        if (theFilterStr != null && !mItemList.isEmpty()) {
            final ArrayList<SettingsItem> resultList = new ArrayList<>();

            for (SettingsItem item : mItemList) {
                SettingsItem.Data data = item.getData();

                if (data.getName().toLowerCase().contains(theFilterStr.toLowerCase())) {
                    resultList.add(item);
                }
            }

            // Matches are collected first and then swapped in, so the shown list is replaced in
            // one step before the single redraw.
            mFilteredList.clear();
            mFilteredList.addAll(resultList);
            notifyDataSetChanged();
        }
    }

    /**
     * Each holder looks up its row's views once in its constructor and is stored as that row's
     * tag.
     */
    private static final class TwoTitlesItemHolder {

        TextView txtTitle;
        TextView txtSubTitle;

        private TwoTitlesItemHolder(@NotNull View root) {
            txtTitle = (TextView) root.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) root.findViewById(R.id.txtSubTitle);
        }
    }

    private static final class SingleItemWithExplanationHolder {

        TextView txtTitle;
        ImageView imgInfo;

        private SingleItemWithExplanationHolder(@NotNull View root) {
            txtTitle = (TextView) root.findViewById(R.id.txtTitle);
            imgInfo = (ImageView) root.findViewById(R.id.imgInfo);
        }
    }

    private static final class SingleItemHolder {

        TextView txtTitle;

        private SingleItemHolder(@NotNull View root) {
            txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        }
    }
}
