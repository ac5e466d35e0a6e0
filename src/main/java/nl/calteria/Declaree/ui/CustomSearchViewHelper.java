/*
 * Switches an activity's action bar between a search mode and its normal titled mode.
 * showSearchView shows the action bar's custom view instead of the title, hides the search menu
 * item, focuses the autocomplete field and opens the keyboard. hideSearchView restores the title
 * and menu item and closes the keyboard, and isViewShown records which of the two was last
 * applied. Both need the activity to have an action bar and a non-null menu item.
 */
package nl.calteria.Declaree.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;

import nl.calteria.Declaree.adapter.SearchLocationAdapter;
import nl.calteria.Declaree.utils.KeyboardUtils;

public class CustomSearchViewHelper {
    private MenuItem mMenuItemSearch;
    private AutoCompleteTextView mAutoComplete;
    private Activity mActivity;
    /**
     * False until showSearchView runs; it reflects only calls made through this helper, not action
     * bar changes made elsewhere.
     */
    private boolean isViewShown;

    /**
     * This constructor leaves the menu item null. Call setMenuItemSearch before showSearchView or
     * hideSearchView.
     */
    public CustomSearchViewHelper(Activity activity, AutoCompleteTextView autoCompleteTextView) {
        mActivity = activity;
        setAutoComplete(autoCompleteTextView);
    }

    public CustomSearchViewHelper(Activity activity, MenuItem menuItem, AutoCompleteTextView autoCompleteTextView) {
        mActivity = activity;
        setAutoComplete(autoCompleteTextView);
        setMenuItemSearch(menuItem);
    }

    public void showSearchView() {
        // setDisplayOptions with one argument replaces every display option, so the title is
        // dropped while the custom view, up arrow and home icon are shown.
        mActivity.getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

        mMenuItemSearch.setVisible(false);

        mAutoComplete.requestFocus();
        KeyboardUtils.showKeyboard(mActivity, mAutoComplete);


        isViewShown = true;
    }

    public void hideSearchView() {
        mActivity.getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        mMenuItemSearch.setVisible(true);
        KeyboardUtils.hideKeyboard(mActivity, mAutoComplete);

        isViewShown = false;
    }

    public SearchLocationAdapter getAutoCompleteAdapter() {
        // A null field yields null; otherwise the field's adapter must be a SearchLocationAdapter,
        // or the cast throws ClassCastException.
        return mAutoComplete == null ? null : (SearchLocationAdapter) mAutoComplete.getAdapter();
    }

    public MenuItem getMenuItemSearch() {
        return mMenuItemSearch;
    }

    public void setMenuItemSearch(MenuItem mMenuItemSearch) {
        this.mMenuItemSearch = mMenuItemSearch;
    }

    public AutoCompleteTextView getAutoComplete() {
        return mAutoComplete;
    }

    public void setAutoComplete(AutoCompleteTextView mAutoComplete) {
        this.mAutoComplete = mAutoComplete;
    }

    public boolean isViewShown() {
        return isViewShown;
    }
}
