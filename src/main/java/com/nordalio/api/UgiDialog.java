/*
 * Builds and wires up a themed modal dialog from one inflated layout whose optional sections are
 * each filled in or hidden according to what was set on a Builder. Callers chain the Builder's
 * setters, then call build(), whose private constructor reads every getter once and shows or hides
 * the title, message, buttons, text field, check box, menu, choice list and custom view. A
 * one-element selectedIndex array and the OK button reference are captured by the listeners, so
 * later taps on the list or edits in the field change what the OK handler sees. Completions run
 * from the listeners, mostly after dismiss(); a choices dialog's OK stays open until its
 * confirmation callback runs the Runnable it is given.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Instances come only from Builder.build(), since the constructor is private and reads its whole
 * configuration from the builder once; changing the builder afterwards has no effect on a built
 * dialog, except through completions fetched from it at click time.
 */
@SuppressWarnings("WeakerAccess")
class UgiDialog extends Dialog {

	/**
	 * Collects dialog options through chainable with-setters; each setter returns the same
	 * builder, and unset options keep the defaults below: cancelable, not canceled by an outside
	 * touch, plain text input, first choice preselected, no close button.
	 */
	public static class Builder {
        public Context getContext() { return mContext; }

		public Builder(Context context) {
			mContext = context;
		}

        /**
         * Used as the Dialog's context and for the choice list's adapter.
         */
        private final Context mContext;
        private int mThemeColor = UgiUiUtil.NULL_COLOR;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = false;
		private String mTitle;
		private String mMessage;
		private String mOkString;
		private String mCancelString;
		private String mNeutralString;
		private Runnable mOkCompletion;
		private Runnable mCancelCompletion;
		private Runnable mNeutralCompletion;
		private boolean mActivityIndicator = false;
		private String mInitialEditText;
		private EnableForEditTextCompletion mEnableForEditTextCompletion;
		private TextInputCompletion mTextInputCompletion = null;
		/**
		 * Passed unchanged to EditText.setInputType, so any InputType flag combination is
		 * accepted.
		 */
		private int mInputType = InputType.TYPE_CLASS_TEXT;
		private String mSwitchText;
		private boolean mInitialSwitchValue;
		private List<String> mMenuItems;
		private MenuCompletion mMenuCompletion = null;
		private List<String> mChoices;
		/**
		 * Index into mChoices; used both for the list's initial checked row and for the OK result
		 * if the user taps nothing.
		 */
		private int mInitialChoice = 0;
		private ChoicesCompletion mChoiceCompletion = null;
		private ChoicesConfirmationCompletion mChoicesConfirmationCompletion = null;
		private View mCustomView;
		private boolean mShowCloseButton = false;

		public int getThemeColor() {
			return mThemeColor;
		}

		public boolean getCancelable() {
			return mCancelable;
		}

		public Builder withCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public boolean getCanceledOnTouchOutside() {
			return mCanceledOnTouchOutside;
		}

		public Builder withCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			mCanceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public String getTitle() {
			return mTitle;
		}

		public Builder withTitle(String title) {
			mTitle = title;
			return this;
		}

        public String getMessage() {
			return mMessage;
		}

		public Builder withMessage(String message) {
			mMessage = message;
			return this;
		}

		public String getOkString() {
			return mOkString;
		}

		public Builder withOkString(String okString) {
			mOkString = okString;
			return this;
		}

		public String getCancelString() {
			return mCancelString;
		}

		public Builder withCancelString(String cancelString) {
			mCancelString = cancelString;
			return this;
		}

		public String getNeutralString() {
			return mNeutralString;
		}

		public Builder withNeutralString(String neutralString) {
			mNeutralString = neutralString;
			return this;
		}

		public Runnable getOkCompletion() {
			return mOkCompletion;
		}

        @SuppressWarnings("UnusedReturnValue")
        public Builder withOkCompletion(Runnable okCompletion) {
			mOkCompletion = okCompletion;
			return this;
		}

        public Runnable getCancelCompletion() {
			return mCancelCompletion;
		}

		public Builder withCancelCompletion(Runnable cancelCompletion) {
			mCancelCompletion = cancelCompletion;
			return this;
		}

