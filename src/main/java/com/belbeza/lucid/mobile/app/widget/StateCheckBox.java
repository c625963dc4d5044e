package com.belbeza.lucid.mobile.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.belbeza.lucid.mobile.app.listener.StateSelectionListener;

/**
 * A CheckBox to be used in UI components that deal with states. The StateCheckBox has a state id, and a convenience listener for when it's
 * selected.
 *
 */
@SuppressWarnings("unused")
public class StateCheckBox extends CheckBox implements View.OnClickListener {

    /**
     * Zero until setStateId is called, so an unassigned box reports state id 0 to the listener.
     */
    private int mStateId;
    private StateSelectionListener mStateSelectionListener;

    public StateCheckBox(Context context) {
        super(context);
        // The box registers itself as its own click listener; a later setOnClickListener call
        // replaces this and the state listener stops firing.
        setOnClickListener(this);
    }

    public StateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public StateCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * Runs after CheckBox has toggled, so isChecked() reports the new value the click produced.
     */
    @Override
    public void onClick(View view) {
        if (mStateSelectionListener != null) {
            mStateSelectionListener.onStateSelected(mStateId, isChecked());
        }
    }

    public void setStateId(int stateId) {
        mStateId = stateId;
    }

    public void setStateSelectionListener(StateSelectionListener l) {
        mStateSelectionListener = l;
    }
}
