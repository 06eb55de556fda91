/*
 * An EditText field that checks its text with ScreenSearchHelper.validateInput, keeps the result
 * in the inherited valid flag, and switches between a valid and an invalid background while
 * showing or hiding a right-hand action icon. configure must run before the field is used: it
 * builds and caches both backgrounds, chooses the icon from actionType and sets the first look. A
 * touch on the icon runs the action for actionType: start a barcode scan, open the text as an
 * email or web address, share it, or clear it. Scanned text comes back through onError, which
 * writes it into the field, revalidates and reports it. Losing focus also revalidates and reports
 * a valid value to valueChangeListener.
 */
package com.zenlaro.client.android.ui.textitem.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import androidx.core.app.ShareCompat;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;

import app.client.ClientMainActivity;
import app.client.ClientProxy;
import app.client.DrawableLoader;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import form.UrlOpener;
import app.screen.ScreenCallback;
import screen.ScreenSearchHelper;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.ui3.ChoiceListener;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;

import barcode.scanner.BarcodeScanner;
import barcode.scanner.ScanCallback;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

public class TextItemEditText extends ValidatedEditText implements ScanCallback {
	/**
	 * When true, a down touch inside the icon hit box is changed to ACTION_CANCEL and not passed
	 * on to the superclass; each configure call sets it to true.
	 */
	public boolean				consumeTouch	= false;
	/**
	 * Extra pixels added on each side of the icon hit box in onTouchEvent.
	 */
	public int					clickTolerance	= 5;
	/**
	 * 0 means no action icon; 1 to 4 start a scan with scanner type 22 to 25, 5 opens the value, 6
	 * shares it and 7 clears it.
	 */
	public byte					actionType		= 0;
	/**
	 * True for field types 1, 3 and 4; for those the icon is shown only while the text is
	 * non-empty and passes the check with true as its third argument.
	 */
	public boolean				showIcon;
	/**
	 * Lets validate2 report valid edits to valueChangeListener while the field has focus.
	 */
	public boolean				notifyChanges	= false;
	public boolean				fieldLocked		= false;
	public boolean				styled;

	/**
	 * Set only when a non-null right drawable is passed to setCompoundDrawables; a null one leaves
	 * it as it was. onTouchEvent uses its bounds for the hit box.
	 */
	public Drawable				rightDrawable;
	/**
	 * Background shown for invalid text; built and cached by configure.
	 */
	public Drawable				stateBackground;
	public Drawable				validBackground;
	/**
	 * Starts at -1; configure compares it with the new maxLength to decide whether to rebuild the
	 * backgrounds.
	 */
	public int					maxLength		= -1;
	/**
	 * The action icon that restoreIcon puts back after clearDrawables has removed it.
	 */
	public Drawable				defaultRightDrawable;
	/**
	 * Passed to the barcode scanner when a scan action starts.
	 */
	public boolean				actionEnabled;
	
	public TextItemEditText(Context context) {
		super(context);
	}

	public TextItemEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void validate2(boolean isFocusChange)
	{
		// A read-only field is checked only when a value arrives for it (a scan passes true);
		// its own text changes are not checked.
		if (!handlesEnter && !isFocusChange)
		{
			return;
		}
		
		// Records whether the field was invalid before this check, so that the next condition can
		// detect a change from invalid to valid.
		final boolean invalid = !valid;
		final String content = getText().toString();
		
		valid = ScreenSearchHelper.validateInput(content, type, handlesEnter, null);
		
		// The callback gets the view index tag either when the field has just become valid, or on
		// any valid check with no required value missing. The second case does not test for a
		// callback, which is why the inner test checks it again.
		if((inputErrorCallback != null && invalid && valid) || (valid && !isMissingRequired()))
		{
			Integer tag = (Integer) getTag(R.id.tag_view_index);
			if(tag != null && inputErrorCallback != null)
			{
				inputErrorCallback.onTabSelected(tag);
			}
		}
		
		Log.i("movii", "TextItemEditText" + ":" + "   validate()  valid = " + valid);
		
		if (valid)
		{
			// Set first, then replaced by stateBackground further down when the second check
			// fails.
			setBackground(validBackground);
			
			// An empty field with an icon hides the icon even though it is valid.
			if(showIcon && StringUtils2.isEmpty(getText().toString()))
			{
				clearDrawables();
			}
			else
			{
				if (showIcon)
				{
					if (handlesEnter)
					{
						restoreIcon();
					}
					else
					{
						final boolean revalidate = ScreenSearchHelper.validateInput(getText().toString(), type, true, null);
						if (revalidate)
						{
							restoreIcon();
						}
						else
						{
							setBackground(stateBackground);
							clearDrawables();
						}
					}
				}
			}
			
			// Only edits are reported here; calls caused by a focus change are left out because
			// onFocusChange reports on focus loss by itself.
			if(valueChangeListener != null && !isFocusChange && hasFocus() && notifyChanges)
			{
				valueChangeListener.onChoiceSelected(this, getText().toString());
			}
		}
		else
		{
			if(showIcon)
			{
				clearDrawables();
			}
			setBackground(stateBackground);
		}
	}

