/*
 * Shows short toasts whose text is enlarged to the app's big text dimension. The resource overload
 * looks up the string and passes it to the text overload.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import nl.calteria.Declaree.R;

public class SpanToast {
    public static void showText(Context context, CharSequence charSequence) {
        SpannableStringBuilder sizeSpan = SpanUtils.createSizeSpan(context, charSequence, R.dimen.text_big);
        Toast.makeText(context, sizeSpan, Toast.LENGTH_SHORT).show();
    }

    public static void showText(Context context, int resource) {
        showText(context, context.getResources().getString(resource));
    }
}
