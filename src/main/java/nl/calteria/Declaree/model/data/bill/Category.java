/*
 * Represents a category with an id, a name, an enabled flag, explanation text and a list of
 * integer types. For settings lists it declares the title-with-explanation view type, and getData
 * copies id, name and explanation into a DataWithExplanation. Id 0 marks "no category":
 * getNoneCategory builds such a placeholder with a localized name, and isEmpty treats it like
 * null.
 */
package nl.calteria.Declaree.model.data.bill;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class Category implements Cloneable, SettingsItem, Enableable,
    TypeItemGenerator.Interface {

    public static final int UNKNOWN_ID = 0;

    private String mName;
    private long mId = UNKNOWN_ID;
    private boolean mIsEnabled;
    private String mExplanation;
    /**
     * Starts empty. setTypes stores the caller's list reference as is, so later changes to that
     * list show up here.
     */
    private List<Integer> mTypes = new ArrayList<>();

    @Override
    public String toString() {
        return JsonConverter.newCategory(this).toString();
    }

    @Override
    public int getViewType() {
        return ITEM_SINGLE_TITLE_WITH_EXPLANATION;
    }

    /**
     * Creates a new DataWithExplanation on every call; the enabled flag and types are not carried
     * over.
     */
    @Override public DataWithExplanation getData() {
        DataWithExplanation data = new DataWithExplanation();
        data.setId(mId);
        data.setName(mName);
        data.setExplanation(mExplanation);
        return data;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public @NonNull List<Integer> getTypes() { return mTypes; }

    public void setTypes(List<Integer> types) { mTypes = types; }

    @Override public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public String getExplanation() {
        return mExplanation;
    }

    public void setExplanation(String explanation) {
        mExplanation = explanation;
    }

    /**
     * Built through the constructor and setters rather than super.clone. The types are added one
     * by one into the clone's own list, so adding to or removing from either list afterwards does
     * not affect the other.
     */
    @Override
    protected Category clone() {
        Category category = new Category();
        category.setId(mId);
        category.setName(mName);
        category.setIsEnabled(mIsEnabled);
        category.setExplanation(mExplanation);
        List<Integer> cloneTypes = category.getTypes();
        for (Integer item : mTypes) {
            cloneTypes.add(item);
        }
        return category;
    }

    /**
     * The placeholder is marked enabled so it passes isEnabled filters. Its explanation stays null
     * and its types stay empty.
     */
    public static Category getNoneCategory(Activity activity) {
        Category categoryNone = new Category();
        categoryNone.setId(UNKNOWN_ID);
        categoryNone.setName(activity.getString(R.string.None));
        categoryNone.setIsEnabled(true);
        return categoryNone;
    }

    /**
     * Null and id 0 both count as empty, so any category whose id is 0 is treated as none even if
     * it has a name.
     */
    public static boolean isEmpty(Category category) {
        return category == null || category.getId() == UNKNOWN_ID;
    }
}