		public Runnable getNeutralCompletion() {
			return mNeutralCompletion;
		}

		public Builder withNeutralCompletion(Runnable neutralCompletion) {
			mNeutralCompletion = neutralCompletion;
			return this;
		}

		public boolean getActivityIndicator() {
			return mActivityIndicator;
		}

		public Builder withActivityIndicator(boolean activityIndicator) {
			mActivityIndicator = activityIndicator;
			return this;
		}

		public String getInitialEditText() {
			return mInitialEditText;
		}

		public Builder withInitialEditText(String initialEditText) {
			mInitialEditText = initialEditText;
			return this;
		}

		public EnableForEditTextCompletion getEnableForEditTextCompletion() {
			return mEnableForEditTextCompletion;
		}

		public Builder withEnableForEditTextCompletion(EnableForEditTextCompletion enableForEditTextCompletion) {
			mEnableForEditTextCompletion = enableForEditTextCompletion;
			return this;
		}

		public TextInputCompletion getTextInputCompletion() {
			return mTextInputCompletion;
		}

		public Builder withTextInputCompletion(TextInputCompletion textInputCompletion) {
			mTextInputCompletion = textInputCompletion;
			return this;
		}

		public int getInputType() {
			return mInputType;
		}

		public Builder withInputType(int inputType) {
			mInputType = inputType;
			return this;
		}

		public String getSwitchText() {
			return mSwitchText;
		}

        @SuppressWarnings("UnusedReturnValue")
        public Builder withSwitchText(String switchText) {
			mSwitchText = switchText;
			return this;
		}

		public boolean getInitialSwitchValue() {
			return mInitialSwitchValue;
		}

		public Builder withInitialSwitchValue(boolean initialSwitchValue) {
			mInitialSwitchValue = initialSwitchValue;
			return this;
		}

		public List<String> getMenuItems() {
			return mMenuItems;
		}

        public Builder withMenuItems(List<String> menuItems) {
			mMenuItems = menuItems;
			return this;
		}

		public MenuCompletion getMenuCompletion() {
			return mMenuCompletion;
		}

		public Builder withMenuCompletion(MenuCompletion menuCompletion) {
			mMenuCompletion = menuCompletion;
			return this;
		}

		public List<String> getChoices() {
			return mChoices;
		}

		public Builder withChoices(List<String> choices) {
			mChoices = choices;
			return this;
		}

        public int getInitialChoice() {
			return mInitialChoice;
		}

		public Builder withInitialChoice(int initialChoice) {
			mInitialChoice = initialChoice;
			return this;
		}

        public ChoicesCompletion getChoiceCompletion() {
			return mChoiceCompletion;
		}

        @SuppressWarnings("UnusedReturnValue")
        public Builder withChoiceCompletion(ChoicesCompletion choiceCompletion) {
			mChoiceCompletion = choiceCompletion;
			return this;
		}

        public ChoicesConfirmationCompletion getChoicesConfirmationCompletion() {
			return mChoicesConfirmationCompletion;
		}

        public Builder withChoicesConfirmationCompletion(ChoicesConfirmationCompletion choicesConfirmationCompletion) {
			mChoicesConfirmationCompletion = choicesConfirmationCompletion;
			return this;
		}

        public View getCustomView() {
			return mCustomView;
		}

		public Builder withCustomView(View customView) {
			mCustomView = customView;
			return this;
		}

        public boolean getShowCloseButton() {
			return mShowCloseButton;
		}

        @SuppressWarnings("UnusedReturnValue")
        public Builder withShowCloseButton(boolean showCloseButton) {
			mShowCloseButton = showCloseButton;
			return this;
		}

        // Build the dialog to the specifications set in the builder
		public UgiDialog build() {
			// Any failure while building is logged together with the context and then rethrown
			// unchanged, so callers still see the original exception.
			try {
				return new UgiDialog(this);
			} catch (Throwable t) {
				Ugi.log("UgiDialog.build: context = " + getContext(), t);
				throw t;
			}
		}
	}

	/**
	 * Returns whether OK should be enabled for the text currently in the field; called once at
	 * build and again after every edit.
	 */
	public interface EnableForEditTextCompletion {
        boolean exec(String interimEditText);
	}
	
