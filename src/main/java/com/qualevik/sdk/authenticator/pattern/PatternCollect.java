/*
 * A custom view that records one finger stroke across a 3x3 dot grid and turns it into a digit
 * string. start must run first: it sets the mode, listener, rules and store and resets state, and
 * until then onTouchEvent ignores input. Touch events build the ordered list of hit cells, which
 * onDraw renders as dots joined by lines. On lift, onPattern either asks the store to check the
 * string or runs the two-step enrolment held in firstEntry. Every outcome reaches the listener
 * through report as a PatternResult carrying the current mode.
 */
package com.qualevik.sdk.authenticator.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualevik.sdk.authenticator.support.PasscodeWeakChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user joins with one stroke. The pattern is the joined dots' indices
 * (0-8, row by row) as a string, e.g. "0125". When the finger lifts, the pattern is checked
 * against the store (AUTHENTICATE) or, in ENROLL, entered twice and then stored; the listener
 * gets each outcome.
 */
public class PatternCollect extends View {

    public enum Mode { ENROLL, AUTHENTICATE }

    public enum State {
        VERIFIED, NOT_VERIFIED, CANCELLED, ENROLLED, FIRST_ENROLLMENT_COMPLETE,
        INVALID_CONFIRMATION_ENROLLMENT, INVALID_ENROLMENT_MIN_SIZE, INVALID_ENROLMENT_MAX_SIZE,
        INVALID_ENROLMENT_WEAK_PATTERN, ERROR
    }

    public static class PatternResult {
        private final Mode mode;
        private final State state;

        public PatternResult(Mode mode, State state) {
            this.mode = mode;
            this.state = state;
        }

        public Mode getMode() {
            return mode;
        }

        public State getState() {
            return state;
        }
    }

    public interface PatternListener {
        void showLockState(PatternResult result);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cells hit in the current stroke, in order and without repeats. onTouchEvent fills this list
     * and onDraw draws it.
     */
    private final List<Integer> cells = new ArrayList<>();
    /**
     * null means no capture is running. Only cancel sets it back to null; a finished check or
     * enrolment does not, so later strokes are still handled.
     */
    private Mode mode;
    private PatternListener listener;
    private PatternParameters parameters = new PatternParameters();
    private PatternStore store;
    /**
     * The first valid enrolment entry awaiting confirmation; null when the next ENROLL stroke
     * counts as a first entry.
     */
    private String firstEntry;

    public PatternCollect(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.DKGRAY);
        linePaint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(8f);
        setMinimumHeight(300);
        setMinimumWidth(300);
    }

    /**
     * Replaces the enrolment rules without resetting firstEntry or the stroke.
     */
    public void setParameters(PatternParameters parameters) {
        this.parameters = parameters;
    }

    public void start(Mode mode, PatternListener listener, PatternParameters parameters, PatternStore store) {
        this.mode = mode;
        this.listener = listener;
        this.parameters = parameters;
        this.store = store;
        firstEntry = null;
        cells.clear();
        invalidate();
    }

    /** Ends a capture that was started, telling the listener it was cancelled. */
    public void cancel() {
        if (mode != null) {
            report(State.CANCELLED);
            // Cleared after report, so the CANCELLED result still carries the mode that was
            // running.
            mode = null;
        }
    }

