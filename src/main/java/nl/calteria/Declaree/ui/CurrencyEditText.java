/*
 * A text field for money amounts that switches between an edit mode and a display mode as it gains
 * and loses focus. On focus the currency view is hidden, a zero amount is cleared so typing starts
 * empty, and the keyboard opens. On losing focus or on the Done action the text is parsed and
 * rewritten with two decimals, and the currency view shows again. A comma is read as the decimal
 * point, and initView must be called to attach the listeners, or none of this switching happens.
 */
package nl.calteria.Declaree.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import nl.calteria.Declaree.utils.log.L;

import org.jetbrains.annotations.Nullable;

public class CurrencyEditText extends EditText implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * DecimalFormat uses the default locale's symbols, so 12.5 may show as "12,50";
     * getCleanedStringValue turns the comma back into a dot before parsing.
     */
    private static final DecimalFormat format = new DecimalFormat("0.00");

    /**
     * May be null; showCurrencyView and hideCurrencyView check for that.
     */
    private View mEuroView;

    public CurrencyEditText(Context context) {
        super(context);
    }

    public CurrencyEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CurrencyEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void initView(@Nullable View euroView) {
        mEuroView = euroView;
        setOnFocusChangeListener(this);
        setOnEditorActionListener(this);
    }

    public void setValue(@Nullable Double value) {
        // Double.equals compares doubleToLongBits values, which map every NaN to one pattern, so
        // this catches NaN where == would not; null and NaN both show as 0.00.
        if (value == null || value.equals(Double.NaN)) {
            value = 0.00;
        }

        setText(format.format(value));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isEditorActionHandled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_DONE) {
            toggleViewMode();
            hideKeyboard();
            // clearFocus fires onFocusChange with false, which runs toggleViewMode a second time;
            // reformatting "12,50" gives "12,50" again, so nothing changes.
            clearFocus();

            // Returning true consumes the action so the keyboard's default Done handling does not
            // also run.
            isEditorActionHandled = true;
        }

        return isEditorActionHandled;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            toggleEditMode();
        } else {
            toggleViewMode();
        }
    }

    private void toggleEditMode() {
        hideCurrencyView();

        // The cursor goes to the end of the current text before that text may be cleared below.
        setSelection(getText().length());

        try {
            String formattedValue = getCleanedStringValue();

            double value = Double.parseDouble(formattedValue);

            // Example: "0,00" becomes "0.00", parses to 0, and the field is emptied; text that is
            // not a number is left as it is and only logged.
            if (value == 0) {
                setText(null);
            }
        } catch (NumberFormatException e) {
            L.d(e.toString());
        }

        showKeyboard();
    }

    private void toggleViewMode() {
        showCurrencyView();

        try {
            String formattedValue = getCleanedStringValue();

            double value = Double.parseDouble(formattedValue);

            setText(format.format(value));
        } catch (NumberFormatException e) {
            // Empty or non-numeric text becomes 0.00 when leaving edit mode.
            setText(format.format(0));
        }
    }

    /**
     * Returns 0 for empty or unparseable text; "1.234,5" cleans to "1.234.5", which fails to parse
     * and yields 0.
     */
    public double getValue() {
        double value = 0;

        try {
            String formattedValue = getCleanedStringValue();
            value = Double.parseDouble(formattedValue);
        } catch (NumberFormatException e) {
            L.d(e.toString());
        }

        return value;
    }

    private String getCleanedStringValue() {
        return getText().toString().trim().replaceAll(",", ".");
    }

    private void showCurrencyView() {
        if (mEuroView != null) {
            mEuroView.setVisibility(VISIBLE);
        }
    }

    private void hideCurrencyView() {
        if (mEuroView != null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout, so nearby views do
            // not move while editing.
            mEuroView.setVisibility(INVISIBLE);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
