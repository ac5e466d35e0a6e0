/*
 * Settings screen that shows account details and the app version and lets the user pick a default
 * currency, category, tags and payment method, or log out. onActivityCreated builds the
 * SettingsListHelper, then initView wires the views and loads the user, then fillDefaultValues
 * shows the stored defaults. The order matters because the later steps use the helper and the user
 * loaded earlier. Choices come back through onActivityResult and the helper's result listener,
 * which store them as user defaults. Logging out wipes the database and preferences, and asks for
 * confirmation first when data has not been uploaded.
 */
package nl.calteria.Declaree.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nl.calteria.Declaree.BuildConfig;
import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.CurrencyDAO;
import nl.calteria.Declaree.db.dao.DeclareeDao;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.ui.activity.AboutActivity;
import nl.calteria.Declaree.ui.activity.CurrencyListActivity;
import nl.calteria.Declaree.ui.activity.LoginActivity;
import nl.calteria.Declaree.ui.activity.SettingsListActivity;
import nl.calteria.Declaree.ui.activity.util.SettingsListHelper;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.utils.ApplicationUtils;

import org.jetbrains.annotations.NotNull;

public class SettingsFragment extends Fragment implements View.OnClickListener, MessageDialog.MessageDialogListener {
	/**
	 * Request code for the currency list, whose result carries the chosen code under
	 * EXTRAS_CURRENCY.
	 */
	public static final int REQUEST_CURRENCY = 4000;
	public static final String EXTRAS_CURRENCY = "EXTRAS_CURRENCY";
	/**
	 * Loaded in initView and read by fillDefaultValues, so it is null until initView has run.
	 */
	private User mUser;
	private SettingsListHelper mSettingsListHelper;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_settings, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSettingsListHelper = new SettingsListHelper(this, SettingsListActivity.BILL_TYPE_ALL);
		mSettingsListHelper.setOnResultListener(mOnResultListener);

