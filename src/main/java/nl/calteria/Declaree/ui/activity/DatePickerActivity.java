/*
 * Lets the user pick days on a calendar and hands them back to the caller as a sorted long array
 * of millisecond times under the "selected_days" extra. startForResult sends the current days
 * under that same key, and initData reads them. InitTask then finds the views, lets saved state
 * override those days, builds a four-month range with highlighted weekends off the main thread,
 * and fills the picker. After that the date listener keeps mPickedDates in step with the picker.
 * The save action runs validate before returnData, and a count over one asks for confirmation
 * through a MessageDialog whose positive button returns the days.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.utils.ArraysUtils;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.ValidationException;

import org.jetbrains.annotations.NotNull;

public class DatePickerActivity extends SyncHandleActivity implements MessageDialog.MessageDialogListener {

    /**
     * Error ids carried by ValidationException; onSaveClick branches on them, and
     * MULTIPLE_DATA_PICKED is also the confirmation dialog's action id.
     */
    private final static int WRONG_DATA_PICKED = 1;
    private final static int MULTIPLE_DATA_PICKED = 2;

    /**
     * Picked days as epoch millisecond values. initData, restoreState and onPostExecute replace
     * the list object, and the date listener changes it in place.
     */
    private List<Long> mPickedDates = new ArrayList<Long>();

    private CalendarPickerView mPickerView;

    private ProgressBar mProgressBar;

    /**
     * Sends selectedDates as a long array under "selected_days", the key that initData reads and
     * returnData answers with.
     */
    public static void startForResult(@NotNull Activity activity, int requestCode, @NotNull List<Long> selectedDates) {
        Intent intent = new Intent(activity, DatePickerActivity.class);
        intent.putExtra("selected_days", ArraysUtils.toLongArray(selectedDates));

        activity.startActivityForResult(intent, requestCode);
    }

    @NotNull
    public static List<Long> getResult(@Nullable Intent intent) {
        List<Long> result = new ArrayList<Long>();

        if (intent != null) {
            long[] selectedDays = intent.getLongArrayExtra("selected_days");
            if (selectedDays != null) {
                result.addAll(ArraysUtils.asLongList(selectedDays));
            }
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_date_picker);

        // initData runs before initView, because the task's onPreExecute may then overwrite the
        // intent's days with saved ones, so after recreation the saved days win.
        initActionBar();
        initData();
        initView(savedInstanceState);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setTitle(SpanUtils.createSizeSpan(this, R.string.date, R.dimen.text_big));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                cancelDataSelection();
                result = true;
                break;
            case R.id.actionSave:
                onSaveClick();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void cancelDataSelection() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Exactly one picked day is returned at once; any validation failure turns into a dialog and
     * the activity stays open.
     */
    private void onSaveClick() {
        try {
            validate();
            returnData();
        } catch (ValidationException ve) {
            int errorId = ve.getErrorId();

            switch (errorId) {
                case WRONG_DATA_PICKED:
                    showMessageDialog(ve.getTitle(), ve.getMessage());
                    break;
                case MULTIPLE_DATA_PICKED:
                    showValidationDialog();
                    break;
                default:
                    //do nothing
            }
        }
    }

    /**
     * Checks run in order: none picked and more than 30 picked are hard errors with a message,
     * while 2 to 30 raise MULTIPLE_DATA_PICKED, which only asks for confirmation. Example: 31 days
     * fail the second check before the third is reached.
     */
    private void validate() throws ValidationException {
        int countOfPickedDates = mPickedDates.size();

        if (countOfPickedDates == 0) {
            throw new ValidationException(WRONG_DATA_PICKED,
                    getString(R.string.SELECT_AT_LEAST_ONE_DATE),
                    getString(R.string.YOU_NEED_TO_SELECT_AT_LEAST_ONE_DATE));
        }

        if (countOfPickedDates > 30) {
            throw new ValidationException(WRONG_DATA_PICKED,
                    getString(R.string.TOO_MANY_DATES_SELECTED),
                    getString(R.string.YOU_CAN_SELECT_AT_MOST_DATES));
        }

        if (countOfPickedDates > 1) {
            throw new ValidationException(MULTIPLE_DATA_PICKED);
        }
    }

    private void returnData() {
        // Sorting the millisecond values orders the days from earliest to latest, whatever order
        // they were tapped in.
        Collections.sort(mPickedDates);

        Intent data = new Intent();
        data.putExtra("selected_days", ArraysUtils.toLongArray(mPickedDates));

        setResult(RESULT_OK, data);
        finish();
    }

    private void initData() {
        // Without the extra the list stays the empty one created with the field.
        long[] selectedDays = getIntent().getLongArrayExtra("selected_days");
        if (selectedDays != null) {
            mPickedDates = ArraysUtils.asLongList(selectedDays);
        }
    }

    private void initView(Bundle savedInstanceState) {
        new InitTask(savedInstanceState).execute();
    }


    /**
     * Started once per onCreate; onPreExecute runs on the calling thread inside execute(), so
     * views are looked up and state restored before onCreate returns.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Range and weekend list are computed in doInBackground and read in onPostExecute on the
         * main thread.
         */
        Calendar end;
        Calendar start;
        List<Date> highlightedDays;

        Bundle bundle;

        private InitTask(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        protected void onPreExecute() {
            mPickerView = (CalendarPickerView) findViewById(R.id.pickerView);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

            restoreState(bundle);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // start is the first day of the month two months back and end the first day of the
            // month two months ahead, both keeping the current time of day. Example: opened on any
            // day of May, start falls on 1 March and end on 1 July.
            start = Calendar.getInstance();
            start.add(Calendar.MONTH, -2);
            start.set(Calendar.DATE, start.getActualMinimum(Calendar.DATE));

            end = Calendar.getInstance();
            end.add(Calendar.MONTH, 2);
            end.set(Calendar.DATE, end.getActualMinimum(Calendar.DATE));

            // createHighlightedDates also moves end back 30 seconds, and that moved end is what
            // onPostExecute passes to the picker.
            highlightedDays = createHighlightedDates(start, end);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mPickerView.init(start.getTime(), end.getTime())
                    .inMode(CalendarPickerView.SelectionMode.MULTIPLE)
                    .withSelectedDates(ArraysUtils.asDateList(mPickedDates))
                    .withHighlightedDates(highlightedDays);

            // Read back from the picker so the list matches the picker's own selection. The
            // listener is set only afterwards, so the initial selection does not pass through it.
            mPickedDates = ArraysUtils.asLongList(mPickerView.getSelectedDates());
            mPickerView.setOnDateSelectedListener(mDateSelectedListener);

            // The picker is shown only after init; until then the progress bar is visible.
            mProgressBar.setVisibility(View.GONE);
            mPickerView.setVisibility(View.VISIBLE);

        }

    }

    // Collects every Saturday and Sunday between start and end
    private List<Date> createHighlightedDates(Calendar start, Calendar end) {
        // Works on a copy of start, stepped a day at a time to the first Saturday. Each loop pass
        // then adds that Saturday, adds the following Sunday only if it is still before end, and
        // jumps six days to the next Saturday. Example: from a Wednesday start it moves to the
        // Saturday three days later.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start.getTimeInMillis());

        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        List<Date> highlightedDays = new ArrayList<Date>();
        // end is the caller's Calendar, so InitTask sees this 30-second step back too. Without it,
        // a Saturday on end's own date, whose time is start's time of day and so a few
        // milliseconds before end, would be added.
        end.add(Calendar.SECOND, -30);

        while (calendar.before(end)) {
            highlightedDays.add(new Date(calendar.getTimeInMillis()));
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            if (calendar.before(end)) {
                highlightedDays.add(new Date(calendar.getTimeInMillis()));
            }
            calendar.add(Calendar.DAY_OF_WEEK, 6);
        }
        return highlightedDays;
    }

    /**
     * Keeps mPickedDates in step with taps once onPostExecute has registered it.
     */
    private CalendarPickerView.OnDateSelectedListener mDateSelectedListener = new CalendarPickerView.OnDateSelectedListener() {
        @Override
        public void onDateSelected(Date date) {
            mPickedDates.add(date.getTime());
        }

        @Override
        public void onDateUnselected(Date date) {
            // Removes the element equal to the day's time, by equality and not by index; nothing
            // changes if it is absent.
            mPickedDates.remove(Long.valueOf(date.getTime()));
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under "picked_days", a key separate from the intent's, and read back by
        // restoreState.
        outState.putLongArray("picked_days", ArraysUtils.toLongArray(mPickedDates));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Also done in onPreExecute with the onCreate bundle; this call sets the list again from
        // the same saved array.
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long[] pickedDays = savedInstanceState.getLongArray("picked_days");
            mPickedDates = ArraysUtils.asLongList(pickedDays);
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after state was saved; a dialog added
     * then is not restored with the screen.
     */
    private void showMessageDialog(String title, String message) {
        DialogFragment messageDialog = new MessageDialog.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok))
                .build();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(messageDialog, "MessageDialog");
        ft.commitAllowingStateLoss();
    }

    private void showValidationDialog() {
        // The action id lets onPositiveButtonClick tell this confirmation apart; the message has
        // the current count formatted into it.
        MessageDialog messageDialog = new MessageDialog.Builder()
                .setActionID(MULTIPLE_DATA_PICKED)
                .setTitle(getString(R.string.MULTIPLE_DATES_SELECTED))
                .setMessage(String.format(getString(R.string.YOU_SELECTED_MULTIPLE_DATES), mPickedDates.size()))
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.Cancel))
                .build();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(messageDialog, "MessageDialog");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPositiveButtonClick(MessageDialog dialogFragment) {
        // Only a dialog carrying MULTIPLE_DATA_PICKED leads to returning the days.
        if (dialogFragment.getActionId() == MULTIPLE_DATA_PICKED) {
            returnData();
        }
    }

    @Override
    public void onNegativeButtonClick(MessageDialog dialogFragment) {

    }

}
