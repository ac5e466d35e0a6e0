/*
 * Shows a pickable list of one kind of account setting (categories, payment methods, compensation
 * types or mileage rates), chosen by the mode extra, and returns the tapped item to the caller as
 * an activity result. Callers start it with startForResult and read the reply with getResult. The
 * first list comes from prepareData, which reads the user cached in Preferences. Pull-to-refresh
 * fetches the same kind from the server, and UpdateTask then replaces the user's list, saves it
 * and rebuilds the items off the main thread before they are swapped into the adapter. mMode and
 * mUser are read by both the UI thread and that task.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.SettingsListAdapter;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.Enableable;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.SettingsItem;
import nl.calteria.Declaree.model.data.bill.SettingsItemComparator;
import nl.calteria.Declaree.model.data.bill.TypeItemGenerator;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class SettingsListActivity extends SyncHandleActivity implements AdapterView.OnItemClickListener {

	/**
	 * Keys shared by the start intent (mode, bill type) and the result intent (mode, id, name,
	 * data).
	 */
	public static final String EXTRA_MODE = "EXTRA_MODE";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String EXTRA_DATA = "EXTRA_DATA";
	public static final String EXTRA_BILL_TYPE = "EXTRA_BILL_TYPE";

	/**
	 * prepareData, startRefresh, initActionBar and UpdateTask each branch on the four modes from
	 * here to MODE_MILEAGE_RATE; any other mode gets no items and no server request.
	 */
	public static final int MODE_CATEGORY = 31;
	public static final int MODE_PAYMENT_METHOD = 33;
    public static final int MODE_COMPENSATION_TYPE = 34;
    public static final int MODE_MILEAGE_RATE = 35;

    public static final int MODE_TAGS = 36;

    /**
     * Default when the mode extra is missing, and the mode reported by getResult when no result
     * intent exists.
     */
    private static final int MODE_UNKNOWN = -30;

	public static final int BILL_TYPE_EXPENSE = 0;
    public static final int BILL_TYPE_MILEAGE_EXPENSE = 1;
    public static final int BILL_TYPE_COMPENSATION = 2;
	/**
	 * Shares the value -30 with MODE_UNKNOWN and is passed as the second argument of
	 * prepareTypeData, next to the requested mBillType.
	 */
	public static final int BILL_TYPE_ALL = MODE_UNKNOWN;

	private int mMode = MODE_UNKNOWN;
	private int mBillType = BILL_TYPE_ALL;

	private SettingsListAdapter mAdapter;

	private UpdateTask mUpdateTask;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private User mUser;

	/**
	 * When offline, the spinner is stopped at once. Otherwise startRefresh sends the request, and
	 * the spinner is stopped later by onPostExecute on success or by errorListener on failure.
	 */
	private PullToRefreshAttacher.OnRefreshListener mRefreshListener =
			new PullToRefreshAttacher.OnRefreshListener() {

				@Override
				public void onRefreshStarted(View view) {
					if (NetworkUtils.isOn(getBaseContext())) {
						startRefresh();
					} else {
						mPullToRefreshAttacher.setRefreshComplete();
						showToast(R.string.no_internet);
					}
				}
			};

	/**
	 * Parsing, saving and rebuilding the list run in UpdateTask rather than in this callback. The
	 * newest task is kept in mUpdateTask so onDestroy can cancel it.
	 */
	private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonObject) {
			mUpdateTask = new UpdateTask(jsonObject);
			mUpdateTask.execute();
		}
	};

	/**
	 * Does nothing once the activity is finishing. A 401 shows the credentials toast and restarts
	 * the app. Other errors show the generic toast only when checkSSLConnectionError returns
	 * false.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			if (!SettingsListActivity.this.isFinishing()) {
				mPullToRefreshAttacher.setRefreshComplete();
				if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
					showToast(R.string.username_or_password_incorrect);

					IntentUtils.restartApplication(getApplicationContext());
				} else if (!checkSSLConnectionError(volleyError)) {
					showToast(R.string.cant_connect_to_serve);
				}
			}
		}
	};

    /**
     * Both overloads build the same intent through getStartIntent. The Fragment overload makes
     * Android deliver the result to that fragment instead of the activity.
     */
    public static void startForResult(@NotNull Activity activity, int requestCode, int mode, int billType) {
        Intent intent = getStartIntent(activity, mode, billType);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(@NotNull Fragment fragment, int requestCode, int mode, int billType) {
        Intent intent = getStartIntent(fragment.getActivity(), mode, billType);
        fragment.startActivityForResult(intent, requestCode);
    }

    private static Intent getStartIntent(Activity context, int mode, int billType) {
        Intent intent = new Intent(context, SettingsListActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_BILL_TYPE, billType);

        return intent;
    }

    /**
     * Returns defaults for a null intent, such as after the home button, which sets no data: mode
     * MODE_UNKNOWN, id 0, name and data null. Missing extras get the same defaults.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static ResultData getResult(@Nullable Intent data) {
        ResultData result = new ResultData();

        if (data != null) {
            result.mode = data.getIntExtra(EXTRA_MODE, MODE_UNKNOWN);
            result.id = data.getLongExtra(EXTRA_ID, 0);
            result.name = data.getStringExtra(EXTRA_NAME);
            result.data = data.getStringExtra(EXTRA_DATA);
        }

        return result;
    }

	/**
	 * initData must run first, because initActionBar reads mMode and initView reads mMode and
	 * mUser through prepareData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_settings_list);

		initData();
		initActionBar();
		initView();
	}

	/**
	 * Cancels a pending UpdateTask so its result is not applied after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelUpdateTask();
	}

	private void initData() {
		Intent intent = getIntent();
		mMode = intent.getIntExtra(EXTRA_MODE, MODE_UNKNOWN);
		mBillType = intent.getIntExtra(EXTRA_BILL_TYPE, BILL_TYPE_ALL);

		mUser = Preferences.getUser(getBaseContext());
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		String text = null;

		if (mMode == MODE_CATEGORY) {
			text = getString(R.string.category);
		} else if (mMode == MODE_PAYMENT_METHOD) {
			text = getString(R.string.payment_method);
		} else if (mMode == MODE_COMPENSATION_TYPE) {
			text = getString(R.string.Compensation_Type);
		} else if (mMode == MODE_MILEAGE_RATE) {
			text = getString(R.string.Mileage_Rate);
		}

		setTitle(SpanUtils.createSizeSpan(this, text, R.dimen.text_big));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// Sets RESULT_CANCELED with no data intent, so getResult on the caller's side returns
			// only defaults.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Fills the adapter synchronously from cached data, then attaches pull-to-refresh to the same
	 * ListView.
	 */
	private void initView() {
		ListView list = (ListView) findViewById(R.id.list);

		List<SettingsItem> data = prepareData();

		mAdapter = new SettingsListAdapter(this);
		mAdapter.add(data);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		mPullToRefreshAttacher.addRefreshableView(list, mRefreshListener);
	}

	/**
	 * Called on the UI thread from initView and on a background thread from UpdateTask. Categories
	 * are kept only if enabled and are then narrowed to mBillType by TypeItemGenerator. Payment
	 * methods and compensation types are only filtered for enabled, and mileage rates are not
	 * filtered. Only categories and payment methods get a leading "None" entry.
	 */
	private List<SettingsItem> prepareData() {
		List<SettingsItem> settingsItems = new ArrayList<>();

		if (mMode == MODE_CATEGORY) {
			List<Category> categories = mUser.getCategoryList();
            filter(categories, true);

			TypeItemGenerator<Category> generator = new TypeItemGenerator<>(categories);
			List<Category> list = generator.prepareTypeData(mBillType, BILL_TYPE_ALL);

			settingsItems.addAll(list);

			// Sorting happens before "None" is inserted at index 0, so that entry stays first
			// whatever the comparator does.
			Collections.sort(settingsItems, new SettingsItemComparator());

			// add item "None"
			settingsItems.add(0, Category.getNoneCategory(this));
		} else if (mMode == MODE_PAYMENT_METHOD) {
			List<PaymentMethod> paymentMethods = mUser.getPaymentMethodList();
            filter(paymentMethods, true);
			settingsItems.addAll(paymentMethods);

			Collections.sort(settingsItems, new SettingsItemComparator());

			// add item "None"
			settingsItems.add(0, PaymentMethod.getNonePaymentMethod(this));
		} else if (mMode == MODE_COMPENSATION_TYPE) {
			List<CompensationType> compensationTypes = mUser.getCompensationTypes();
            filter(compensationTypes, true);
			settingsItems.addAll(compensationTypes);

			Collections.sort(settingsItems, new SettingsItemComparator());
		} else if (mMode == MODE_MILEAGE_RATE) {
			List<MileageRate> mileageRates = mUser.getMileageRates();
			settingsItems.addAll(mileageRates);

			Collections.sort(settingsItems, new SettingsItemComparator());
		}

		return settingsItems;
	}

    /**
     * Removes in place every item whose isEnabled differs from the flag, so the list must support
     * remove. The i-- rechecks the element that shifted into index i. For example, [off, off, on]
     * with true removes at i=0, steps back to 0, removes again and leaves [on].
     */
    public static void filter(List<? extends Enableable> items, boolean isEnabled) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEnabled() != isEnabled) {
                items.remove(i);
                i--;
            }
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemSelected(position);
	}

	/**
	 * The position maps directly to the adapter, so for categories and payment methods position 0
	 * is the "None" item. EXTRA_DATA carries the item's toString.
	 */
	private void onItemSelected(int position) {
		SettingsItem settingsItem = mAdapter.getItem(position);

		Intent data = new Intent();
		data.putExtra(EXTRA_MODE, mMode);
		data.putExtra(EXTRA_ID, settingsItem.getData().getId());
		data.putExtra(EXTRA_NAME, settingsItem.getData().getName());
		data.putExtra(EXTRA_DATA, settingsItem.toString());

		setResult(RESULT_OK, data);

		finish();
	}

	/**
	 * Reads the token from the stored credentials and picks the endpoint by mMode. All four
	 * requests share successListener and errorListener.
	 */
	private void startRefresh() {
		Credentials credentials = Preferences.getCredentials(this);

		if (mMode == MODE_CATEGORY) {
			HttpRequest.make(this).getCategories(credentials.getToken(), mUser, successListener, errorListener);
		} else if (mMode == MODE_PAYMENT_METHOD) {
			HttpRequest.make(this).getPaymentMethods(credentials.getToken(), mUser, successListener, errorListener);
		} else if (mMode == MODE_COMPENSATION_TYPE) {
			HttpRequest.make(this).getCompensationTypes(credentials.getToken(), mUser, successListener, errorListener);
		} else if (mMode == MODE_MILEAGE_RATE) {
			HttpRequest.make(this).getMileageRates(credentials.getToken(), mUser, successListener, errorListener);
		}
	}

	/**
	 * Under AsyncTask, a cancelled task does not run onPostExecute. Nulling the field lets a later
	 * call skip the cancel.
	 */
	private void cancelUpdateTask() {
		if (mUpdateTask != null) {
			mUpdateTask.cancel(true);
			mUpdateTask = null;
		}
	}

	/**
	 * Posts to the UI thread so errorListener or any other thread can call it.
	 */
	private void showToast(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SpanToast.showText(getBaseContext(), resId);
			}
		});
	}

	/* AsyncTask below */

	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The server reply that doInBackground converts for the current mMode.
		 */
		private JSONObject mJsonObject;
		private List<SettingsItem> mSettingsItems;

		private UpdateTask(@NotNull JSONObject jsonObject) {
			mJsonObject = jsonObject;
		}

		/**
		 * Clears the user's matching list and refills it with the parsed items, then saves the
		 * whole user through Preferences. This is the same list that prepareData reads next.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Context context = getBaseContext();

			if (mMode == MODE_CATEGORY) {
				List<Category> list = JsonConverter.newCategories(mJsonObject);

				mUser.getCategoryList().clear();
				mUser.getCategoryList().addAll(list);

				Preferences.updateUser(context, mUser);
			} else if (mMode == MODE_PAYMENT_METHOD) {
				List<PaymentMethod> list = JsonConverter.newPaymentMethods(mJsonObject);

				mUser.getPaymentMethodList().clear();
				mUser.getPaymentMethodList().addAll(list);

				Preferences.updateUser(context, mUser);
			} else if (mMode == MODE_COMPENSATION_TYPE) {
				List<CompensationType> list = JsonConverter.newCompensationTypes(mJsonObject);

				mUser.getCompensationTypes().clear();
				mUser.getCompensationTypes().addAll(list);

				Preferences.updateUser(context, mUser);
			} else if (mMode == MODE_MILEAGE_RATE) {
				List<MileageRate> list = JsonConverter.newMileageRates(mJsonObject);

				mUser.getMileageRates().clear();
				mUser.getMileageRates().addAll(list);

				Preferences.updateUser(context, mUser);
			}

			// Rebuilds the items here so onPostExecute only has to hand them to the adapter.
			mSettingsItems = prepareData();

			return null;
		}

		/**
		 * Skipped once the activity is finishing. Otherwise it replaces the adapter contents,
		 * redraws them and stops the refresh spinner.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			if (!SettingsListActivity.this.isFinishing()) {
				mAdapter.set(mSettingsItems);
				mAdapter.notifyDataSetChanged();

				mPullToRefreshAttacher.setRefreshComplete();
			}
		}
	}

	/* Inner classes */

	public static class ResultData {
		/**
		 * These defaults are what getResult returns when the intent is null or the extras are
		 * missing.
		 */
		public int mode = MODE_UNKNOWN;
		public long id;
		public String name;
        @Nullable
		public String data;
	}
}
