/*
 * A RelativeLayout toolbar of five image buttons (bold, italic, underline, font color and
 * background color) that styles text in an attached StyledEditText. setEditText registers
 * selection and focus listeners. Each event refreshes the buttons' active backgrounds and,
 * depending on the auto-show mode, slides the bar in or out. onMeasure derives how many buttons
 * fit in one group from an exact size, and layoutButtons rewrites the RelativeLayout rules to
 * arrange them. The color buttons hide the keyboard and open a picker through the Callbacks
 * fragment manager, then restore the saved selection and keyboard afterwards. Callbacks may claim
 * any click first.
 */
package com.beldetor.library;

import com.beldetor.qnotelistfree.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import colorbuilder.BackgroundColorPickerBuilder;
import colorbuilder.ColorPickerBuilder;
import colorpicker.dialog.ColorPickerDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class RichEditMarkupBar extends RelativeLayout {

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //    INTERFACE AND ENUM
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public interface Callbacks {
    /**
     * Called when one of the bar's buttons is clicked
     * @param view clicked button
     * @return true if the click was handled and the default action should be skipped
     */
    boolean onButtonClick(View view);

    /**
     * Supplies the manager used to show the color picker dialogs; both color buttons ignore clicks
     * while no callbacks are set.
     */
    FragmentManager getFragmentManager();
  }

  /**
   * OFF shows the bar only through swipes; ON_SELECTION needs focus plus a non-empty selected
   * range; ON_FOCUS needs focus alone.
   */
  public enum AutoShowMode {
    AUTO_SHOW_OFF,
    AUTO_SHOW_ON_SELECTION,
    AUTO_SHOW_ON_FOCUS
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //    MEMBERS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private final int iconSize = 43;
  private final int iconPadding = 43;
  /**
   * Also chooses the slide animations and whether the group size is fitted to the height or the
   * width.
   */
  private int fillOrientation = 0;//0 == horizontal, 1 == vertical
  /**
   * Buttons in creation order, which is the order layoutButtons places them. The raw list is cast
   * to ImageButton on read.
   */
  private final List buttons = new ArrayList();
  /**
   * Buttons per group: stacked per column when horizontal, per row when vertical. It is recomputed
   * in onMeasure.
   */
  private int columns = 1;
  /**
   * Null until setEditText. The button handlers dereference it, so it must be set before any
   * click.
   */
  private StyledEditText editText = null;
  private AutoShowMode autoShowMode = AutoShowMode.AUTO_SHOW_OFF;
  private boolean showOnSwipe = false;
  private boolean darkIcons = false;
  private Callbacks callbacks = null;
  /**
   * Whether the keyboard should be reopened after a color dialog. It is written by hideKeyboard
   * and by the input method's result.
   */
  private boolean keyboardVisible = false;

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //    CONSTRUCTORS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public RichEditMarkupBar( Context context, AttributeSet attrs) {
    super( context, attrs);
    // Buttons are created up front so that their ids exist for findViewById and the layout rules.
    createButtons();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //    PRIVATE METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private boolean isClickIntercepted( View view) {
    if ( callbacks != null) {
      return callbacks.onButtonClick( view);
    }
    return false;
  }

  /**
   * Receives the input method's answer to the hide request issued in hideKeyboard.
   */
  @SuppressLint("ParcelCreator")
  private class IMMResult extends ResultReceiver {
    public int lastResult = InputMethodManager.RESULT_UNCHANGED_HIDDEN;
    public IMMResult() {
      super( null);
    }
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      // For a hide request, a changed state means the keyboard was open and has now closed, so
      // true records that it should come back later.
      keyboardVisible = resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN &&
                        resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN;
      lastResult = resultCode;
    }
  }
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Cleared first so that, if no result ever arrives, the keyboard is not reopened.
    keyboardVisible = false;
    IMMResult resultReceiver = new IMMResult();
    // The result arrives through IMMResult and may set keyboardVisible back to true.
    imm.hideSoftInputFromWindow( editText.getWindowToken(),  0, resultReceiver);
  }
  private void showKeyboardIfNeeded() {
    // Reopens only when the last hide reported that the keyboard was actually shown.
    if ( keyboardVisible) {
      InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput( editText, 0);
    }
  }

  private void updateButtonState( ImageButton button, boolean state) {
    // The active background marks a style that is on at the cursor or selection.
    if ( state == true) {
      button.setBackgroundResource( R.drawable.buttonBackgroundActive);
    } else {
      button.setBackgroundResource( R.drawable.buttonBackground);
    }
  }
  private void showBar() {
    // A horizontal bar slides in from the right; a vertical one slides up from the bottom.
    startAnimation( getFill_Orientation() == 0 ?
                        AnimationUtils.makeInAnimation( getContext(), false) :
                        AnimationUtils.makeInChildBottomAnimation( getContext()));
    setVisibility(View.VISIBLE);
  }

  private void hideBar() {
    startAnimation( getFill_Orientation() == 0 ?
                        AnimationUtils.makeOutAnimation( getContext(), true) :
                        AnimationUtils.loadAnimation( getContext(), R.anim.second_out));
    // Visibility is set after starting the animation, and GONE also frees the bar's space in the
    // parent.
    setVisibility(View.GONE);
  }

  private void refreshButtonStates() {
    // Before an edit text is attached, the buttons keep their current backgrounds.
    if ( editText == null) {
      return;
    }

    updateButtonState( (ImageButton)findViewById( R.id.bold),
                       editText.getBoldState());

    updateButtonState( (ImageButton)findViewById( R.id.italic),
                       editText.getItalicState());

    updateButtonState( (ImageButton)findViewById( R.id.underline),
                       editText.getUnderlinedState());
    // Color buttons are never shown as active.
    updateButtonState( (ImageButton)findViewById( R.id.fontColor),
                       false);
    updateButtonState( (ImageButton)findViewById( R.id.fontBackground),
                       false);
  }
  /**
   * In AUTO_SHOW_OFF showIt stays false, so a visible bar is hidden at the next selection or focus
   * change.
   */
  private void updateVisibility() {
    boolean showIt = false;
    if ( autoShowMode == AutoShowMode.AUTO_SHOW_ON_SELECTION) {
      showIt = editText != null && editText.hasFocus() &&
               editText.getSelectionStart() != editText.getSelectionEnd();
    } else if ( autoShowMode == AutoShowMode.AUTO_SHOW_ON_FOCUS) {
      showIt = editText != null && editText.hasFocus();
    }

    // Only GONE and VISIBLE are acted on, so an INVISIBLE bar is left alone. Showing also
    // reapplies the layout rules.
    if ( showIt && getVisibility() == View.GONE) {
      showBar();
      layoutButtons();
    } else if ( !showIt && getVisibility() == View.VISIBLE) {
      hideBar();
    }
  }

  /**
   * Kept in fields so that setEditText can remove the same instances from an old edit text.
   */
  private final StyledEditText.SelectionListener editTextListener = new StyledEditText.SelectionListener() {
    @Override public void onSelectionChanged2(int start, int end ) {
      refreshButtonStates();
      updateVisibility();
    }
  };
  private final StyledEditText.FocusListener editTextCallback = new StyledEditText.FocusListener() {
    @Override
    public void onFocusChanged2() {
      refreshButtonStates();
      updateVisibility();
    }
  };

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //    PROTECTED METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  protected int dpToPx(float dp) {
    // Adding 0.5 rounds to the nearest pixel; for example, 43 dp at density 1.5 gives 64.5 + 0.5 =
    // 65.
    return (int)(dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
  }
  /**
   * Each button gets the same square size and a fixed id. The ids let refreshButtonStates,
   * setDarkIcons and the layout rules find the buttons. The initial params carry no rules;
   * layoutButtons replaces them.
   */
  protected void createButtons() {
    int buttonHeight = dpToPx(iconSize);
    int buttonWidth = dpToPx(iconSize);

    final ImageButton bold = new ImageButton( getContext());
    bold.setImageResource( R.drawable.bold);
    ViewGroup.MarginLayoutParams params = new LayoutParams( buttonWidth, buttonHeight);
    params.setMargins( 0, 0, 0, 0);
    bold.setLayoutParams( params);
    bold.setId( R.id.bold);
    bold.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the current state at the cursor, then refreshes the button backgrounds.
        if ( !isClickIntercepted( v)) {
          editText.setBoldState( !editText.getBoldState());
          refreshButtonStates();
        }
      }
    });
    buttons.add(bold);
    addView(bold);

    final ImageButton italic = new ImageButton( getContext());
    italic.setImageResource( R.drawable.italic);
    params = new LayoutParams( buttonWidth, buttonHeight);
    italic.setLayoutParams( params);
    italic.setId( R.id.italic);
    italic.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick(View v) {
        if ( !isClickIntercepted( v)) {
          editText.setItalicState( !editText.getItalicState());
          refreshButtonStates();
        }
      }
    });
    buttons.add(italic);
    addView(italic);

    final ImageButton underline = new ImageButton( getContext());
    underline.setImageResource( R.drawable.underline);
    params = new LayoutParams( buttonWidth, buttonHeight);
    underline.setLayoutParams( params);
    underline.setId( R.id.underline);
    underline.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick(View v) {
        if ( !isClickIntercepted( v)) {
          editText.setUnderlinedState( !editText.getUnderlinedState());
          refreshButtonStates();
        }
      }
    });
    buttons.add(underline);
    addView(underline);

    final ImageButton fontColor = new ImageButton( getContext());
    fontColor.setImageResource( R.drawable.fontColor);
    params = new LayoutParams( buttonWidth, buttonHeight);
    fontColor.setLayoutParams( params);
    fontColor.setId( R.id.fontColor);
    fontColor.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick(View v) {
        if ( !isClickIntercepted( v)) {
          // The picker needs the fragment manager from callbacks, so without callbacks the click
          // does nothing.
          if ( callbacks == null) {
            return;
          }
          // The range is saved because the dialog takes focus; both dialog listeners restore it.
          final int selectionStart = editText.getSelectionStart();
          final int selectionEnd = editText.getSelectionEnd();

          ColorPickerBuilder dialog = ColorPickerBuilder.create( getContext(), R.style.colorPicker, 0, 4);
          dialog.setDefaultColor( editText.getDefaultFontColor());
          dialog.setSelectedColor( editText.getFontColor());
          dialog.setListener(new ColorPickerDialogFragment.OnColorSelectedListener() {
            @Override
            public void onMoreColorsClicked() {
            }

            @Override
            public void onColorSelected(int color) {
              // The saved indices may no longer fit if the text changed. The exception is ignored,
              // and the color then applies to whatever is selected now.
              try {
                editText.setSelection(selectionStart, selectionEnd);
              } catch( IndexOutOfBoundsException e) {
                //ignore
              }
              // Restoring before setFontColor keeps the saved range selected when the color is
              // applied.
              editText.setFontColor( color);
              showKeyboardIfNeeded();
            }
          });
          // Dismissal also restores the selection and keyboard, so closing without picking leaves
          // the editor as it was.
          dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              try {
                editText.setSelection(selectionStart, selectionEnd);
              } catch( IndexOutOfBoundsException e) {
                  //ignore
              }
              showKeyboardIfNeeded();
            }
          });
          // The keyboard is hidden before the dialog shows; the result tells showKeyboardIfNeeded
          // whether to bring it back.
          hideKeyboard();
          dialog.show( callbacks.getFragmentManager(), "dash");
        }
      }
    });
    buttons.add(fontColor);
    addView(fontColor);

    final ImageButton fontBackground = new ImageButton( getContext());
    fontBackground.setImageResource( R.drawable.fontBackground);
    params = new LayoutParams( buttonWidth, buttonHeight);
    fontBackground.setLayoutParams( params);
    fontBackground.setId( R.id.fontBackground);
    fontBackground.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick(View v) {
        if ( !isClickIntercepted( v)) {
          if ( callbacks == null) {
            return;
          }
          final int selectionStart = editText.getSelectionStart();
          final int selectionEnd = editText.getSelectionEnd();

          // Same flow as the font color button, but it reads and sets the background color.
          BackgroundColorPickerBuilder dialog = BackgroundColorPickerBuilder.create(getContext(), R.style.colorPicker, 0, 4);
          dialog.setDefaultColor( editText.getDefaultFontBackgroundColor());
          dialog.setSelectedColor( editText.getFontBackgroundColor());
          dialog.setListener(new ColorPickerDialogFragment.OnColorSelectedListener() {
            @Override
            public void onMoreColorsClicked() {
            }

            @Override
            public void onColorSelected(int color) {
              try {
                  editText.setSelection(selectionStart, selectionEnd);
              } catch( IndexOutOfBoundsException e) {
                  //ignore
              }
              editText.setFontBackgroundColor( color);
              showKeyboardIfNeeded();
            }
          });
          dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              try {
                editText.setSelection(selectionStart, selectionEnd);
              } catch( IndexOutOfBoundsException e) {
                //ignore
              }
              showKeyboardIfNeeded();
            }
          });
          hideKeyboard();
          dialog.show( callbacks.getFragmentManager(), "dash");
        }
      }
    });
    buttons.add(fontBackground);
    addView(fontBackground);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //    PUBLIC METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public AutoShowMode getAutoShow() {
    return autoShowMode;
  }

  public Callbacks getCallbacks() {
    return callbacks;
  }
  public boolean getDarkIcons() { return darkIcons; }
  public StyledEditText getEditText() {
    return editText;
  }
  public int getFill_Orientation() {
    return fillOrientation;
  }
  public boolean getShowOnSwipe() {
    return showOnSwipe;
  }
  /**
   * Splits the buttons into groups of columns. Each group's first button is anchored to the parent
   * edge, next to the previous group's first button. The rest follow the previous button within
   * the group. For example, horizontal with columns 2: b0 sits at top left, b1 below it, b2 at top
   * right of b0, b3 below b2, and b4 at top right of b2. Vertical mirrors this into rows going
   * down.
   */
  public void layoutButtons() {
    int height = dpToPx( iconSize);
    int width = dpToPx( iconSize);

    int left = 1;
    int count = 1;
    int previousId = -1;
    for ( int i = 0; i < buttons.size(); i++) {
      LayoutParams params = new LayoutParams( width, height);
      // left == 1 means the current button starts a new group.
      if ( left == 1) {
        //start new row/column
        if ( getFill_Orientation() == 0) {
          params.addRule( RelativeLayout.ALIGN_PARENT_TOP, 1);
          if ( previousId == -1) {
            params.addRule(ALIGN_PARENT_LEFT, 1);
          } else {
            // previousId is the previous group's first button, not the button just before.
            params.addRule(RIGHT_OF, previousId);
          }
        } else {
          params.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 1);
          if ( previousId == -1) {
            params.addRule(ALIGN_PARENT_TOP, 1);
          } else {
            params.addRule(BELOW, previousId);
          }
        }
        previousId = ((ImageButton)buttons.get( i)).getId();
        count = 1;
        // With columns 1, every button starts its own group, giving a single line.
        left = ( count == columns) ? 1 : 0;
      } else {
        if ( getFill_Orientation() == 0) {
          params.addRule( RelativeLayout.ALIGN_PARENT_TOP, 0);
          params.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0);
          // Inside a group, a horizontal layout stacks each button under the one before it and
          // keeps the same left edge.
          params.addRule( RelativeLayout.BELOW, ((ImageButton)buttons.get( i-1)).getId());
          params.addRule( RelativeLayout.ALIGN_LEFT, ((ImageButton)buttons.get( i-1)).getId());
        } else {
          params.addRule( RelativeLayout.ALIGN_PARENT_TOP, 0);
          params.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0);
          params.addRule( RelativeLayout.RIGHT_OF, ((ImageButton)buttons.get( i-1)).getId());
          params.addRule( RelativeLayout.ALIGN_TOP, ((ImageButton)buttons.get( i-1)).getId());
        }
        count++;
        // If columns is 0 or negative, count never matches it, so every button after the first
        // stays in one group.
        if ( count == columns) {
          left = 1;
        } else {
          left = 0;
        }
      }
      params.setMargins( 0, 0, 0, 0);
      // Replaces the params of the existing child, so old rules do not carry over.
      updateViewLayout( (View)buttons.get( i), params);

    }
    requestLayout();
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    // Rules are applied on the first layout and when the size changed; on every pass, the new
    // rules would ask for a layout again each time.
    if ( changed) {
      layoutButtons();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Remembered so that the rules are rewritten only when the group size actually changes.
    int lastColumns = columns;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int height = dpToPx( iconSize);
    int width = dpToPx( iconSize);
    // One third of a button is allowed as slack when fitting the group size.
    int ww = width / 3;
    int hh = height / 3;

    int wPadding = ww;
    int hPadding = hh;
    int hSize = height;
    int wSize = width;
    int paddingWidth = 0;
    int paddingHeight = 0;
    // paddingWidth holds the top and bottom padding and is subtracted from the height;
    // paddingHeight holds the left and right padding and goes with the width.
    paddingWidth = getPaddingTop() + getPaddingBottom();
    paddingHeight = getPaddingLeft() + getPaddingRight();
    if ( getFill_Orientation() == 0) {//horizontal == 0, vertical == 1
      // Only an exact size is used; otherwise columns keeps its last value.
      if ( heightMode == MeasureSpec.EXACTLY) {
        // A third of a button is added as slack before dividing; for example with 86 px buttons, a
        // 28 px slack, zero padding and 200 px gives floor(228/86) = 2.
        columns = (int) Math.floor( (double) (heightSize + hPadding - paddingWidth) / hSize);
      }
    } else {
      if ( widthMode == MeasureSpec.EXACTLY) {
        // For example, width 300 px, 86 px buttons, 28 px slack and no padding give floor(328/86)
        // = 3 buttons per row.
        columns = (int) Math.floor( (double) (widthSize + wPadding - paddingHeight) / wSize);
      }
    }
    // New rules before measuring, so the bar is not measured once with the old groups.
    if ( columns != lastColumns) {
      layoutButtons();
    }
    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Applies at once, which may show or hide the bar right away.
   */
  public void setAutoShow( AutoShowMode autoShow) {
    autoShowMode = autoShow;
    updateVisibility();
  }
  public void setCallbacks( Callbacks newCallbacks) {
    callbacks = newCallbacks;
  }
  /**
   * Works only on a change, and swaps the icons of all five buttons between the dark and normal
   * drawables.
   */
  public void setDarkIcons( boolean set) {
    if ( this.darkIcons != set) {
      this.darkIcons = set;
      ImageButton bold = (ImageButton)findViewById( R.id.bold);
      ImageButton italic = (ImageButton)findViewById( R.id.italic);
      ImageButton underline = (ImageButton)findViewById( R.id.underline);
      ImageButton fontColor = (ImageButton)findViewById( R.id.fontColor);
      ImageButton fontBackground = (ImageButton)findViewById( R.id.fontBackground);

      if ( this.darkIcons) {
        bold.setImageResource( R.drawable.boldDark);
        italic.setImageResource( R.drawable.italicDark);
        underline.setImageResource( R.drawable.underlineDark);
        fontColor.setImageResource( R.drawable.fontColorDark);
        fontBackground.setImageResource( R.drawable.fontBackgroundDark);
      } else {
        bold.setImageResource( R.drawable.bold);
        italic.setImageResource( R.drawable.italic);
        underline.setImageResource( R.drawable.underline);
        fontColor.setImageResource( R.drawable.fontColor);
        fontBackground.setImageResource( R.drawable.fontBackground);
      }
    }
  }
  /**
   * Detaches from the old edit text first so that its events stop driving this bar; passing null
   * detaches completely.
   */
  public void setEditText( StyledEditText newEditText) {
    //remove listeners/callbacks from old edittext
    if ( editText != null) {
      editText.removeSelectionListener( editTextListener);
      editText.removeFocusListener( editTextCallback);
    }

    editText = newEditText;

    //add listeners/callbacks to new edittext
    if ( editText != null) {
      editText.addSelectionListener( editTextListener);
      editText.addFocusListener( editTextCallback);
    }

    updateVisibility(); //Visibility may change if new one was set
    // Button backgrounds follow the new edit text's current styles.
    refreshButtonStates();
  }
  /**
   * Does not relayout; the new orientation applies at the next measure or layout pass, or at
   * layoutButtons.
   */
  public void setFill_Orientation(int fillOrientation) {
    this.fillOrientation = fillOrientation;
  }
  /**
   * Attaches the swipe listener only if an edit text is already set, so call it after setEditText.
   * Setting false leaves the listener in place; each handler checks the flag and then does
   * nothing.
   */
  public void setShowOnSwipe(boolean showOnSwipe) {
    this.showOnSwipe = showOnSwipe;
    if ( editText == null) {
      return;
    }
    if ( showOnSwipe) {
      //setup
      editText.setOnTouchListener( new SwipeTouchListener( getContext()).setRightListener(new SwipeTouchListener.SwipeListener() {
        @Override
        public void onSwipe() {
          if ( !RichEditMarkupBar.this.showOnSwipe) {
            return;
          }
          if ( getVisibility() == View.VISIBLE) {
            hideBar();
          }
        }
      }).setLeftListener( new SwipeTouchListener.SwipeListener() {
        @Override
        public void onSwipe() {
          if ( !RichEditMarkupBar.this.showOnSwipe) {
            return;
          }
          // A left swipe shows the bar only when no range is selected, and reapplies the layout
          // rules.
          if ( getVisibility() == View.GONE && editText.getSelectionStart() == editText.getSelectionEnd()) {
            showBar();
            layoutButtons();
          }
        }
      }));
    }
  }

}