	public void configure(byte type, byte actionType, boolean multiline, boolean focusable, boolean fieldLocked, int maxLength, String value, Point2 firstClick, byte lengthValidation,
			boolean notifyChanges, ScreenCallback screenCallback, StyleState styleState, ValueProvider styleOverrides, String invalidErrorMessage, boolean trimInput, boolean styled, boolean actionEnabled)
	{
		// Holds the value of handlesEnter from before the inner configure call. It is compared
		// with focusable below to decide whether the backgrounds must be rebuilt.
		boolean handlesEnterChanged = handlesEnter;
		configure(type, multiline, focusable, value, firstClick, lengthValidation, screenCallback, styleState, styleOverrides, invalidErrorMessage, trimInput);
		this.styled = styled;
		this.actionType = actionType;

		this.showIcon = (type == 1 || type == 3 || type == 4);

		this.actionEnabled = actionEnabled;

		// Focusability is first turned on and then set to the focusable argument below.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);

		this.notifyChanges = notifyChanges;

		setFocusable(focusable);
		setFocusableInTouchMode(focusable);
		setCursorVisible(focusable);

		// The backgrounds are rebuilt when either is missing, when fieldLocked or maxLength differ
		// from the stored values, or when the earlier handlesEnter differs from the new focusable
		// argument.
		if (validBackground == null || stateBackground == null || this.fieldLocked != fieldLocked || this.maxLength != maxLength || handlesEnterChanged != focusable)
		{
			this.fieldLocked = fieldLocked;
			this.maxLength = maxLength;

			// In the styled path the valid background comes from StyleDrawables, and the invalid
			// one is put together below from five layer resources. Each is mutated so that
			// recoloring does not change other users of the same resource; layer 0 gets the fill
			// and layer 1 the border.
			if(this.styled)
			{
				this.validBackground = StyleDrawables.createTextFieldStates(getContext(), theme, handlesEnter);

				MetricsSource metricsSource = theme;
				// Chooses which of the two state tables below is used.
				boolean focused = handlesEnter;
				ClientMainActivity host  = ClientProxy.getInstance().host;

				final StateListDrawable stateList 					= new StateListDrawable();

				// Invalid
				final LayerDrawable invalid_default					= (LayerDrawable) DrawableLoader.load(host, R.drawable.textfield_zenlaro_default_invalid).mutate();
				final GradientDrawable invalid_defaultGrad			= (GradientDrawable) invalid_default.getDrawable(0);
				final GradientDrawable invalid_defaultBorder		= (GradientDrawable) invalid_default.getDrawable(1);

				// The default and disabled variants use minDividerHeight for strokes, and the
				// selected and pressed variants use minDividerWeight.
				invalid_defaultGrad.setColor(metricsSource.getSteps());
				invalid_defaultGrad.setStroke(TextMetrics.minDividerHeight, metricsSource.getPhase());
				invalid_defaultBorder.setStroke(TextMetrics.minDividerHeight, metricsSource.getPhase());

				final LayerDrawable invalid_selected				= (LayerDrawable) DrawableLoader.load(host, R.drawable.textfield_zenlaro_selected_invalid).mutate();
				final GradientDrawable invalid_selectedGrad			= (GradientDrawable) invalid_selected.getDrawable(0);
				final GradientDrawable invalid_selectedBorder		= (GradientDrawable) invalid_selected.getDrawable(1);

				invalid_selectedGrad.setColor(metricsSource.getSteps());
				invalid_selectedGrad.setStroke(TextMetrics.minDividerWeight, metricsSource.getSteps());
				invalid_selectedBorder.setStroke(TextMetrics.minDividerWeight, metricsSource.getSteps());

				final LayerDrawable invalid_disabled				= (LayerDrawable) DrawableLoader.load(host, R.drawable.textfield_zenlaro_disabled_invalid).mutate();
				final GradientDrawable invalid_disabledGrad			= (GradientDrawable) invalid_disabled.getDrawable(0);
				final GradientDrawable invalid_disabledBorder		= (GradientDrawable) invalid_disabled.getDrawable(1);

				invalid_disabledGrad.setColor(metricsSource.getSteps());
				invalid_disabledGrad.setStroke(TextMetrics.minDividerHeight, metricsSource.getSteps());
				invalid_disabledBorder.setStroke(TextMetrics.minDividerHeight, metricsSource.getPhase());

				final LayerDrawable invalid_pressed					= (LayerDrawable) DrawableLoader.load(host, R.drawable.textfield_zenlaro_pressed_invalid).mutate();
				final GradientDrawable invalid_pressedGrad			= (GradientDrawable) invalid_pressed.getDrawable(0);
				final GradientDrawable invalid_pressedBorder		= (GradientDrawable) invalid_pressed.getDrawable(1);

				invalid_pressedGrad.setColor(metricsSource.getSteps());
				invalid_pressedGrad.setStroke(TextMetrics.minDividerWeight, metricsSource.getSteps());
				invalid_pressedBorder.setStroke(TextMetrics.minDividerWeight, metricsSource.getSteps());

				final LayerDrawable invalid_disabled_selected		= (LayerDrawable) DrawableLoader.load(host, R.drawable.textfield_zenlaro_disabled_selected_invalid).mutate();
				final GradientDrawable invalid_disabled_selectedGrad		= (GradientDrawable) invalid_disabled_selected.getDrawable(0);
				final GradientDrawable invalid_disabled_selectedBorder		= (GradientDrawable) invalid_disabled_selected.getDrawable(1);

				invalid_disabled_selectedGrad.setColor(metricsSource.getSteps());
				invalid_disabled_selectedGrad.setStroke(TextMetrics.minDividerWeight, metricsSource.getSteps());
				invalid_disabled_selectedBorder.setStroke(TextMetrics.minDividerWeight, metricsSource.getPhase());

				// StateListDrawable picks the first entry that matches, in the order added, so the
				// order matters. Window-unfocused states come first, then pressed, then enabled
				// and focused before plain enabled, with the empty set last as the fallback. For
				// example, an enabled, focused field in a focused window gets invalid_selected.
				if (focused)
				{
					stateList.addState(new int[]{ -android.R.attr.state_window_focused, android.R.attr.state_enabled}, invalid_default);
					stateList.addState(new int[]{ -android.R.attr.state_window_focused, -android.R.attr.state_enabled}, invalid_disabled);
					stateList.addState(new int[]{ android.R.attr.state_pressed }, invalid_pressed);
					stateList.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, invalid_selected);
					stateList.addState(new int[]{ android.R.attr.state_enabled }, invalid_default);
					stateList.addState(new int[]{ android.R.attr.state_focused }, invalid_disabled_selected);
					stateList.addState(new int[]{ }, invalid_disabled);
				}
				else
				{
					// For a field whose handlesEnter is false, every state maps to a disabled or
					// disabled-selected variant, so it never shows the pressed or normal invalid
					// look.
					stateList.addState(new int[]{ -android.R.attr.state_window_focused, android.R.attr.state_enabled}, invalid_disabled);
					stateList.addState(new int[]{ -android.R.attr.state_window_focused, -android.R.attr.state_enabled}, invalid_disabled);
					stateList.addState(new int[]{ android.R.attr.state_pressed }, invalid_disabled);
					stateList.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, invalid_disabled_selected);
					stateList.addState(new int[]{ android.R.attr.state_enabled }, invalid_disabled);
					stateList.addState(new int[]{ android.R.attr.state_focused }, invalid_disabled_selected);
					stateList.addState(new int[]{ }, invalid_disabled);
				}

				this.stateBackground = stateList;
			}
			else
			{
				this.validBackground = StyleDrawables.createTextFieldBackground(theme, this.fieldLocked, this.maxLength, handlesEnter);
				this.stateBackground = StyleDrawables.createInvalidTextFieldBackground(theme, this.fieldLocked, this.maxLength, handlesEnter);
			}

