/*
 * Switches from the canvas to a text-entry form. It builds the caption and fills the field from
 * canvasView's inputMaxLength and inputText, and limits typing to that length. It then shows the
 * caption, field and both buttons while hiding the canvas; HideInputRunnable reverses each of
 * these steps.
 */
package jp.co.bririnix.ToolAdvKit;

import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import jp.co.bririnix.moecurenet.R;

final class ShowInputRunnable implements Runnable {
	private ToolAdvkit owner;

    ShowInputRunnable(ToolAdvkit advkit)
    {
        owner = advkit;
    }

	public final void run() {
		// The caption is resource caption_inputnum_a, then the maximum length in decimal, then
		// caption_inputnum_b; with inputMaxLength 8 it reads a + "8" + b.
		owner.captionView.setText((new StringBuilder()).append(owner.getString(R.string.caption_inputnum_a)).append(owner.canvasView.inputMaxLength).append(owner.getString(R.string.caption_inputnum_b)).toString());
		owner.inputField.setText(owner.canvasView.inputText, TextView.BufferType.NORMAL);
		// Replacing slot 0 alone does not change the field, so the array is passed to setFilters
		// again on the next line.
		owner.inputFilters[0] = new InputFilter.LengthFilter(owner.canvasView.inputMaxLength);
		owner.inputField.setFilters(owner.inputFilters);
		owner.captionView.setVisibility(View.VISIBLE);
		owner.inputField.setVisibility(View.VISIBLE);
		owner.decideButton.setVisibility(View.VISIBLE);
		owner.initButton.setVisibility(View.VISIBLE);
		owner.canvasView.setVisibility(View.GONE);
	}
}