	/**
	 * Receives the final field text and the check box state when OK is tapped; the state is
	 * meaningful even if the check box was hidden.
	 */
	public interface TextInputCompletion {
        void exec(String text, boolean checkBoxState);
	}

	/**
	 * Receives the zero-based position of the tapped menu item in the builder's list.
	 */
	public interface MenuCompletion {
        void exec(int itemTag);
	}

	public interface ChoicesCompletion {
		void exec(int itemIndex, String itemText);
	}

	/**
	 * Called on OK in a choices dialog before anything is dismissed; the dialog only closes and
	 * the ChoicesCompletion only runs if the implementation calls onConfirmed, so it can be
	 * withheld to keep the dialog open.
	 */
	public interface ChoicesConfirmationCompletion {
		void exec(int itemIndex, String itemText, Runnable onConfirmed);
	}

    /**
     * Writes into the layout's own title view, not the window title, which is removed by
     * FEATURE_NO_TITLE; visibility is not changed, so a title hidden at build stays hidden.
     */
    public void setTitle(String title) {
		TextView dialog_title = findViewById(R.id.ugi_dialog_title);
		dialog_title.setText(title);
	}

    /**
     * Like setTitle, this only replaces the text; a message view hidden because no message was set
     * stays hidden.
     */
    public void setMessage(String message) {
		TextView dialog_message = findViewById(R.id.ugi_dialog_message);
		dialog_message.setText(message);
	}