			// Uses the same rule as validate2: a field whose handlesEnter is false and whose text
			// fails the check with true shows stateBackground even when valid is set.
			if (valid)
			{
				if (handlesEnter)
				{
					setBackground(validBackground);
				}
				else
				{
					final String content = getText().toString();
					if (!handlesEnter && !ScreenSearchHelper.validateInput(content, type, true, null))
					{
						setBackground(stateBackground);
					}
					else
					{
						setBackground(validBackground);
					}
				}
			}
			else
			{
				setBackground(stateBackground);
			}
		}

		// With actionType 0, any icon set by an earlier call is kept.
		if (actionType != 0)
		{
			defaultRightDrawable = ViewStyles.getIconDrawable(styleOverrides, actionType);
		}

		if (defaultRightDrawable != null)
		{
			// This check uses the value argument, not the current text. Fields without showIcon
			// get the icon whenever one exists.
			if (showIcon && ScreenSearchHelper.validateInput(value, type, true, null) && !StringUtils2.isEmpty(value))
			{
				restoreIcon();
			}
			else if(!showIcon)
			{
				restoreIcon();
			}
		}

		// Each configure call turns touch consumption back on.
		setConsumeEvent(true);
	}

	public final void restoreIcon()
	{
		if(defaultRightDrawable != null)
			setCompoundDrawables(null, null, defaultRightDrawable, null);
	}

	@Override
	public void onResult(String rawValue, Bitmap photo)
	{
	}

	@Override
	public void onError(final String interpretedValue)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// With focus cleared, hasFocus() is false inside validate2, so its notifyChanges
				// branch stays quiet and the report just below is the only one.
				clearFocus();
				// The input filters are taken off while the scanned text is written, so that none
				// of them alters it, and are put back afterwards.
				InputFilter[] filters = getFilters();
				setFilters(new InputFilter[0]);
				setText(interpretedValue);
				setFilters(filters);

				// Passing true gets past validate2's early return for fields whose handlesEnter is
				// false.
				validate2(true);
				if (valid && valueChangeListener != null)
				{
					// A scan result on a valid field is reported to the listener when one is set.
					valueChangeListener.onChoiceSelected(TextItemEditText.this, getText().toString());
				}

				// If the scanned value fails the check with true and an error message exists, the
				// message is sent to the callback with the view index tag.
				boolean isCorrect =  ScreenSearchHelper.validateInput(interpretedValue, type, true, null);
				if(!isCorrect && inputErrorCallback != null && !StringUtils2.isEmpty(errorMessage))
				{
					Integer tag = (Integer) getTag(R.id.tag_view_index);
					if(tag != null && inputErrorCallback != null)
					{
						inputErrorCallback.onPageLoaded(tag, errorMessage);
					}
				}
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);
		validate2(false);

		if (!hasFocus && valueChangeListener != null)
		{
			setSelection(0);

			if (valid)
			{
				valueChangeListener.onChoiceSelected(TextItemEditText.this, getText().toString());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) // click action
		{
			final int x = (int) event.getX();
			final int y = (int) event.getY();

			if (rightDrawable != null)
			{
				Rect bounds = rightDrawable.getBounds();

				// The hit box spans the icon's width from the view's right edge, widened by
				// clickTolerance pixels on every side. For example, with a width of 400, icon
				// width 48 and tolerance 5, x must be at least 347. Coordinates are view-local and
				// compared with getWidth().
				if (x >= (this.getWidth() - bounds.width() - clickTolerance) &&
						x <= (this.getWidth() - this.getPaddingRight() + clickTolerance) &&
						y >= (getPaddingTop() - clickTolerance) &&
						y <= (this.getHeight() - this.getPaddingBottom() + clickTolerance))
				{
					// The text is trimmed before it is checked or used.
					String text = getText().toString().trim();

					switch (actionType)
					{
						// Scan actions
						case 1:
						case 2:
						case 3:
						case 4:
						{
							// This local type hides the field type within the block; action 1
							// keeps the default 22.
							byte type = 22;
							switch (actionType)
							{
								case 2:
									type = 23; break;
								case 3:
									type = 24; break;
								case 4:
									type = 25; break;
							}
							BarcodeScanner.getInstance().start(this, false, "", actionEnabled, type);
							break;
						}

						// Open the value depending on the field type
						case 5:
						{
							// Empty text or text that fails the check ends the action. The inner
							// switch uses the field type: 1 sends email, 4 views a URI and 3 posts
							// a UrlOpener; other types do nothing.
							boolean isAutoCompliant = ScreenSearchHelper.validateInput(text, type, true, null);
							if(!isAutoCompliant || StringUtils2.isEmpty(text))
								break;

							switch (type)
							{
								case 1:
								{
									try
									{
										Intent sendIntent = null;
										ClientMainActivity host = ClientProxy.getInstance().host;
										ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(host);
										if (text == null)
										{
											throw new IllegalArgumentException("Argument must not be null");
										}
										// A text the email pattern rejects throws, is caught below
										// and is reported like any other failure.
										if (!Patterns.EMAIL_ADDRESS.matcher(text).matches())
										{
											throw new IllegalArgumentException("Argument is not a valid email address (according to Patterns.EMAIL_ADDRESS)");
										}
										builder.addEmailTo(text);
										sendIntent = builder.getIntent();

										host.startActivity(Intent.createChooser(sendIntent, ClientProxy.getInstance().helper.getText("action-sheet-button-mailto")));
									}
									catch (Exception e)
									{
										// Failures are reported as AppException code 283 through
										// the startup delegate, if one exists, and are not
										// rethrown.
										AppException exception = new AppException((short) 283, ("Could not execute input field action GOTO for email: " + text), null, (byte) 2);
										StartupDelegate delegate = ClientProxy.getInstance().host.getStartupDelegate();
										if(delegate != null)
										{
											delegate.reportException(exception);
										}
									}
									break;
								}
								case 4:
								{
									try
									{
										final Intent webIntent = new Intent(Intent.ACTION_VIEW);
										// A failure to start the view activity is caught and
										// reported in the same way as the email case.
										webIntent.setData(Uri.parse(text));
										ClientMainActivity host = ClientProxy.getInstance().host;
										host.startActivity(webIntent);

									}
									catch (Exception e)
									{
										AppException exception = new AppException((short) 283, ("Could not execute input field action GOTO for url: " + text), null, (byte) 2);
										StartupDelegate delegate = ClientProxy.getInstance().host.getStartupDelegate();
										if(delegate != null)
										{
											delegate.reportException(exception);
										}
									}
									break;
								}
								case 3:
								{
									post(new UrlOpener(this, text));
									break;
								}
							}
							break;
						}
						// Share the value
						case 6:
						{
							boolean isAutoCompliant = ScreenSearchHelper.validateInput(text, type, true, null);
							if(!isAutoCompliant || StringUtils2.isEmpty(text))
								break;
							// A plain-text send opened through a chooser with an empty title.
							final Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							ClientMainActivity host = ClientProxy.getInstance().host;
							host.startActivity(Intent.createChooser(sendIntent, ""));
							break;
						}
						// Clear the value
						case 7:
						{
							// After clearing, the field takes focus if it does not have it
							// already.
							setText("");
							if(!isFocused())
							{
								requestFocus();
							}
							break;
						}
					}

					if (consumeTouch)
					{
						// The event object itself is changed to a cancel before false is returned.
						event.setAction(MotionEvent.ACTION_CANCEL);

						return false;
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		if (right != null)
		{
			this.rightDrawable = right;
			
			// Calculate size
			int w = rightDrawable.getIntrinsicWidth();
			int h = rightDrawable.getIntrinsicHeight();
			
			if (w > 0 && h > 0)
			{
				rightDrawable.setBounds(0, 0, w - 1, h - 1);
			}
		}
		
		super.setCompoundDrawables(left, top, right, bottom);
	}
	
	public void setConsumeEvent(boolean consume)
	{
		this.consumeTouch = consume;
	}
	
	@Override
	public void setValueChangeListener(ChoiceListener valueChangeListener)
	{
		this.valueChangeListener = valueChangeListener;
	}

	public void setClickTolerance(int clickTolerance)
	{
		this.clickTolerance = clickTolerance;
	}
}