		initView();
		fillDefaultValues();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results are handled. A currency result is shown and saved here, and
		// every successful result, the currency one included, is also handed to the helper.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CURRENCY) {
				String currency = data.getStringExtra(EXTRAS_CURRENCY);
				updateCurrencyView(currency, true);
			}

			mSettingsListHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txtLogOut:
				onLogOutClicked();
				break;
			case R.id.currencyHolder:
				startCurrencyListActivity();
				break;
			case R.id.txtAbout:
				startAboutActivity();
				break;
		}
	}

	@Override
	public void onPositiveButtonClick(MessageDialog dialogFragment) {
		dialogFragment.dismissAllowingStateLoss();
		doLogOut();
	}

	@Override
	public void onNegativeButtonClick(MessageDialog dialogFragment) {
		dialogFragment.dismissAllowingStateLoss();
	}

	// ////////////////
	// Private method
	// ////////////////

	private void initView() {
		View v = getView();
		// Without a view there is nothing to wire, and mUser stays unset.
		if (v == null) {
			return;
		}

		Activity activity = getActivity();

		v.findViewById(R.id.txtLogOut).setOnClickListener(this);
		v.findViewById(R.id.currencyHolder).setOnClickListener(this);
		v.findViewById(R.id.txtAbout).setOnClickListener(this);

		TextView txtVersion = (TextView) v.findViewById(R.id.txtVersion);
		txtVersion.setText(ApplicationUtils.getVersionName(activity));

		mUser = Preferences.getUser(activity);

		TextView txtAccount = (TextView) v.findViewById(R.id.txtAccount);
		txtAccount.setText(mUser.getUsername());

		TextView txtOrganization = (TextView) v.findViewById(R.id.txtOrganization);
		String organizationName = mUser.getOrganizationName();
		if (organizationName == null) {
			organizationName = "";
		}

		txtOrganization.setText(organizationName);

		// A None payment method is appended to the user's payment method list before
		// initPaymentMethodView runs.
		PaymentMethod paymentMethodNone = PaymentMethod.getNonePaymentMethod(activity);
		mUser.getPaymentMethodList().add(paymentMethodNone);

		mSettingsListHelper.initCategoryView();
		mSettingsListHelper.initTagView();
		mSettingsListHelper.initPaymentMethodView();

		if (BuildConfig.FLAVOR.equals(DeclareeApplication.FLAVOR_WHITELABEL)) {
			v.findViewById(R.id.txtAbout).setVisibility(View.GONE);
		}

		String currencyString = Preferences.getDefaultCurrency(activity, mUser);

		// With no stored default, the user's settings currency is matched case-insensitively
		// against the currency list for the app language. The first match is displayed and saved
		// as the default, and with no match the field is left as the layout has it.
		if (currencyString == null) {
			DeclareeApplication application = ((DeclareeApplication) activity.getApplication());
			List<Currency> currencyList = CurrencyDAO.getAll(application.getLanguage());
			if (!currencyList.isEmpty()) {
				for (Currency currency : currencyList) {
					if (mUser.getSettings().getCurrency().equalsIgnoreCase(currency.getShortCode())) {
						updateCurrencyView(currency.getShortCode(), true);
						break;
					}
				}
			}
		}
	}

	private void onLogOutClicked() {
		// When local records have not been uploaded, a confirmation dialog targets this fragment,
		// so its buttons arrive in onPositiveButtonClick and onNegativeButtonClick. Otherwise
		// logout is immediate.
		boolean hasRecord = DeclareeDao.hasAsyncData();

		if (hasRecord) {
			MessageDialog messageDialog = new MessageDialog.Builder().setTargetFragment(this).setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.you_havent_upload_data_to_server_yet)).setPositiveButton(getString(R.string.log_out))
					.setNegativeButton(getString(R.string.Cancel)).build();

			getFragmentManager().beginTransaction().add(messageDialog, "MessageDialog").commitAllowingStateLoss();
		} else {
			doLogOut();
		}
	}

	private void doLogOut() {
		// Local data and preferences are cleared before the login screen starts, and finishing the
		// host activity removes this screen.
		DeclareeDao.cleanAll();
		Preferences.clean(getActivity());

		startLoginActivity();

		getActivity().finish();
	}

	private void startLoginActivity() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	private SettingsListHelper.OnResultListener mOnResultListener = new SettingsListHelper.OnResultListener() {
		@Override
		public void onCategory(SettingsListHelper helper, Category category) {
			Preferences.setDefaultCategoryAsUser(getActivity(), category);
		}

		@Override
		public void onTag(SettingsListHelper helper, Tag tag) {
			// Tag index 0 is stored as the first default and clears the second, index 1 stores
			// only the second, and any other index stores nothing.
			if (tag.getIndex() == 0) {
				Preferences.setDefaultTag1AsUser(getActivity(), tag);
				Preferences.setDefaultTag2AsUser(getActivity(), null);
			} else if (tag.getIndex() == 1) {
				Preferences.setDefaultTag2AsUser(getActivity(), tag);
			}
		}

		@Override
		public void onPaymentMethod(SettingsListHelper helper, PaymentMethod paymentMethod) {
			Preferences.setDefaultPaymentMethodAsUser(getActivity(), paymentMethod);
		}

		// Compensation and mileage results store no default here.
		@Override
		public void onCompensationType(SettingsListHelper helper, CompensationType compensationType) {
		}

		@Override
		public void onMileageRate(SettingsListHelper helper, MileageRate mileageRate) {
		}
	};

	private void fillDefaultValues() {
		// This runs after initView, so a currency saved there is read back here and shown again,
		// this time without saving.
		String currency = Preferences.getDefaultCurrency(getActivity(), mUser);
		if (currency != null) {
			updateCurrencyView(currency, false);
		}

		Tag tag1 = Preferences.getDefaultTag1(getActivity(), mUser);
		if (tag1 != null) {
			mSettingsListHelper.updateTagView(tag1);
		}

		Tag tag2 = Preferences.getDefaultTag2(getActivity(), mUser);
		if (tag2 != null) {
			mSettingsListHelper.updateTagView(tag2);
		}

		Category category = Preferences.getDefaultCategory(getActivity(), mUser);
		if (category != null) {
			mSettingsListHelper.updateCategoryView(category.getName());
		}

		PaymentMethod paymentMethod = Preferences.getDefaultPaymentMethod(getActivity(), mUser);
		if (paymentMethod != null) {
			mSettingsListHelper.updatePaymentMethodView(paymentMethod.getName());
		}
	}

	/**
	 * isUpdate false only displays the code, as when showing a default that is already stored.
	 * True also saves the code as the user's default.
	 */
	private void updateCurrencyView(@NotNull String currency, boolean isUpdate) {
		TextView txtCurrency = (TextView) getView().findViewById(R.id.txtCurrency);
		txtCurrency.setText(currency);

		if (isUpdate) {
			Preferences.setDefaultCurrencyAsUser(getActivity(), currency);
		}
	}

	private void startCurrencyListActivity() {
		Intent intent = new Intent(getActivity(), CurrencyListActivity.class);
		startActivityForResult(intent, REQUEST_CURRENCY);
	}

	private void startAboutActivity() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}
}