    /** @noinspection SameParameterValue*/
    static int dpToPx(int dp) {
		// Scales by the system display density and truncates toward zero; for example 8 dp at
		// density 2.75 gives 22 px.
		return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@SuppressLint("RtlHardcoded")
	private UgiDialog(final Builder builder) {
		super(builder.getContext());
		// The title feature must be removed before setContentView, which Android requires for
		// requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ugi_dialog);
		setCancelable(builder.getCancelable());
		setCanceledOnTouchOutside(builder.getCanceledOnTouchOutside());
		
		// Constrain to be no wider than 85% of screen width
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For a 1080 px wide screen this gives 918 px; the layout's declared width is only
		// reduced, never widened.
		int maxWidthDueToScreenWidth = metrics.widthPixels * 85 / 100;
		LinearLayout ugi_dialog_layout = findViewById(R.id.ugi_dialog_layout);
		ViewGroup.LayoutParams params = ugi_dialog_layout.getLayoutParams();
		//noinspection ConstantConditions
		if (params.width > maxWidthDueToScreenWidth) {
			params.width = maxWidthDueToScreenWidth;
		}
		ugi_dialog_layout.setLayoutParams(params);

        TextView dialog_title = findViewById(R.id.ugi_dialog_title);
		ImageButton closeButton = findViewById(R.id.ugi_dialog_close_button);
		final String title = builder.getTitle();
		boolean showCloseButton = builder.getShowCloseButton();
		// With no title but a close button, the title row is kept so the button still has a place;
		// only the text view itself is hidden.
		if (title == null) {
			if (!showCloseButton) {
				findViewById(R.id.ugi_dialog_title_row).setVisibility(View.GONE);
			}
			dialog_title.setVisibility(View.GONE);
		} else {
			dialog_title.setText(title);
		}
		if (showCloseButton) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			closeButton.setVisibility(View.GONE);
		}

		TextView dialog_message = findViewById(R.id.ugi_dialog_message);
		String message = builder.getMessage();
		if (message == null) {
			dialog_message.setVisibility(View.GONE);
		} else {
			final String LEFT_FORCER = "@left@";
			// A message starting with the marker, such as "@left@Hello", is shown as "Hello" and
			// left-aligned instead of using the layout's default gravity.
			if (message.startsWith(LEFT_FORCER)) {
				message = message.substring(LEFT_FORCER.length());
				dialog_message.setGravity(Gravity.LEFT);
			}
			dialog_message.setText(message);
		}

		// Falls back to the UI delegate's theme color when the builder's color equals the
		// NULL_COLOR sentinel.
		final int uiColor = builder.getThemeColor() == UgiUiUtil.NULL_COLOR ? UgiUiUtil.getUiDelegate().getUiThemeColor() : builder.getThemeColor();
		final int buttonColorPre = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(uiColor, Color.WHITE);
		// When the theme color is already dark enough for white text it comes back unchanged, and
		// the border is then drawn lighter than it; otherwise the original theme color serves as
		// the border around the darkened buttons.
		final int borderColor = uiColor == buttonColorPre ? UgiUiUtil.lightenColor(uiColor, 0.8) : uiColor;
		final int backgroundColor = UgiUiUtil.lightenColor(uiColor, 0.2);

		// If the button color is too gray, use a blue instead
		int buttonColor;
		{
			double r, g, b;
			// Channels are scaled to roughly 0..1 and the largest pairwise difference measures how
			// colorful the button color is; for (100, 110, 105) the deltas are 10/256, 5/256 and
			// 5/256, so the maximum of about 0.039 is below 0.1 and the color counts as gray.
			r = Color.red(buttonColorPre) / 256.0;
			g = Color.green(buttonColorPre) / 256.0;
			b = Color.blue(buttonColorPre) / 256.0;
			double d01 = Math.abs(r - g);
			double d02 = Math.abs(r - b);
			double d12 = Math.abs(g - b);
			double maxDeltaRGB = Math.max(Math.max(d01, d02), d12);
			if (maxDeltaRGB < 0.1) {
				buttonColor = Color.parseColor("#446bcd");
			} else {
				buttonColor = buttonColorPre;
			}
		}

		ProgressBar ugi_dialog_progress_bar = findViewById(R.id.ugi_dialog_progress_bar);
        ugi_dialog_progress_bar.setVisibility(builder.getActivityIndicator() ? View.VISIBLE : View.GONE);

		// variable to keep track of chosen choice index
		final int[] selectedIndex = {builder.getInitialChoice()};

		// fetch the relevant fields from the dialog
		final List<String> choices = builder.getChoices();
		final String initialEditText = builder.getInitialEditText();
		final String switchText = builder.getSwitchText();
		final boolean initialSwitchValue = builder.getInitialSwitchValue();
		ImageView dialog_button_divider = findViewById(R.id.ugi_dialog_button_divider);
		final EditText ugi_dialog_edit_text = findViewById(R.id.ugi_dialog_edit_text);
		final CheckBox ugi_dialog_check_box = findViewById(R.id.ugi_dialog_check_box);
		final Button okButton;

		//
		// Dialog button setup
		//
		String cancelString = builder.getCancelString();
		String neutralString = builder.getNeutralString();
		String okString = builder.getOkString();
		// With no button labels at all the whole bar and its divider are hidden and okButton stays
		// null, which doOnTextChanged checks for.
		if (cancelString == null && neutralString == null && okString == null) {
			dialog_button_divider.setVisibility(View.GONE);
			findViewById(R.id.ugi_dialog_button_bar).setVisibility(View.GONE);

			okButton = null;
		} else {
			// Button layout logic:
			// a single cancel or ok button goes in the center,
			// otherwise cancel on left, neutral in center, ok on right

			dialog_button_divider.setBackgroundColor(borderColor);
			Button dialog_left_button = findViewById(R.id.ugi_dialog_left_button);
			Button dialog_center_button = findViewById(R.id.ugi_dialog_center_button);
			Button dialog_right_button = findViewById(R.id.ugi_dialog_right_button);
			// Defaults for the usual three-button layout; cancel is moved to the center only when
			// it is the sole affirmative-free option beside no OK.
			Button cancelButton = dialog_left_button, neutralButton = dialog_center_button;

			// hide all while we set up
			dialog_left_button.setVisibility(View.INVISIBLE);
			dialog_center_button.setVisibility(View.GONE);
			dialog_right_button.setVisibility(View.INVISIBLE);

			// arrange and make visible as appropriate
			if (cancelString == null) {
				if (neutralString != null) {
					okButton = dialog_right_button;
				} else {
					okButton = dialog_center_button;
				}
			} else {
				// Cancel and neutral without OK: cancel stays left and neutral center; cancel
				// alone: cancel is moved to the center.
				if (okString == null) {
					cancelButton = dialog_center_button;
				}
				okButton = dialog_right_button;
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText(cancelString);
				cancelButton.setTextColor(buttonColor);
				// A lone cancel is the only action, so it gets the bold weight OK buttons normally
				// carry.
				if (neutralString == null && okString == null) {
					cancelButton.setTypeface(null, Typeface.BOLD);
				}
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// cancel() goes through the dialog's cancel path, so the cancel completion
						// registered below runs for this button as well as for back presses and
						// outside touches.
						cancel();
					}
				});
			}
			// Registered only when some button exists; the cancel completion is fetched from the
			// builder when the cancel happens.
			setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Runnable r = builder.getCancelCompletion();
					if (r != null) {
						r.run();
					}
				}
			});
			if (neutralString != null) {
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setText(neutralString);
				neutralButton.setTextColor(buttonColor);
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// dismiss() does not trigger the cancel listener, so only the neutral
						// completion runs.
						dismiss();
						Runnable r = builder.getNeutralCompletion();
						if (r != null) {
							r.run();
						}
					}
				});
			}
			if (okString != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText(okString);
				okButton.setTextColor(buttonColor);
				okButton.setTypeface(null, Typeface.BOLD);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The branch order decides the result type: a text field wins over
						// choices, and a plain OK completion runs only when neither is configured.
						if (initialEditText != null) {
							final String s = ugi_dialog_edit_text.getText().toString();
							dismiss();
							// The field text is read before dismiss so the value passed on is the
							// one shown when OK was tapped.
							builder.getTextInputCompletion().exec(s, ugi_dialog_check_box.isChecked());
						} else if (choices != null) {
							final int index = selectedIndex[0];
							// An index of -1 is passed through with null text rather than looked
							// up in the list.
							final String s = index != -1 ? choices.get(index) : null;
							builder.getChoicesConfirmationCompletion().exec(index, s, new Runnable() {
								@Override
								public void run() {
									dismiss();
									builder.getChoiceCompletion().exec(index, s);
								}
							});
						} else {
							// The OK completion is optional here; with none set, OK just closes
							// the dialog.
							dismiss();
							Runnable r = builder.getOkCompletion();
							if (r != null) {
								r.run();
							}
						}
					}
				});
			}
		}

		//
		// Set up the text input, if specified (and enable/disable the OK button appropriately)
		//
		if (initialEditText == null) {
			ugi_dialog_edit_text.setVisibility(View.GONE);
		} else {
			ugi_dialog_edit_text.setText(initialEditText);
			ugi_dialog_edit_text.setInputType(builder.getInputType());
			// Places the cursor after the initial text so typing appends rather than inserts at
			// the start.
			ugi_dialog_edit_text.setSelection(initialEditText.length());
			// Sets the OK button's enabled state and color for the initial text before any edit
			// happens.
			doOnTextChanged(okButton, builder.getEnableForEditTextCompletion(), ugi_dialog_edit_text, buttonColor);

			ugi_dialog_edit_text.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Re-evaluated after every edit, so the predicate sees the full current text
					// each time.
					doOnTextChanged(okButton, builder.getEnableForEditTextCompletion(), ugi_dialog_edit_text, buttonColor);
				}
			});
		}
		
		// Set even when hidden, so the text input completion gets the initial switch value.
		ugi_dialog_check_box.setChecked(initialSwitchValue);
		if (switchText == null) {
			ugi_dialog_check_box.setVisibility(View.GONE);
		} else {
			ugi_dialog_check_box.setText(switchText);
		}

        // If list of menu items specified, show them
		LinearLayout ugi_dialog_menu_item_container = findViewById(R.id.ugi_dialog_menu_item_container);
        final List<String> menuItems = builder.getMenuItems();
        if (menuItems == null) {
			ugi_dialog_menu_item_container.setVisibility(View.GONE);
		} else {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			assert(inflater != null);
			int sideMargin, verticalMargin;
			sideMargin = (int)UgiUiUtil.dpToPx(5);
			// Spacing shrinks for longer menus: fewer than 8 items get 10 dp above and below each
			// button, 8 or more get 5 dp.
			verticalMargin = (int)UgiUiUtil.dpToPx(menuItems.size() < 8 ? 10 : 5);
			for (int i = 0; i < menuItems.size(); i++) {
				// Inflating with the container as parent but not attaching gives the button layout
				// params of the container's type, which the margin check below relies on; addView
				// attaches it afterwards.
				Button b = (Button) inflater.inflate(R.layout.ugi_dialog_menu_button, ugi_dialog_menu_item_container, false);
				if (b.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
					p.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
				}
				b.setText(menuItems.get(i));
				b.setTextColor(buttonColor);
				b.setTypeface(null, Typeface.NORMAL);

				// The position is copied into a final local so each button's listener reports its
				// own index, such as 2 for the third item.
				final int itemTag = i;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						builder.getMenuCompletion().exec(itemTag);
					}
				});
				ugi_dialog_menu_item_container.addView(b);
			}
        }

		// if a list of choices is specified, show them
		ListView ugi_dialog_choices = findViewById(R.id.ugi_dialog_choices);
		if (choices == null) {
			ugi_dialog_choices.setVisibility(View.GONE);
		} else {
			ArrayAdapter choiceAdapter = new ArrayAdapter<>(builder.getContext(), R.layout.ugi_dialog_single_list_item, choices);
			ugi_dialog_choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only taps change the selection; scrolling does not, so an untouched list
					// leaves the initial choice in place.
					selectedIndex[0] = position;
				}
			});
			ugi_dialog_choices.setAdapter(choiceAdapter);
			// Scrolls to and visually checks the initial choice so the highlighted row matches
			// selectedIndex before any tap.
			ugi_dialog_choices.setSelection(builder.getInitialChoice());
			ugi_dialog_choices.setItemChecked(builder.getInitialChoice(), true);
		}

		// If a custom view was passed in, insert it into the layout
		View customView = builder.getCustomView();
		LinearLayout customViewContainer = findViewById(R.id.ugi_dialog_custom_view_container);
		if (customView != null) {
			// The view is added as given; it must not already have a parent, or addView throws.
			customViewContainer.addView(customView);
		} else {
			customViewContainer.setVisibility(View.GONE);
		}

		// add our own rounded, bordered background to the dialog
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		// Values run from 0 for no dimming to 1 for fully dark behind the dialog.
		layoutParams.dimAmount = 0.45f; // initial greyout for background
		dialogWindow.setAttributes(layoutParams);
		GradientDrawable backgroundShape = new GradientDrawable();
		// The shape replaces the window's default background, so the rounded corners and border
		// color follow the theme computed above.
		backgroundShape.setCornerRadius(UgiDialog.dpToPx(8));
		backgroundShape.setColor(backgroundColor);
		backgroundShape.setStroke(UgiDialog.dpToPx(4), borderColor);
		dialogWindow.setBackgroundDrawable(backgroundShape);

		// play an in-and-out sling-shot animation when dialog shows and hides
		//noinspection ConstantConditions
		dialogWindow.getAttributes().windowAnimations = R.style.ugi_dialog_OvershootDialogAnimation;
		
		// show keyboard if we have input text
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
		        // Focus and the soft keyboard are requested only once the window is shown, since
		        // an input method cannot attach to an unshown view.
		        if (initialEditText != null) {
					ugi_dialog_edit_text.requestFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(ugi_dialog_edit_text, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
		});

		// Applied last so every view created above, including menu buttons and the custom view, is
		// in the decor view tree when the theme colors are passed in.
		UgiUiUtil.updateThemeColorsInChildren(getWindow().getDecorView(), uiColor, UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor());
	}

    /**
     * A null predicate leaves OK always enabled. A disabled OK is drawn light gray. A dialog with
     * no buttons has a null okButton, which is left alone.
     */
    private void doOnTextChanged(Button okButton, EnableForEditTextCompletion enableForEditTextCompletion, EditText editText, int buttonColor) {
        if (okButton == null) {
            return;
        }
        if (enableForEditTextCompletion != null) {
            okButton.setEnabled(enableForEditTextCompletion.exec(editText.getText().toString()));
        } else {
            okButton.setEnabled(true);
        }
        // The color follows the state just set, so a predicate result of false turns the label
        // light gray and true restores the computed button color.
        okButton.setTextColor(!okButton.isEnabled() ? Color.LTGRAY : buttonColor);
    }
}
