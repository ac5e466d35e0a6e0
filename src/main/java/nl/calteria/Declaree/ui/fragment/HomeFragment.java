/*
 * Home screen with buttons for the expense list, adding an expense and reports, each routed
 * through onClick to an activity launch. initView runs once the activity exists, because the
 * buttons are looked up in the activity's view tree. It sends a missing stored user to an app
 * restart, switches to an expired-account look, and hides reports in legacy mode. The add button
 * opens a dialog whose entries depend on the user's mileage and compensation settings, and each
 * entry starts an add-mode expense screen.
 */
package nl.calteria.Declaree.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.ui.activity.BaseExpenseActivity;
import nl.calteria.Declaree.ui.activity.BaseResourceExpenseActivity;
import nl.calteria.Declaree.ui.activity.BillDetailActivity;
import nl.calteria.Declaree.ui.activity.BillListActivity;
import nl.calteria.Declaree.ui.activity.CompensationActivity;
import nl.calteria.Declaree.ui.activity.MileageActivity;
import nl.calteria.Declaree.ui.activity.ReportsListActivity;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

public class HomeFragment extends Fragment implements View.OnClickListener {
	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_home, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("Fragment created: " + getClass().getName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.d("Fragment destroyed: " + getClass().getName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnExpenses:
				startBillListActivity();
				break;
			case R.id.btnAddBill:
				showAddImageDialog();
				break;
			case R.id.btnReports:
				startReportsActivity();
				break;
		}
	}

	// ////////////////
	// Private method
	// ////////////////

	private void initView() {
		// Buttons are looked up in the activity's view hierarchy, so this must run after the
		// fragment's layout is attached, which is why onActivityCreated calls it.
		getActivity().findViewById(R.id.btnExpenses).setOnClickListener(this);
		getActivity().findViewById(R.id.btnAddBill).setOnClickListener(this);

		User user = Preferences.getUser(getActivity());
		// Without a stored user the app restarts, and the reports button never gets its listener.
		if (user == null) {
			IntentUtils.restartApplication(getActivity().getApplicationContext());
			return;
		}

		// This runs before the legacy check, so in legacy mode the reports button is first greyed
		// here and then hidden.
		if (user.isExpired()) {
			initExpiredMode();
		}

		Settings settings = user.getSettings();
		if (settings.isLegacyModeEnabled()) {
			getActivity().findViewById(R.id.btnReports).setVisibility(View.GONE);
		} else {
			getActivity().findViewById(R.id.btnReports).setOnClickListener(this);
		}
	}

	private void initExpiredMode() {
		// The comment block is inflated from its stub only for an expired account. Add is
		// disabled, while expenses and reports only get a grey background.
		ViewStub stubComment = (ViewStub) getView().findViewById(R.id.stubComment);
		ViewGroup viewItemComment = (ViewGroup) stubComment.inflate();

		getActivity().findViewById(R.id.btnAddBill).setEnabled(false);
		getActivity().findViewById(R.id.btnExpenses).setBackgroundResource(R.drawable.btn_grey_disabled);
		getActivity().findViewById(R.id.btnReports).setBackgroundResource(R.drawable.btn_grey_disabled);

		TextView txtTitle = (TextView) viewItemComment.findViewById(R.id.txtCommentTitle);
		txtTitle.setText(R.string.account_has_expired);

		TextView txtComment = (TextView) viewItemComment.findViewById(R.id.txtComment);
		txtComment.setText(R.string.you_can_no_longer_add);
	}

	private void showAddImageDialog() {
		boolean hasCompensation = false;
		boolean hasMileageExpense = false;
		User user = Preferences.getUser(getActivity());
		Settings settings = user.getSettings();

		// Compensation counts only when it is enabled and the user has at least one type, and a
		// null list counts as none.
		if (settings.isCompensationEnabled()) {
			if (user.getCompensationTypes() != null && user.getCompensationTypes().size() > 0) {
				hasCompensation = true;
			}
		}

		if (settings.isMileageEnabled()) {
			if (user.getMileageRates().size() > 0) {
				hasMileageExpense = true;
			}
		}

		// The base list is photo, gallery, cancel. Mileage takes slot 2 and pushes compensation to
		// 3, and without mileage compensation sits at 2. With both: photo, gallery, mileage,
		// compensation, cancel (length 5, cancel at 4). With compensation only: photo, gallery,
		// compensation, cancel (length 4, cancel at 3).
		int length = 3;
		int idOfCancelPosition = 2;
		int indexOfCompensationAndMileage = 3;
		if (hasMileageExpense) {
			length += 1;
			idOfCancelPosition += 1;
		} else {
			indexOfCompensationAndMileage -= 1;
		}

		if (hasCompensation) {
			length += 1;
			idOfCancelPosition += 1;
		}

		final int indexOfCompensation = indexOfCompensationAndMileage;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		CharSequence[] items = new CharSequence[length];
		items[0] = SpanUtils.createSizeSpan(getActivity(), R.string.Take_photo, R.dimen.text_big);
		items[1] = SpanUtils.createSizeSpan(getActivity(), R.string.Choose_Photo, R.dimen.text_big);
		items[idOfCancelPosition] = SpanUtils.createSizeSpan(getActivity(), R.string.Cancel, R.dimen.text_big);

		if (hasCompensation) {
			items[indexOfCompensation] = SpanUtils.createSizeSpan(getActivity(), R.string.Compensation, R.dimen.text_big);
		}
		if (hasMileageExpense) {
			items[2] = SpanUtils.createSizeSpan(getActivity(), R.string.mileage_axpense, R.dimen.text_big);
		}

		final boolean finalHasMileageExpense = hasMileageExpense;
		final boolean finalHasCompensation = hasCompensation;
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel and any other unmatched index only close the dialog.
				dialog.dismiss();

				if (which == 0) {
					startAddBillActivity(BaseResourceExpenseActivity.REQUEST_IMAGE_FROM_CAMERA);
				} else if (which == 1) {
					startAddBillActivity(BaseResourceExpenseActivity.REQUEST_IMAGE_FROM_GALLERY);
				} else if (which == 2 && finalHasMileageExpense) {
					startMileageActivity();
				} else if (which == indexOfCompensation && finalHasCompensation) {
					startCompensationActivity();
				}
			}
		});

		builder.show();
	}

	private void startAddBillActivity(int requestImage) {
		Intent intent = new Intent(getActivity(), BillDetailActivity.class);
		// The extras tell BillDetailActivity to open in add mode and where to take the image from,
		// with the camera or gallery request code.
		intent.putExtra("EXTRAS_REQUEST_IMAGE", requestImage);
		intent.putExtra("EXTRAS_MODE", BaseExpenseActivity.MODE_ADD);
		startActivity(intent);
	}

	private void startMileageActivity() {
		Intent intent = new Intent(getActivity(), MileageActivity.class);
		intent.putExtra("EXTRAS_MODE", BaseExpenseActivity.MODE_ADD);
		startActivity(intent);
	}

	private void startCompensationActivity() {
		Intent intent = new Intent(getActivity(), CompensationActivity.class);
		intent.putExtra("EXTRAS_MODE", BaseExpenseActivity.MODE_ADD);
		startActivity(intent);
	}

	private void startBillListActivity() {
		Intent intent = new Intent(getActivity(), BillListActivity.class);
		startActivity(intent);
	}

	private void startReportsActivity() {
		Intent intent = new Intent(getActivity(), ReportsListActivity.class);
		startActivity(intent);
	}
}
