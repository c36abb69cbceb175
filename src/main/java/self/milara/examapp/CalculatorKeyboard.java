/*
 * Wraps a KeyboardView in the host activity as an on-screen calculator keyboard and coordinates it
 * with the system soft keyboard. The constructor binds the view and a first key layout, setLayout
 * swaps layouts for each screen, and registerEditText wires one EditText so touch and focus events
 * show or hide the keyboards and key presses edit that field. The two public flags are read once
 * during registration and again inside the listeners when events arrive, so callers set them
 * before registerEditText, and later changes still affect touch and focus handling.
 */
package self.milara.examapp;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/* package */
class CalculatorKeyboard {

    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    /**
     * When true, registration and focus gain hide the custom keyboard and the soft keyboard; when
     * false they call showCalculatorKeyboard if the view is not already visible.
     */
    public Boolean defaultHideKeyboard = true;
    /**
     * Chooses the keyboard: true lets showCalculatorKeyboard reveal the KeyboardView and makes
     * touches swap the soft keyboard for it; false keeps the KeyboardView gone and asks the window
     * for system soft input.
     */
    public Boolean defaultCustomKeyBoard = false;

    public CalculatorKeyboard(Activity host, int viewid, int layoutid) {
        // Starts with the system soft input hidden for the host window; registerEditText may later
        // switch the mode to visible.
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mHostActivity = host;
        mKeyboardView = (KeyboardView)mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false); // NOTE Do not show the preview balloons
        mKeyboardView.bringToFront();
    }

    /**
     * Builds a new Keyboard from the layout resource on each call and puts it on the existing
     * view, so one view serves each fragment's key layout.
     */
    public void setLayout(int layoutid) {
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
    }

    public boolean isCalculatorKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Reveals and enables the view only when defaultCustomKeyBoard is true; otherwise it forces
     * the view gone and disabled.
     */
    public void showCalculatorKeyboard() {
        if(defaultCustomKeyBoard)
        {
            mKeyboardView.setVisibility(View.VISIBLE);
            mKeyboardView.setEnabled(true);
        }
        else
        {
            mKeyboardView.setVisibility(View.GONE);
            mKeyboardView.setEnabled(false);
        }
    }

    /**
     * Closes both input surfaces: the custom view is hidden and disabled, then the system soft
     * keyboard is dismissed.
     */
    public void hideCalculatorKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's content root, so a soft keyboard open anywhere
        // in that window is dismissed, whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(mHostActivity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public void showSoftKeyBoard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager)mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT );
    }


    public void registerEditText(final EditText editText) {
        if (editText == null)
            return;

            // With the system keyboard in use, the window is asked to show soft input; otherwise
            // soft input is requested for this field, and the touch handler later hides it in
            // favour of the custom keyboard.
            if(!defaultCustomKeyBoard)
                mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            else {
                InputMethodManager inputMethodManager = (InputMethodManager) mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }

        // Disable the text selection action mode
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        });
        // Together with the action-mode callback that refuses to create a mode, this blocks
        // long-press selection and the copy and paste menu on the field.
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Custom keyboard buttons
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Forwards the event to the view's own handling first, so focus and cursor
                // placement still happen even though the listener returns true.
                view.onTouchEvent(event);

                // With the custom keyboard, each touch event hides the system keyboard, shows the
                // cursor and shows the custom keyboard.
                if(defaultCustomKeyBoard)
                {
                    hideSoftKeyboard();
                    editText.setCursorVisible(true);
                    showCalculatorKeyboard();
                }
                return true; // Consume touch event
            }

        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Runs on both gain and loss of focus and re-points the shared keyboard's action
                // listener at this field each time, so keys edit whichever registered field last
                // changed focus.
                final EditText text = (EditText) v;
                // Register the onClick listeners.

                mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {

                    // Key layouts must use these exact codes; any other code is ignored in onKey.
                    public static final int CodeDelete = Keyboard.KEYCODE_DELETE;
                    public static final int CodeClear = 56000;

                    public void onKey(int primaryCode, int[] keyCodes) {

                        Editable editable = text.getText();

                        // Delete removes the one character before the selection start; for example
                        // "x+1" with the cursor at 3 becomes "x+". At position 0, or with no
                        // selection (start of -1), nothing happens.
                        if (primaryCode == CodeDelete) {
                            int start = text.getSelectionStart();
                            if (editable != null && start > 0)
                                editable.delete(start - 1, start);
                        } else if (primaryCode == CodeClear) {
                            if (editable != null)
                                editable.clear();
                        }
                    }

                    public void onPress(int primaryCode) {
                        mKeyboardView.showContextMenu();
                    }

                    public void onRelease(int primaryCode) {
                    }

                    // Inserts the key's text at the selection start; a selected range is not
                    // replaced.
                    public void onText(CharSequence sequence) {
                        int start = text.getSelectionStart();
                        text.getText().insert(start, sequence.toString());
                    }

                    @Override
                    public void swipeLeft() {
                    }

                    @Override
                    public void swipeRight() {
                    }

                    @Override
                    public void swipeDown() {
                    }

                    @Override
                    public void swipeUp() {
                    }
                });

                // Focus gain follows defaultHideKeyboard, while focus loss always closes both
                // keyboards.
                if (hasFocus) {
                    if(defaultHideKeyboard)
                        hideCalculatorKeyboard();
                    else {
                        if (!isCalculatorKeyboardVisible())
                            showCalculatorKeyboard();
                    }
                }
                else
                {
                    hideCalculatorKeyboard();
                }
            }

        });
        // Show custom keyboard
        if(defaultHideKeyboard)
            hideCalculatorKeyboard();
        else {
            // At registration the same rule as focus gain sets the initial state; with
            // defaultCustomKeyBoard false this call still leaves the view gone.
            if (!isCalculatorKeyboardVisible())
                showCalculatorKeyboard();
        }
    }
}
