/*
 * Maintains a single selection across RadioButton children, including buttons wrapped inside other
 * layouts. As children are added, a hierarchy listener gives each button an id and attaches a
 * check handler. Checking a button unchecks the previously recorded id and reports the new id to a
 * CheckedChangeListener. A suppress flag brackets the group's own state changes so the handler
 * ignores them. An optional mode re-reports the current id when its already-checked button is
 * clicked, and layout params fall back to wrap content when XML omits a size.
 */
package com.zalratec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class IRadioGroup extends LinearLayout {

    public interface CheckedChangeListener {

        void onCheckedChanged(IRadioGroup group, int checkedId);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * A missing layout_width or layout_height falls back to wrap content instead of failing,
         * so XML children may leave them out.
         */
        @Override
        protected void setBaseAttributes(TypedArray a,
                int widthAttribute, int heightAttribute) {

            if (a.hasValue(widthAttribute)) {
                width = a.getLayoutDimension(widthAttribute, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttribute)) {
                height = a.getLayoutDimension(heightAttribute, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }

    /**
     * Id of the checked button, or -1 for none.
     */
    private int checkedId = -1;
    private CheckedChangeListener checkedListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Clicking an already-checked RadioButton does not change its state, so no check event fires.
     * When the mode is enabled, this listener re-sends the current id to the listener instead.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (sameCheckedEnabled) {
                if ((view instanceof RadioButton) && (id == checkedId)) {
                    setCheckedId(id);
                }
            }
        }
    };
    /**
     * Installed as the group's real hierarchy listener. An outside listener set through
     * setOnHierarchyChangeListener is forwarded to rather than replacing it.
     */
    private HierarchyChangeDispatcher hierarchyListener;
    private boolean sameCheckedEnabled = false;
    /**
     * Set while the group changes a button's state itself, so that CheckedChangeHandler skips that
     * change.
     */
    private boolean suppressNotify = false;

    public IRadioGroup(Context context) {
        super(context);
        // Only this constructor forces vertical; the XML constructor keeps the orientation given
        // by the attributes.
        setOrientation(VERTICAL);
        initListeners();
    }

    public IRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public void setSameCheckedEnable(boolean enabled) {
        this.sameCheckedEnabled = enabled;
    }

    private void initListeners() {
        checkedChangeListener = new CheckedChangeHandler();
        hierarchyListener = new HierarchyChangeDispatcher();
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        hierarchyListener.delegateListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A checked id recorded while children were added during inflation is re-applied without
        // notifying, then reported through setCheckedId.
        if (checkedId != -1) {
            suppressNotify = true;
            setButtonChecked(checkedId, true);
            suppressNotify = false;
            setCheckedId(checkedId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A checked child replaces the current selection: the old button is unchecked and the new
        // id is reported, all before the child is attached.
        if ((child instanceof RadioButton)) {
            RadioButton button = (RadioButton) child;
            if (button.isChecked()) {
                suppressNotify = true;
                if (checkedId != -1) {
                    setButtonChecked(checkedId, false);
                }
                suppressNotify = false;
                setCheckedId(button.getId());
            }
        } else if (child instanceof ViewGroup) {
            // For a wrapper view, only the last RadioButton found, including nested ones, is
            // treated as the group's button. A wrapper holding no RadioButton is skipped.
            RadioButton button = findRadioButton((ViewGroup) child);
            if ((button != null) && button.isChecked()) {
                suppressNotify = true;
                if (this.checkedId != -1) {
                    setButtonChecked(this.checkedId, false);
                }
                suppressNotify = false;
                setCheckedId(button.getId());
            }
        }
        super.addView(child, index, params);
    }

    /**
     * Depth-first search that returns the last RadioButton in child order, so a nested group's
     * result overrides earlier buttons. Returns null when there is none.
     */
    public RadioButton findRadioButton(ViewGroup parent) {
        int count = parent.getChildCount();
        RadioButton result = null;
        for (int i = 0; i < count; i++) {
            if ((parent.getChildAt(i) instanceof RadioButton)) {
                result = (RadioButton) parent.getChildAt(i);
                continue;
            }
            if ((parent.getChildAt(i) instanceof ViewGroup)) {
                RadioButton nested = findRadioButton((ViewGroup) parent.getChildAt(i));
                if (nested != null) {
                    result = nested;
                }
            }
        }
        return result;
    }

    public void checkRadioButton(int id) {
        // Passing -1 clears the selection. Re-checking the current id returns without notifying.
        if ((id != -1) && (id == checkedId)) {
            return;
        }
        if (checkedId != -1) {
            setButtonChecked(checkedId, false);
        }
        if (id != -1) {
            setButtonChecked(id, true);
        }
        setCheckedId(id);
    }

    public void setCheckedId(int id) {
        checkedId = id;
        if (checkedListener != null) {
            checkedListener.onCheckedChanged(this, this.checkedId);
        }
    }

    public void setCheckedIdWithoutNotify(int id) {
        // Updates the id without calling the listener and without changing any button's state.
        checkedId = id;
    }

    private void setButtonChecked(int checkedId, boolean checked) {
        // findViewById also searches nested children, so wrapped buttons are found. An id that
        // matches a view other than a RadioButton is ignored.
        View view = findViewById(checkedId);
        if ((view != null) && ((view instanceof RadioButton))) {
            ((RadioButton) view).setChecked(checked);
        }
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's own params are accepted.
        return p instanceof LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // -2 is WRAP_CONTENT for both width and height.
        return new LayoutParams(-2, -2);
    }

    private class CheckedChangeHandler implements
            CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button,
                boolean isChecked) {
            // The flag stops the uncheck of the old button from re-entering this handler. Note
            // that only the check event of a button runs this path.
            if (!suppressNotify && isChecked) {
                suppressNotify = true;
                if (checkedId != -1) {
                    setButtonChecked(checkedId, false);
                }
                suppressNotify = false;
                setCheckedId(button.getId());
            }
        }
    }

    private class HierarchyChangeDispatcher implements OnHierarchyChangeListener {

        private OnHierarchyChangeListener delegateListener;

        @Override
        public void onChildViewAdded(View parent, View child) {
            if ((parent == IRadioGroup.this) && ((child instanceof RadioButton))) {
                RadioButton button = (RadioButton) child;
                if (button.getId() == -1) {
                    // A button without an id gets its hash code as its id, so findViewById and
                    // checkedId can refer to it.
                    button.setId(button.hashCode());
                }
                button.setOnCheckedChangeListener(checkedChangeListener);
                button.setOnClickListener(clickListener);
            } else if ((parent == IRadioGroup.this) && (child instanceof ViewGroup)
                    && (findRadioButton((ViewGroup) child) != null)) {
                // For a wrapper, only the last RadioButton found is wired, which matches the
                // choice addView makes.
                RadioButton button = findRadioButton((ViewGroup) child);
                if (button.getId() == -1) {
                    button.setId(button.hashCode());
                }
                button.setOnCheckedChangeListener(checkedChangeListener);
                button.setOnClickListener(clickListener);
            }
            if (delegateListener != null) {
                delegateListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // Detaches the check handler so that a removed button no longer changes the selection.
            if ((parent == IRadioGroup.this) && ((child instanceof RadioButton))) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            } else if ((parent == IRadioGroup.this) && ((child instanceof ViewGroup))
                    && (findRadioButton((ViewGroup) child) != null)) {
                findRadioButton((ViewGroup) child).setOnCheckedChangeListener(null);
            }
            if (this.delegateListener != null) {
                this.delegateListener.onChildViewRemoved(parent, child);
            }
        }
    }
}
