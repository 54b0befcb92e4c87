/*
 * Draws a scrolling bar graph of levels as a custom Android view, with optional horizontal grid
 * lines. Settings come from XML attributes read once during construction. Callers push levels
 * through addSample or addLevel, which clamp each level to the scale, append it to a bounded list
 * and request a redraw. Each draw splits the canvas width evenly between the samples and paints
 * each one as a bar mirrored about the vertical centre, coloured by the recording flag stored with
 * that sample.
 */
package com.garvaren.android.setup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belrilix.sync.setup.R;

import resources.Styleables;

import java.util.ArrayList;

import logging.Logger;
import metering.LevelScale;

/**
 * Scrolling wave form display class.
 *
 */
public class WaveformView extends View {

  /**
   * Either field may be null, and addSample then skips that update, so a sample can carry only a
   * level, only a recording state, or both.
   */
  public static class Sample {
    Float level;
    Boolean recording;

    public Sample(Float level, Boolean recording) {
      this.level = level;
      this.recording = recording;
    }
  }

  private final int defaultFlags = 0;
  private final int defaultMaxAlpha = 100;
  private final boolean defaultRecording = false;
  private final int defaultIdleColor = Color.BLACK;
  private final int defaultRecordingColor = Color.RED;
  private final int defaultSampleWidth = 1;

  private Paint wavePaint;
  private Paint gridPaint;
  private ArrayList<Sample> samples;
  private Rect waveRect;
  private Rect gridRect;
  private boolean recording;
  private int maxAlpha;
  private int sampleCount;
  private LevelScale levelScale;
  private int gridFlags;
  private int idleColor;
  private int recordingColor;
  int sampleWidth;

  public WaveformView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public void addSample(Sample sample) {
    // The level is applied before the recording flag, so the new level is stored with the previous
    // recording state.
    if (sample.level != null) addLevel(sample.level);
    if (sample.recording != null) setRecording(sample.recording);
  }

  public void addLevel(float level) {
    if (level < getLevelMin()) level = getLevelMin();
    if (level > getLevelMax()) level = getLevelMax();

    samples.add(new Sample(level, recording));

    // Drops the oldest samples from the front. The cap stays 0 until prefillSamples runs on the
    // first draw, so levels added before then are removed again.
    while (samples.size() > sampleCount) {
      samples.remove(0);
    }

    invalidate();
  }

  public float getLastLevel() {
    // Throws if the list is empty.
    return samples.get(samples.size() - 1).level;
  }

  public float getLevelMax() {
    return levelScale.getMax();
  }

  public float getLevelMin() {
    return levelScale.getMin();
  }

  void init(Context context, AttributeSet attrs) {
    // Without attributes nothing is allocated, so the paints, rects and sample list stay null.
    if (!readAttributes(attrs)) return;

    samples = new ArrayList<Sample>();

    wavePaint = new Paint();

    waveRect = new Rect();

    gridRect = new Rect();
    gridPaint = new Paint();
    gridPaint.setColor(Color.BLACK);
    // Grid lines use half the configured alpha, for example 50 with the default of 100.
    gridPaint.setAlpha(maxAlpha / 2);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Any nonzero flag value turns the grid on, and drawGrid then picks the individual lines.
    if (gridFlags != 0) {
      drawGrid(canvas);
    }

    drawWaveform(canvas);
  }

  public void setRecording(boolean recording) {
    this.recording = recording;
  }

  private void drawBar(Canvas canvas, Sample sample, int width, int left) {
    int height = canvas.getHeight();

    // With a min of -80 and getRange of 80, a level of -20 gives 0.75, so the bar reaches 0.75 of
    // half the height above and below the centre.
    float normed = (sample.level - levelScale.getMin()) / levelScale.getRange();

    int barHeight = (int) ((height / 2) * normed);

    // Keeps a minimum-level sample visible as a bar two pixels high.
    if (barHeight < 1) barHeight = 1;

    wavePaint.setColor(sample.recording ? recordingColor : idleColor);

    waveRect.set(left, (height / 2) - barHeight, left + width, (height / 2) + barHeight);
    canvas.drawRect(waveRect, wavePaint);
  }

