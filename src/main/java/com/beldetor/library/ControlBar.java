/*
 * Provides a frame layout that inflates a layout picked by the subclass, holding ten text buttons
 * and one image button, and turns their clicks into one numbered callback. The constructor reads a
 * boolean styled attribute and hands it to the subclass to choose the layout. It then finds every
 * button and attaches one shared listener. The listener reports indexes 0 to 9 for the text
 * buttons and 10 for the image button.
 */
package com.beldetor.library;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public abstract class ControlBar extends FrameLayout {

    private TextView secondButton = null;
    private TextView thirdButton = null;
    private TextView fourthButton = null;
    private TextView fifthButton = null;
    private TextView sixthButton = null;
    private TextView seventhButton = null;
    private TextView eighthButton = null;
    private TextView ninthButton = null;
    private TextView tenthButton = null;
    private TextView firstButton = null;
    private ImageButton actionButton = null;

    public ControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CONTROL_BAR, 0, 0);
        // The action flag defaults to false when the attribute is absent.
        inflateLayout(a.getBoolean(R.styleable.CONTROL_BAR_USE_ACTION, false));
        a.recycle();
    }

    /**
     * The returned layout must contain every button id looked up below, as text views plus one
     * image button.
     */
    protected abstract int getLayoutId(boolean useAction);

    /**
     * In the layout editor this stops after inflating, so the button fields stay null and no
     * clicks are wired. A layout missing any id makes findViewById return null, and the next
     * setOnClickListener then throws a NullPointerException.
     */
    protected void inflateLayout(boolean useAction) {
        inflate(getContext(), getLayoutId(useAction), this);
        if (isInEditMode())
            return;
        secondButton = (TextView) findViewById(R.id.SECOND_BUTTON);
        secondButton.setOnClickListener(clickListener);
        thirdButton = (TextView) findViewById(R.id.THIRD_BUTTON);
        thirdButton.setOnClickListener(clickListener);
        fourthButton = (TextView) findViewById(R.id.FOURTH_BUTTON);
        fourthButton.setOnClickListener(clickListener);
        fifthButton = (TextView) findViewById(R.id.FIFTH_BUTTON);
        fifthButton.setOnClickListener(clickListener);
        sixthButton = (TextView) findViewById(R.id.SIXTH_BUTTON);
        sixthButton.setOnClickListener(clickListener);
        seventhButton = (TextView) findViewById(R.id.SEVENTH_BUTTON);
        seventhButton.setOnClickListener(clickListener);
        eighthButton = (TextView) findViewById(R.id.EIGHTH_BUTTON);
        eighthButton.setOnClickListener(clickListener);
        ninthButton = (TextView) findViewById(R.id.NINTH_BUTTON);
        ninthButton.setOnClickListener(clickListener);
        tenthButton = (TextView) findViewById(R.id.TENTH_BUTTON);
        tenthButton.setOnClickListener(clickListener);
        firstButton = (TextView) findViewById(R.id.FIRST_BUTTON);
        firstButton.setOnClickListener(clickListener);
        actionButton = (ImageButton) findViewById(R.id.ACTION_BUTTON);
        actionButton.setOnClickListener(clickListener);
    }

    /**
     * Field initialisers run after the superclass constructor but before this constructor's body,
     * so the listener already exists when inflateLayout wires it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity: a tap on the seventh button reports 6, and a view not
            // bound here is ignored.
            if (v == firstButton) {
                onButtonClicked(0);
            } else if (v == secondButton) {
                onButtonClicked(1);
            } else if (v == thirdButton) {
                onButtonClicked(2);
            } else if (v == fourthButton) {
                onButtonClicked(3);
            } else if (v == fifthButton) {
                onButtonClicked(4);
            } else if (v == sixthButton) {
                onButtonClicked(5);
            } else if (v == seventhButton) {
                onButtonClicked(6);
            } else if (v == eighthButton) {
                onButtonClicked(7);
            } else if (v == ninthButton) {
                onButtonClicked(8);
            } else if (v == tenthButton) {
                onButtonClicked(9);
            } else if (v == actionButton) {
                onButtonClicked(10);
            }
        }
    };

    /**
     * Does nothing by default; subclasses override it to act on the index.
     */
    protected void onButtonClicked(int index) {
    }

}
