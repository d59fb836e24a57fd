/*
 * Turns SeekBar upright by swapping width and height in measuring and sizing, rotating the canvas
 * in drawing, and mapping touches from y itself. The superclass thus still works as a horizontal
 * bar whose length is the view's height. Touches set progress through mySetProgress and report the
 * start and stop of tracking to the listener kept here.
 */
package utility;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

// A SeekBar drawn and touched upright: the top is the maximum, the bottom zero.
public class VerticalSeekBar extends SeekBar
{
	/**
	 * Kept because onTouchEvent bypasses the superclass's touch handling and must call the
	 * tracking callbacks itself.
	 */
	private OnSeekBarChangeListener listener = null;

	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	// Sets the progress and moves the thumb at once.
	public void mySetProgress(int progress)
	{
		setProgress(progress);
		// Re-running the size pass with the current size makes the superclass redo its thumb
		// position for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c)
	{
		// Rotating by -90 and shifting by -height maps horizontal (x, y) to upright (y, height -
		// x), so x = 0 is the bottom and x = height the top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!isEnabled())
			return false;
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if(listener != null)
				listener.onStartTrackingTouch(this);
			// fall through
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromY(event.getY());
			if(listener != null)
				listener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			if(listener != null)
				listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	private void setProgressFromY(float y)
	{
		int h = getHeight();
		// Before layout the height is 0 and the touch is ignored.
		if(h <= 0)
			return;
		// E.g. height 200, y 50, max 100: ratio 0.75, progress 75; touches above or below the bar
		// clamp to max or 0.
		float ratio = Math.max(0f, Math.min(1f, (h - y) / h));
		mySetProgress(Math.round(ratio * getMax()));
	}
}
