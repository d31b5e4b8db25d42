/*
 * Connects a native caller's text-input requests to the Android soft keyboard. The static acquire
 * turns native keyboard, capitalization and return-key codes into InputType and EditorInfo values.
 * The instance acquire then builds a new, nearly invisible EditText on the UI thread, puts it in
 * m_keyboardLayout, focuses it and shows the keyboard. TextInputWrapper watches that field: an
 * edit that fails the supplied regex is reverted, valid text goes to native changed with the
 * current acquire id, and the chosen return action calls enterKey. The constructor must run before
 * acquire or release, because both static methods reach the instance through s_textView.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextView {
	final static String TAG = TextView.class.getSimpleName();

	/**
	 * Field that tells the activity when Back is pressed while the field has the keyboard.
	 */
	public class EditText extends android.widget.EditText {
		public EditText(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// The default pre-IME handling runs first, and its result is returned unchanged, so
			// the activity hook does not consume the key.
			boolean result = super.onKeyPreIme(keyCode, event);
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				m_activity.editTextOnBackKey();
			}
			return result;
		}

		/**
		 * Positions the field by margins. It needs RelativeLayout.LayoutParams, so the view must
		 * already be added to a RelativeLayout. The bottom margin keeps the field's bottom edge at
		 * y + h: with screenHeight 1920, y 400 and h 50, bottomMargin is 1470.
		 */
		public void setSize(int x, int y, int w, int h) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.leftMargin = x;
			params.topMargin = y;
			params.bottomMargin = Activity.screenHeight - (y + h);
			params.width = w;
			params.height = h;
			
			params.alignWithParent = true;
			// With the field anchored bottom-left, the bottom and left margins fix its place.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			setLayoutParams(params);
		}
	}

	/**
	 * One instance is shared by every acquire, and each acquire resets pattern, ime_action and
	 * text.
	 */
	public class TextInputWrapper implements TextWatcher, android.widget.TextView.OnEditorActionListener {
		public String text;
		public int ime_action;
		public Pattern pattern;

		@Override
		public void afterTextChanged(Editable s) {
			// matches() needs the whole text to fit the pattern, not just a part of it.
			Matcher matcher = pattern.matcher(s);
			if (matcher.matches() == false) {
				// Restores the text saved by beforeTextChanged. The replace fires this watcher
				// again with the restored text.
				s.replace(0, s.length(), text);
			} else {
				changed(m_acquireId, s.toString());
			}
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			// Only the current field and the action set by acquire count. Returning true consumes
			// the action; anything else keeps the default behaviour.
			if (v == m_keyboardText && actionId == ime_action) {
				enterKey(m_acquireId);
				return true;
			}
			return false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// remember the last valid text so an invalid edit can be reverted
			Matcher matcher = pattern.matcher(s);
			// If the text before the edit already failed the pattern, an invalid edit reverts to
			// empty. With pattern [0-9]*, typing a after 12 gives 12a, which fails, so the field
			// goes back to 12.
			if (matcher.matches() == false) {
				text = "";
			} else {
				text = s.toString();
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	// method for native call
	public static void acquire(int id, int keyboard,
			int auto_capitalize, int return_key, int y, String text,
			String pattern) {
		// Codes with no case, including NATIVE_DEFAULT_KEYBOARD and NATIVE_ASCII_KEYBOARD, fall to
		// the plain text class.
		int native_keyboard;
		int native_return_key;
		switch (keyboard) {
		/**
		 * Numbers and Punctuation keyboard.
		 */
		case NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD:

			/**
			 * Number pad keyboard.
			 */
		case NATIVE_NUMBER_PAD_KEYBOARD:
			// Numbers-and-punctuation falls through to here, so it gets the same number class as
			// the number pad.
			native_keyboard = InputType.TYPE_CLASS_NUMBER;
			break;
		/**
		 * URL entry keyboard.
		 */
		case NATIVE_URL_KEYBOARD:
			native_keyboard = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		/**
		 * Phone pad keyboard.
		 */
		case NATIVE_PHONE_PAD_KEYBOARD:
			native_keyboard = InputType.TYPE_CLASS_PHONE;
			break;
		/**
		 * Name-phone pad keyboard.
		 */
		case NATIVE_NAME_PHONE_PAD_KEYBOARD:
			native_keyboard = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
			break;
		/**
		 * Email address keyboard.
		 */
		case NATIVE_EMAIL_KEYBOARD:
			native_keyboard = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		/**
		 * Default and ASCII-Capable keyboard.
		 */
		default:
			native_keyboard = InputType.TYPE_CLASS_TEXT;
			break;
		}

		// NATIVE_RETURN_DEFAULT_KEY and unknown codes give IME_ACTION_DONE.
		switch (return_key) {
		case NATIVE_RETURN_GO_KEY: {
			native_return_key = EditorInfo.IME_ACTION_GO;
			break;
		}
		case NATIVE_RETURN_SEARCH_KEY: {
			native_return_key = EditorInfo.IME_ACTION_SEARCH;
			break;
		}
		case NATIVE_RETURN_SEND_KEY: {
			native_return_key = EditorInfo.IME_ACTION_SEND;
			break;
		}
		case NATIVE_RETURN_NEXT_KEY: {
			native_return_key = EditorInfo.IME_ACTION_NEXT;
			break;
		}
		default: {
			native_return_key = EditorInfo.IME_ACTION_DONE;
			break;
		}
		}

		// Capitalization flags are ORed onto whatever class was chosen above.
		// NATIVE_AUTO_CAPITALIZE_NONE and unknown codes add nothing.
		switch (auto_capitalize) {
		case NATIVE_AUTO_CAPITALIZE_ALL:
			native_keyboard |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;

		case NATIVE_AUTO_CAPITALIZE_SENTENCE:
			native_keyboard |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;

		case NATIVE_AUTO_CAPITALIZE_WORDS:
			native_keyboard |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		}

		s_textView.acquire(id, native_keyboard, native_return_key, y, text,
				pattern);
	}

	// implementation
	public void acquire(int id, int keyboard, int return_key, int y,
			String text, String pattern) {

		// Turns the native y into screen pixels, moves it down by a ninth of the screen, and caps
		// it at 100 px above the bottom. With y 600, scale 2 and screenHeight 1800: 300 + 200 =
		// 500, which is below the cap of 1700.
		final int Y = Math.min(Math.round(y / GLSurfaceView.getContentScale()
				+ Activity.screenHeight / 9.0f), Activity.screenHeight - 100);

		// View work must run on the UI thread, so the field is built there later, not during this
		// call.
		m_activity.runOnUiThread(new Runnable() {

			public void run() {
				EditText text_edit = new EditText(m_activity);
				// A 1 px text size, the transparent background and the 50x50 size make the field
				// barely visible; it serves as the keyboard's target.
				text_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1);
				text_edit.setSingleLine(true);
				text_edit.setHorizontallyScrolling(true);
				text_edit.setInputType(keyboard);
				text_edit.setVisibility(View.VISIBLE);
				text_edit.setGravity(Gravity.LEFT | Gravity.TOP);
				text_edit.setCursorVisible(true);
				text_edit.setFocusableInTouchMode(true);
				text_edit.setBackgroundColor(Color.TRANSPARENT);
				// IME_FLAG_NO_FULLSCREEN keeps the keyboard from switching to its fullscreen
				// extract mode.
				text_edit.setImeOptions(return_key
						| EditorInfo.IME_FLAG_NO_FULLSCREEN);
				m_textInputWrapper.ime_action = return_key;
				// The text is set before the watcher is attached, so the initial text sends no
				// changed call.
				text_edit.setText(text);
				m_textInputWrapper.pattern = Pattern.compile(pattern,
						Pattern.DOTALL);
				m_textInputWrapper.text = text;
				// The old field is removed only after the new one is added and focused.
				EditText old = m_keyboardText;
				m_keyboardText = text_edit;
				m_acquireId = id;
				m_keyboardLayout.addView(m_keyboardText);
				// Must come after addView, which gives the field the RelativeLayout params that
				// setSize casts to.
				m_keyboardText.setSize(0, Y, 50, 50);
				m_keyboardText.addTextChangedListener(m_textInputWrapper);
				m_keyboardText
						.setOnEditorActionListener(m_textInputWrapper);
				m_keyboardText.requestFocusFromTouch();
				m_inputService.showSoftInput(m_keyboardText, 0);
				if (old != null) {
					m_keyboardLayout.removeView(old);
				}
			}
		});
	}

	public static void release() {

		s_textView.m_activity.runOnUiThread(new Runnable(){

			public void run() {
				// Acts on the field from the latest acquire.
				s_textView.m_inputService.hideSoftInputFromWindow(s_textView.m_keyboardText.getWindowToken(), 0);
				s_textView.m_keyboardLayout.removeView(s_textView.m_keyboardText);
			}	
		});

	}

	/**
	 * Both native callbacks receive the id of the acquire that created the current field.
	 */
	native void changed(int id, String text);

	native void enterKey(int id);

	/**
	 * Set by the constructor; the static entry points work through it.
	 */
	static TextView s_textView;

	Activity m_activity;
	EditText m_keyboardText;
	int m_acquireId;
	TextInputWrapper m_textInputWrapper;
	InputMethodManager m_inputService;

	RelativeLayout m_keyboardLayout;

	/**
	 * Creates the full-screen layout for the field, but this constructor does not attach it to any
	 * window.
	 */
	public TextView(Activity activity) {
		s_textView = this;
		m_activity = activity;
		m_keyboardLayout = new RelativeLayout(activity);

		ViewGroup.LayoutParams layoutParams =
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

		m_keyboardLayout.setLayoutParams(layoutParams);
		m_keyboardLayout.setVisibility(View.VISIBLE);
		m_keyboardLayout.setGravity(Gravity.BOTTOM);

		m_textInputWrapper = new TextInputWrapper();
		// s_textView was assigned two statements earlier, so this is the same activity.
		m_inputService = (InputMethodManager) s_textView.m_activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	// native keyboard type
	private static final int NATIVE_DEFAULT_KEYBOARD = 0;
	/**
	 * Codes sent by the native caller; 0 and 1 both take the default text branch.
	 */
	private static final int NATIVE_ASCII_KEYBOARD = 1;
	private static final int NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD = 2;
	private static final int NATIVE_URL_KEYBOARD = 3;
	private static final int NATIVE_NUMBER_PAD_KEYBOARD = 4;
	private static final int NATIVE_PHONE_PAD_KEYBOARD = 5;
	private static final int NATIVE_NAME_PHONE_PAD_KEYBOARD = 6;
	private static final int NATIVE_EMAIL_KEYBOARD = 7;

	// native auto capital state
	private static final int NATIVE_AUTO_CAPITALIZE_NONE = 0;
	private static final int NATIVE_AUTO_CAPITALIZE_WORDS = 1;
	private static final int NATIVE_AUTO_CAPITALIZE_SENTENCE = 2;
	private static final int NATIVE_AUTO_CAPITALIZE_ALL = 3;

	// native return key
	private static final int NATIVE_RETURN_DEFAULT_KEY = 0;
	private static final int NATIVE_RETURN_GO_KEY = 1;
	private static final int NATIVE_RETURN_SEARCH_KEY = 2;
	private static final int NATIVE_RETURN_SEND_KEY = 3;
	private static final int NATIVE_RETURN_NEXT_KEY = 4;

}
