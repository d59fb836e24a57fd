// Stand-in for the android-wheel library's ArrayWheelAdapter (not served by a registry): the items
// and text size that WheelView shows.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T>
{
	private final T[] items;
	private int textSize = 24;

	public ArrayWheelAdapter(Context context, T[] items)
	{
		this.items = items;
	}

	public void setTextSize(int size)
	{
		textSize = size;
	}

	public int getTextSize()
	{
		return textSize;
	}

	public String[] getItemTexts()
	{
		String[] texts = new String[items.length];
		for(int i = 0; i < items.length; i++)
			texts[i] = String.valueOf(items[i]);
		return texts;
	}
}
