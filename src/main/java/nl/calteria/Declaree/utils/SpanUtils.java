/*
 * Wraps text in a size span so that it renders at a size taken from a dimension resource.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

public class SpanUtils {

    public static SpannableStringBuilder createSizeSpan(Context context, int mainTextResource, int sizeResource) {
        return createSizeSpan(context, context.getString(mainTextResource), sizeResource);
    }

    @NonNull
    public static SpannableStringBuilder createSizeSpan(Context context, CharSequence mainText, int sizeResource) {
        SpannableStringBuilder sp;
        // Null text yields an empty builder with no span, so the result is never null.
        if (mainText == null) {
            sp = new SpannableStringBuilder("");
        } else {
            Resources res = context.getResources();
            // getDimension returns pixels as a float, and the cast truncates, so 18.7 becomes 18.
            // AbsoluteSizeSpan with one int argument reads the value as pixels.
            int size = (int) res.getDimension(sizeResource);
            sp = new SpannableStringBuilder(mainText);
            sp.setSpan(new AbsoluteSizeSpan(size), 0, mainText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }
}
