/*
 * A vertical card that shows a title and a message, filled either from a free-text comment or from
 * a list of violations. Every constructor inflates the same merged layout and caches the two text
 * views, so the setters can be called right after construction.
 */
package nl.calteria.Declaree.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.Violation;

public class WarningsView extends LinearLayout {

    private TextView mTxtWarningsTitle;
    private TextView mTxtWarningsMessage;

    public WarningsView(Context context) {
        super(context);
        initViews(context);
    }

    public WarningsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WarningsView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initViews(context);
    }

    private void initViews(Context context) {
        // With a merge layout and attachToRoot true, the title and message views become direct
        // children of this layout.
        LayoutInflater.from(context).inflate(R.layout.merge_warnings, this, true);
        mTxtWarningsTitle = (TextView) findViewById(R.id.txtWarningsTitle);
        mTxtWarningsMessage = (TextView) findViewById(R.id.txtWarningsMessage);
    }

    public void setViolationWarnings(@NonNull List<Violation> violations) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < violations.size(); i++) {
            Violation item = violations.get(i);
            String description = item.getDescription();
            b.append("\u2022 ");
            b.append(description);
            // The newline goes only between items, so two violations give two bullet lines with no
            // trailing newline. An empty list gives an empty message under the violations title.
            if (i != violations.size() - 1) {
                b.append("\n");
            }
        }
        setWarningsTitle(getContext().getString(R.string.Bill_violations));
        setWarningsMessage(b.toString());
    }

    public void setCommentWarnings(@Nullable String comment) {
        setWarningsTitle(getContext().getString(R.string.Comment));
        setWarningsMessage(comment);
    }

    public void setWarningsTitle(String title) {
        mTxtWarningsTitle.setText(title);
    }

    public void setWarningsMessage(String message) {
        mTxtWarningsMessage.setText(message);
    }
}
