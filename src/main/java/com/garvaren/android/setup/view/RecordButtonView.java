package com.garvaren.android.setup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belrilix.sync.setup.R;

import resources.Styleables;

import logging.Logger;

/**
 * A class for the record button
 */
public class RecordButtonView extends LinearLayout {

  ToggleImageButton toggleButton;
  ProgressBar progressBar;
  OnTouchListener touchListener;
  OnClickListener clickListener;
  private boolean recording = false;
  private boolean transitioning = false;

  public RecordButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context, attrs);
  }

  /**
   * Reads the attributes from the xml files that have been used for this custom view and stores
   * them in their corresponding parameters
   *
   * @param attrs the attributes which describe the values required for this view
   */
  private void readAttributes(AttributeSet attrs) {
    if (attrs == null) {
      Logger.error("init: can not obtain attributes");
      return;
    }

    final TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.RecordButtonView);
    // Calls the overridden setEnabled, which uses toggleButton, so this must run after the
    // inflation has found it.
    setEnabled(attributes.getBoolean(0, true));
    attributes.recycle();
  }

  /**
   * handles the inner button touch event
   *
   * @param view  the view/button which was touched
   * @param event the parameters describing the touch event
   */
  private boolean onButtonTouch(View view, MotionEvent event) {
    // Returning true keeps the inner button from handling the touch itself; this view's listener
    // sees it instead, and its click listener the release.
    dispatchTouch(event);
    if (MotionEvent.ACTION_UP == event.getActionMasked() && null != this.clickListener) {
      this.clickListener.onClick(this);
    }
    return true;
  }

  /**
   * overrides the touch event to avoid dispatching to this view's children. The event is just
   * consumed
   *
   * @param view  the view which was touched
   * @param event the event which describes the performed touch event
   * @return true for consumed
   */
  private static boolean consumeTouch(View view, MotionEvent event) {
    // Always consumed, so a touch on the progress bar is not passed on to other views.
    return true;
  }

  /**
   * Checks if a touch listener was registered and dispatches the touch event to this listener
   *
   * @param event the event describing the status of the touch
   */
  public void dispatchTouch(MotionEvent event) {
    if (null == this.touchListener) {
      Logger.warn("onTouch: no listener registered");
      return;
    }
    // The listener receives this view as the source, not the inner button.
    this.touchListener.onTouch(this, event);
  }

  /**
   * Initializes the custom view by inflating the resource with its button and the progress
   * bar (which can later be toggled on or off), read out the attributes and placing listeners on
   * the objects which should react dynamically
   *
   * @param context the context for showing the view
   * @param attrs values defined by the custom view
   */
  void initialize(Context context, AttributeSet attrs) {
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Without an inflater nothing is inflated and the child fields stay null.
    if (null == inflater) {
      Logger.error("init: inflater null!");
      return;
    }
    inflater.inflate(R.layout.view_recordbutton, this, true);
    this.toggleButton = findViewById(R.id.buttonElement);
    this.progressBar = findViewById(R.id.progressBarElement);
    // INVISIBLE keeps its layout space, so showing it later does not shift the button.
    this.progressBar.setVisibility(View.INVISIBLE);
    readAttributes(attrs);
    this.toggleButton.setOnTouchListener((view, event) -> onButtonTouch(view, event));
    this.progressBar.setOnTouchListener((view, event) -> consumeTouch(view, event));
  }

  /**
   * Accessor
   *
   * @return Whether the recording is switched on (true) or off(false).
   */
  public boolean isRecording() {
    return this.recording;
  }

  /**
   * @return true when the button is transitions from one state to the following
   */
  public boolean isTransitioning() {
    return this.transitioning;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  /**
   * Sets the recording button to the given "active" status
   *
   * @param enable Whether the button should have a enabled (pressable) look.
   */
  @Override
  public void setEnabled(boolean enable) {
    // Only the inner button changes; this layout's own enabled state is untouched.
    this.toggleButton.setEnabled(enable);
  }

  @Override
  public void setOnClickListener(OnClickListener listener) {
    this.clickListener = listener;
  }

  /**
   * Stores the listener to which touches on the inner button are dispatched
   */
  @Override
  public void setOnTouchListener(OnTouchListener onTouchListener) {
    // Kept here rather than registered with View; touches on the inner button are forwarded to it
    // by dispatchTouch.
    this.touchListener = onTouchListener;
  }

  /**
   * Sets whether the recording button should display a stop or a record icon
   *
   * @param recording Whether recorder service is recording or not
   */
  public void setRecording(boolean recording) {
    this.recording = recording;
    // A new recording state ends any transition and re-enables the button.
    setTransition(false);
    this.toggleButton.setImageResource(recording ? R.drawable.icon_record_button_stop : R.drawable.icon_record_button_record);
  }

  /**
   * Sets the transition status to the indicated value and displays the progressbar
   *
   * @param running status, whether the view is currently transitioning
   */
  public void setTransition(boolean running) {
    this.transitioning = running;
    // The button is not pressable while a transition runs.
    setEnabled(!running);
    this.progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
  }
}
