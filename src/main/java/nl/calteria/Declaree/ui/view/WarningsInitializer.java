/*
 * Builds warning cards from a bill's comment and its violation list and places them at the top of
 * a container. Each card is inflated separately and inserted at position 0, so the violations
 * card, added last, ends up above the comment card. A null or empty comment, or an empty list,
 * adds no card.
 */
package nl.calteria.Declaree.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.Violation;

public class WarningsInitializer {

    private Context mContext;

    public WarningsInitializer(@NonNull Context context) {
        mContext = context;
    }

    public void addWarnings(@Nullable String comment, @NonNull List<Violation> violations,
                            @NonNull ViewGroup rootGroup) {

        // The warnings views are inserted in reverse order

        // Add comment warnings
        if (!TextUtils.isEmpty(comment)) {
            // Inflating without attaching lets addView choose the insert position.
            WarningsView view = (WarningsView) LayoutInflater.from(mContext).inflate(R.layout.view_warnings,
                    rootGroup, false);
            view.setCommentWarnings(comment);
            rootGroup.addView(view, 0);
        }

        // Add violation warnings
        if (violations.size() > 0) {
            WarningsView view = (WarningsView) LayoutInflater.from(mContext).inflate(R.layout.view_warnings,
                    rootGroup, false);
            view.setViolationWarnings(violations);
            rootGroup.addView(view, 0);
        }
    }
}