    private int cellAt(float x, float y) {
        int width = getWidth();
        int height = getHeight();
        // Rejects a zero-size view, which would make the divisions below meaningless, and points
        // outside the view, which a stroke can reach.
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x >= width || y >= height) {
            return -1;
        }
        // For a 300x300 view, x=160 gives column (int)(480/300)=1, and y=40 gives row 0.
        int column = (int) (x * 3 / width);
        int row = (int) (y * 3 / height);
        // A dot is hit within the inner half of its cell, so a stroke can pass between dots.
        float cx = (column + 0.5f) * width / 3f;
        float cy = (row + 0.5f) * height / 3f;
        // With width 300, column 1 is centred at 150 and the allowed offset is 25, so x from 125
        // to 175 hits. Thus (160,40) gives cell 1, while x=110 returns -1.
        if (Math.abs(x - cx) > width / 12f || Math.abs(y - cy) > height / 12f) {
            return -1;
        }
        return row * 3 + column;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mode == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts a fresh stroke, then falls through so the touch-down point
                // itself can hit a dot.
                cells.clear();
                // fall through
            case MotionEvent.ACTION_MOVE:
                int cell = cellAt(event.getX(), event.getY());
                // Each dot is kept only once, so crossing it again adds nothing and a pattern has
                // at most 9 digits.
                if (cell >= 0 && !cells.contains(cell)) {
                    cells.add(cell);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A lift with no dot hit reports nothing.
                if (!cells.isEmpty()) {
                    StringBuilder pattern = new StringBuilder();
                    for (int c : cells) {
                        pattern.append(c);
                    }
                    cells.clear();
                    invalidate();
                    onPattern(pattern.toString());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards the stroke without reporting anything.
                cells.clear();
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void onPattern(String pattern) {
        try {
            if (mode == Mode.AUTHENTICATE) {
                // Authentication applies no length or weak-pattern rules; the store alone decides.
                report(store.checkPattern(pattern) ? State.VERIFIED : State.NOT_VERIFIED);
            } else if (firstEntry == null) {
                // Lengths count dots, since each dot adds one digit. With PatternParameters'
                // defaults of 4 and 9, "012" fails the minimum and "0125" passes.
                if (pattern.length() < parameters.getMinSize()) {
                    report(State.INVALID_ENROLMENT_MIN_SIZE);
                } else if (pattern.length() > parameters.getMaxSize()) {
                    report(State.INVALID_ENROLMENT_MAX_SIZE);
                } else if (PasscodeWeakChecker.isWeak(parameters.getWeakPatterns(), pattern)) {
                    report(State.INVALID_ENROLMENT_WEAK_PATTERN);
                } else {
                    firstEntry = pattern;
                    report(State.FIRST_ENROLLMENT_COMPLETE);
                }
            } else if (!firstEntry.equals(pattern)) {
                // A mismatched confirmation drops the first entry, so the user must start
                // enrolment again from a first entry.
                firstEntry = null;
                report(State.INVALID_CONFIRMATION_ENROLLMENT);
            } else {
                firstEntry = null;
                // The pattern reaches the store only after two identical entries.
                store.storePattern(pattern);
                report(State.ENROLLED);
            }
        } catch (RuntimeException e) {
            // Any runtime failure ends as ERROR and restarts enrolment. This covers a failure from
            // the store or the weak check, and also one thrown by the listener inside report.
            firstEntry = null;
            report(State.ERROR);
        }
    }

    private void report(State state) {
        if (listener != null) {
            listener.showLockState(new PatternResult(mode, state));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() / 3f;
        float h = getHeight() / 3f;
        // The dot radius is an eighth of the smaller cell side, so dots stay round in a non-square
        // view.
        float radius = Math.min(w, h) / 8f;
        for (int i = 0; i < 9; i++) {
            // Index i maps to column i%3 and row i/3, the inverse of cellAt's row*3+column; for
            // example, 5 is row 1, column 2.
            canvas.drawCircle((i % 3 + 0.5f) * w, (i / 3 + 0.5f) * h, radius, dotPaint);
        }
        // Lines join consecutive hits in stroke order, starting from the second cell.
        for (int i = 1; i < cells.size(); i++) {
            int a = cells.get(i - 1);
            int b = cells.get(i);
            canvas.drawLine((a % 3 + 0.5f) * w, (a / 3 + 0.5f) * h, (b % 3 + 0.5f) * w, (b / 3 + 0.5f) * h, linePaint);
        }
    }
}
