package com.beldetor.qnotelistfree.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.beldetor.qnotelistfree.R;

/**
 * Base class representing a message shown to the user.
 */
public abstract class BaseMessageView extends FrameLayout {

    /**
     * Values stored under getStatusPreferenceName(); only STATE_CONFIRMED is written by this
     * class.
     */
    public static int STATE_NEW = 0;
    public static int STATE_DISCARDED = 1;
    public static int STATE_CONFIRMED = 2;

    private Button okButton = null;
    private Button discardButton = null;

    private OnClickListener okListener = null;
    private OnClickListener discardListener = null;

    /**
     * The onclicklistener of the ok button
     */
    private final OnClickListener internalOkListener =  new OnClickListener() {
        @Override
        public void onClick(View v) {
            onOk();
        }
    };

    /**
     * The onclicklistener of the discard button
     */
    private final OnClickListener internalDiscardListener =  new OnClickListener() {
        @Override
        public void onClick(View v) {
            onDiscard();
        }
    };

    /**
     * Gets the id of the layout to be shown
     */
    protected abstract int getLayoutId();

    public BaseMessageView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Subclasses return false to keep ok and discard from writing a status.
     */
    protected boolean shouldSaveStatus() {
        return true;
    }

    /**
     * A callback method that is called when the user clicks the discard button.
     * Saves the new status to confirmed and invokes external discard listeners.
     */
    protected void onDiscard() {
        // Discard also stores STATE_CONFIRMED, so a discarded message is recorded the same way as
        // a confirmed one.
        if (shouldSaveStatus()) {
            saveStatus(STATE_CONFIRMED);
        }
        // Status is saved before the external listener runs, so it is stored even if the listener
        // removes the view.
        if (discardListener != null) {
            discardListener.onClick(this);
        }
    }

    /**
     * A callback method that is called when the user clicks the ok button.
     * Saves the new status to confirmed and invokes external ok click listeners.
     */
    protected void onOk() {
        if (shouldSaveStatus()) {
            saveStatus(STATE_CONFIRMED);
        }
        if (okListener != null) {
            okListener.onClick(this);
        }
    }

    /**
     * Initialize the views.
     * Inflates the layout, then finds the ok button and discard button and sets their
     * onclicklisteners.
     */
    protected void initViews() {
        // Inflation happens in the base constructor, before subclass fields are initialised;
        // overrides must not rely on their own fields.
        inflate(getContext(), getLayoutId(), this);
        // In the layout editor only the inflated layout is shown; buttons are not wired.
        if (isInEditMode()) return;

        okButton = (Button) findViewById(R.id.ok_button);
        // Either button may be absent from a layout; a missing one is simply not wired.
        if (okButton != null) {
            okButton.setOnClickListener(internalOkListener);
        }
        discardButton = findViewById(R.id.discard_button);
        if (discardButton != null) {
            discardButton.setOnClickListener(internalDiscardListener);
        }
    }

    /**
     * Gets the key that should be used to store the status of the message.
     */
    protected abstract String getStatusPreferenceName();

    /**
     * Written asynchronously through apply(); a read straight afterwards on another path may not
     * see it yet.
     */
    protected void saveStatus(int state) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getStatusPreferenceName(), state);
        editor.apply();
    }

    public void setOnDiscardButtonClicked(OnClickListener discardListener) {
        this.discardListener = discardListener;
    }

    public void setOnOkButtonClicked(OnClickListener okListener) {
        this.okListener = okListener;
    }
}
