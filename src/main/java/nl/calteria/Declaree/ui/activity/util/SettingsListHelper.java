package nl.calteria.Declaree.ui.activity.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.TagLevel;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.ui.activity.SettingsListActivity;
import nl.calteria.Declaree.ui.activity.TagsListActivity;
import nl.calteria.Declaree.ui.view.TagView;
import nl.calteria.Declaree.utils.log.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the category, tag and payment method rows of a screen (an activity or a fragment's view):
 * a click on a row opens its pick list, and the pick comes back through onActivityResult, which
 * shows it and hands it to the OnResultListener. Compensation type and mileage rate picks, which
 * the screens start themselves with the same request code, are handed on as well.
 * <p/>
 * A screen without one of the rows' views simply has no such row.
 */
public class SettingsListHelper {

    /**
     * Request code of every pick list started here. Tag results carry no EXTRA_MODE, which tells
     * them apart from the other picks.
     */
    public static final int REQUEST_CODE = 3999;

    private Activity mActivity;
    private Fragment mFragment;
    private int mBillType;
    private User mUser;
    private OnResultListener mOnResultListener;

    /**
     * The tag shown on each level, by level index; the one on the level above is the parent when
     * a level's list is opened.
     */
    private Map<Integer, Tag> mTags = new HashMap<>();

    public interface OnResultListener {
        void onCategory(SettingsListHelper helper, Category category);

        void onTag(SettingsListHelper helper, Tag tag);

        void onPaymentMethod(SettingsListHelper helper, PaymentMethod paymentMethod);

        void onCompensationType(SettingsListHelper helper, CompensationType compensationType);

        void onMileageRate(SettingsListHelper helper, MileageRate mileageRate);
    }

    /**
     * The fragment must be attached to its activity; its views are looked up in getView().
     */
    public SettingsListHelper(Fragment fragment, int billType) {
        mFragment = fragment;
        mBillType = billType;
        mUser = Preferences.getUser(fragment.getActivity());
    }

    public SettingsListHelper(Activity activity, int billType) {
        mActivity = activity;
        mBillType = billType;
        mUser = Preferences.getUser(activity);
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        mOnResultListener = onResultListener;
    }

    /**
     * Shows "None" in the category row and makes the row open the category list.
     *
     * @return the "None" category, the row's starting value; screens put their defaults on top.
     */
    public Category initCategoryView() {
        Category category = Category.getNoneCategory(getActivity());

        View categoryHolder = findViewById(R.id.categoryHolder);
        if (categoryHolder != null) {
            categoryHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettingsList(SettingsListActivity.MODE_CATEGORY);
                }
            });
        }
        updateCategoryView(category.getName());

        return category;
    }

    /**
     * Adds a row showing "None" for every tag level of the user, and makes each row open the tag
     * list of its level. The tag view is hidden when tags are turned off.
     *
     * @return the "None" tag of the first level, the starting value; screens put their defaults
     * on top.
     */
    public Tag initTagView() {
        Tag tag = Tag.createNoneTag(getActivity());

        TagView tagView = (TagView) findViewById(R.id.tagsHolder);
        if (tagView != null) {
            if (!mUser.getSettings().isTagEnabled()) {
                tagView.setVisibility(View.GONE);
            }
            tagView.setTagLevelClickListener(new TagView.TagLevelClickListener() {
                @Override
                public void onClick(int level) {
                    startTagsList(level);
                }
            });
            addNoneTagLevels(tagView, -1);
        }

        return tag;
    }

    /**
     * Shows "None" in the payment method row and makes the row open the payment method list. The
     * row and its divider are hidden when payment methods are turned off.
     *
     * @return the "None" payment method, the row's starting value; screens put their defaults on
     * top.
     */
    public PaymentMethod initPaymentMethodView() {
        PaymentMethod paymentMethod = PaymentMethod.getNonePaymentMethod(getActivity());

        View paymentMethodHolder = findViewById(R.id.paymentMethodHolder);
        if (paymentMethodHolder != null) {
            paymentMethodHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettingsList(SettingsListActivity.MODE_PAYMENT_METHOD);
                }
            });

            if (!mUser.getSettings().isPaymentMethodEnabled()) {
                paymentMethodHolder.setVisibility(View.GONE);
                View divider = findViewById(R.id.dividerPaymentMethodHolder);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }
        updatePaymentMethodView(paymentMethod.getName());

        return paymentMethod;
    }

    /**
     * Acts only on a picked result of REQUEST_CODE: shows the pick in its row and hands it to the
     * listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return;
        }

        SettingsListActivity.ResultData result = SettingsListActivity.getResult(data);

        switch (result.mode) {
            case SettingsListActivity.MODE_CATEGORY:
                Category category = JsonConverter.newCategory(result.data);
                updateCategoryView(category.getName());
                mOnResultListener.onCategory(this, category);
                break;

            case SettingsListActivity.MODE_PAYMENT_METHOD:
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result.data);
                } catch (JSONException e) {
                    L.d(e.toString());
                }
                PaymentMethod paymentMethod = JsonConverter.newPaymentMethod(jsonObject);
                updatePaymentMethodView(paymentMethod.getName());
                mOnResultListener.onPaymentMethod(this, paymentMethod);
                break;

            case SettingsListActivity.MODE_COMPENSATION_TYPE:
                mOnResultListener.onCompensationType(this, JsonConverter.newCompensationType(result.data));
                break;

            case SettingsListActivity.MODE_MILEAGE_RATE:
                mOnResultListener.onMileageRate(this, JsonConverter.newMileageRate(result.data));
                break;

            default:
                // A tag result has no mode.
                Tag tag = TagsListActivity.getResult(data);
                onTagPicked(tag);
                mOnResultListener.onTag(this, tag);
                break;
        }
    }

    /**
     * Shows the tag on the row of its level (tag.getIndex()).
     */
    public void updateTagView(Tag tag) {
        mTags.put(tag.getIndex(), tag);

        TagView tagView = (TagView) findViewById(R.id.tagsHolder);
        if (tagView != null) {
            tagView.addOrUpdateTag(tag.getIndex(), getTagLevelName(tag.getIndex()), tag.getName());
        }
    }

    public void updateCategoryView(String categoryName) {
        TextView txtCategory = (TextView) findViewById(R.id.txtCategory);
        if (txtCategory != null) {
            txtCategory.setText(categoryName);
        }
    }

    public void updatePaymentMethodView(String paymentMethodName) {
        TextView txtPaymentMethod = (TextView) findViewById(R.id.txtPaymentMethod);
        if (txtPaymentMethod != null) {
            txtPaymentMethod.setText(paymentMethodName);
        }
    }

    // ////////////////
    // Private method
    // ////////////////

    /**
     * A picked tag replaces its level and resets every deeper level to "None", as the screens
     * drop the second tag when the first one is picked.
     */
    private void onTagPicked(Tag tag) {
        int level = tag.getIndex();

        TagView tagView = (TagView) findViewById(R.id.tagsHolder);
        if (tagView != null) {
            tagView.clearChildTags(level);
        }

        updateTagView(tag);

        if (tagView != null) {
            addNoneTagLevels(tagView, level);
        }
    }

    /**
     * Shows "None" on every tag level deeper than the given level.
     */
    private void addNoneTagLevels(TagView tagView, int level) {
        for (TagLevel tagLevel : mUser.getTagLevelList()) {
            if (tagLevel.getIndex() > level) {
                Tag tag = Tag.createNoneTag(getActivity());
                tag.setIndex(tagLevel.getIndex());
                mTags.put(tagLevel.getIndex(), tag);
                tagView.addOrUpdateTag(tagLevel.getIndex(), tagLevel.getName(), tag.getName());
            }
        }
    }

    private String getTagLevelName(int level) {
        for (TagLevel tagLevel : mUser.getTagLevelList()) {
            if (tagLevel.getIndex() == level) {
                return tagLevel.getName();
            }
        }
        return null;
    }

    private void startSettingsList(int mode) {
        if (mFragment != null) {
            SettingsListActivity.startForResult(mFragment, REQUEST_CODE, mode, mBillType);
        } else {
            SettingsListActivity.startForResult(mActivity, REQUEST_CODE, mode, mBillType);
        }
    }

    /**
     * Opens the tags of the level, filtered by the tag shown on the level above, if any. The
     * user's own tag list is used while it holds all of the organisation's tags, else the list is
     * loaded from the server.
     */
    private void startTagsList(int level) {
        Tag parent = mTags.get(level - 1);
        long parentId = Tag.isEmpty(parent) ? 0 : parent.getId();

        int mode = mUser.getTagsCount() > mUser.getTagList().size()
                ? TagsListActivity.MODE_REMOTE : TagsListActivity.MODE_LOCAL;

        if (mFragment != null) {
            TagsListActivity.startForResult(mFragment, REQUEST_CODE, mode, level, parentId, mBillType);
        } else {
            TagsListActivity.startForResult(mActivity, REQUEST_CODE, mode, level, parentId, mBillType);
        }
    }

    private Activity getActivity() {
        return mFragment != null ? mFragment.getActivity() : mActivity;
    }

    private View findViewById(int id) {
        return mFragment != null ? mFragment.getView().findViewById(id) : mActivity.findViewById(id);
    }
}