  private void drawDbLine(Canvas canvas, int db, String text) {
    float level = levelScale.toRelative(db);

    // A relative level of 1 lands on the top edge and 0 on the vertical centre.
    int y = (int) ((1 - level) * (getHeight()/2));
    gridRect.set(0, y, getWidth(), y+1);

    canvas.drawRect(gridRect, gridPaint);
  }

  // grid flags: one bit per dB line
  private void drawGrid(Canvas canvas) {
    // A flag value of 6 draws only the -20dB and -40dB lines.
    if (hasFlag(gridFlags, 1)) drawDbLine(canvas, 0, "0dB");
    if (hasFlag(gridFlags, 2)) drawDbLine(canvas, -20, "-20dB");
    if (hasFlag(gridFlags, 4)) drawDbLine(canvas, -40, "-40dB");
    if (hasFlag(gridFlags, 8)) drawDbLine(canvas, -60, "-60dB");
    if (hasFlag(gridFlags, 16)) drawDbLine(canvas, -80, "-80dB");
  }

  private void drawWaveform(Canvas canvas) {
    if (samples.size() == 0) {
      prefillSamples();
    }

    // The copy is shallow, so the clamping below also changes the stored Sample objects.
    ArrayList<Sample> localSamples = new ArrayList<Sample>(samples);

    // This uses integer division: a 300-pixel canvas with 100 samples gives 3-pixel bars, and any
    // leftover pixels on the right stay unpainted.
    int width = canvas.getWidth() / localSamples.size();

    for (Sample sample : localSamples) {
      if (sample.level < levelScale.getMin()) {
        sample.level = levelScale.getMin();
        Logger.warn("drawWaveform: invalid data. Level to small");
      } else if (sample.level > levelScale.getMax()) {
        sample.level = levelScale.getMax();
        Logger.warn("drawWaveform: invalid data. Level to big");
      }

      drawBar(canvas, sample, width, localSamples.indexOf(sample) * width);
    }
  }

  private boolean hasFlag(int flags, int flag) {
    // True only when every bit of flag is also set in flags.
    return (flags & flag) == flag;
  }


  private boolean readAttributes(AttributeSet attrs) {
    if (attrs == null) {
      Logger.error("init: can not obtain attributes");
      return false;
    }

    // read attributes
    TypedArray arr = getContext().obtainStyledAttributes(attrs, Styleables.WaveformView);
    // If the scale format attribute is missing, the value 1 is passed to LevelScale.
    levelScale = new LevelScale(arr.getInteger(R.styleable.WaveformView_waveScaleFormat, 1));
    sampleWidth = arr.getInteger(R.styleable.WaveformView_waveSampleWidth, defaultSampleWidth);
    maxAlpha = arr.getInteger(R.styleable.WaveformView_waveMaxAlpha, defaultMaxAlpha);
    recording = arr.getBoolean(R.styleable.WaveformView_waveRecording, defaultRecording);
    gridFlags = arr.getInteger(R.styleable.WaveformView_waveGridFlags, defaultFlags);
    idleColor = arr.getColor(R.styleable.WaveformView_waveIdleColor, defaultIdleColor);
    recordingColor = arr.getColor(R.styleable.WaveformView_waveRecordingColor, defaultRecordingColor);
    // The TypedArray is recycled only after its last read.
    arr.recycle();
    return true;
  }

  private void prefillSamples() {
    // A 300-pixel view with a sample width of 2 gives 150 slots, and the list then starts full of
    // non-recording samples at the minimum level.
    sampleCount = getWidth() / sampleWidth;
    float min = levelScale.getMin();

    for (int i = 0; i < sampleCount; i++) {
      samples.add(new Sample(min, false));
    }
  }
}
