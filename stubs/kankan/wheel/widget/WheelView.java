// Stand-in for the android-wheel library's WheelView (not served by a registry): a picker built on
// the platform's NumberPicker, with only the members the app calls.
package kankan.wheel.widget;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker
{
	private boolean cyclic = false;

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	// NumberPicker always shows three rows.
	public void setVisibleItems(int count)
	{
	}

	public void setCyclic(boolean isCyclic)
	{
		cyclic = isCyclic;
		setWrapSelectorWheel(isCyclic);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter)
	{
		String[] items = adapter.getItemTexts();
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(Math.max(0, items.length - 1));
		setDisplayedValues(items.length > 0 ? items : null);
		setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter.getTextSize(), getResources().getDisplayMetrics()));
		setWrapSelectorWheel(cyclic);
	}

	public void setCurrentItem(int index, boolean animated)
	{
		setValue(index);
	}

	public int getCurrentItem()
	{
		return getValue();
	}
}
