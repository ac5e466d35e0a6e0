/*
 * Shows a vertical stack of inflated tag rows, one per level, where each row's view id is its
 * level number. addOrUpdateTag creates a row the first time a level is seen and otherwise only
 * rewrites its two texts. mIndexes records the ids that were added, and setEnabled and
 * clearChildTags walk that list to find rows by id. Clicking a row reports its level to the
 * registered listener, if there is one.
 */
package nl.calteria.Declaree.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;

public class TagView extends LinearLayout {

	private int mTagItem = R.layout.tag_level_view_item;
	private TagLevelClickListener mTagLevelClickListener;
	/**
	 * Level ids of the rows currently added, in the order they were first added.
	 */
	private List<Integer> mIndexes = new ArrayList<>();

	public TagView(Context context) {
		super(context);
		initView();
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context.obtainStyledAttributes(attrs, R.styleable.TagView));
		initView();
	}

	public TagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context.obtainStyledAttributes(attrs, R.styleable.TagView, defStyle, 0));
		initView();
	}

	private void initAttributes(TypedArray attributes) {
		if (attributes != null) {
			int N = attributes.getIndexCount();
			for (int i = 0; i < N; i++) {
				int attr = attributes.getIndex(i);
				// First attribute of the TagView styleable: the tag item layout
				if (attr == R.styleable.TagView_tagItem) {
					mTagItem = attributes.getResourceId(attr, R.layout.tag_level_view_item);
					break;
				}
			}
			// The typed array is given back to the framework here and must not be read afterwards.
			attributes.recycle();
		}
	}

	private void initView() {
		this.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		for (int i = 0; i < mIndexes.size(); i++) {
			Integer value = mIndexes.get(i);
			final View view = findViewById(value);
			if (view != null) {
				view.setEnabled(enabled);
			}
		}
	}

	public void clearChildTags(int index) {
		for (int i = 0; i < mIndexes.size(); i++) {
			Integer value = mIndexes.get(i);
			if (value > index) {
				// remove(i) takes a list position here, not a value; the i-- below re-checks the
				// element that shifts into that slot. For levels [0, 1, 2], clearChildTags(0)
				// removes rows 1 and 2 and keeps row 0.
				mIndexes.remove(i);
				final View view = findViewById(value);
				if (view != null) {
					removeView(view);
				}
				i--;
			}
		}
	}

	public void addOrUpdateTag(final int index, String levelName, String tagName) {
		View view = findViewById(index);
		if (view == null) {
			// Inflating with attachToRoot false returns the row itself, so its id and click
			// listener can be set before addView.
			view = LayoutInflater.from(this.getContext()).inflate(mTagItem, this, false);
			view.setId(index);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mTagLevelClickListener != null) {
						// Reports the level captured when the row was created, not anything read
						// from the clicked view.
						mTagLevelClickListener.onClick(index);
					}
				}
			});
			this.addView(view);
			mIndexes.add(index);
		}

		final TextView txtName = (TextView) view.findViewById(R.id.txtName);
		txtName.setText(levelName);
		final TextView txtValue = (TextView) view.findViewById(R.id.txtValue);
		txtValue.setText(tagName);
	}

	public void setTagLevelClickListener(final TagLevelClickListener tagLevelClickListener) {
		mTagLevelClickListener = tagLevelClickListener;
	}

	public interface TagLevelClickListener {
		void onClick(final int level);
	}
}
