/*
 * Switches the screen from text entry back to the canvas: it hides the caption, input field and
 * both buttons, clears the typed text and shows canvasView again, undoing each step
 * ShowInputRunnable takes.
 */
package jp.co.bririnix.ToolAdvKit;

import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

final class HideInputRunnable implements Runnable {
	private ToolAdvkit owner;

    HideInputRunnable(ToolAdvkit advkit)
    {
        owner = advkit;
    }

	public final void run() {
		owner.captionView.setVisibility(View.GONE);
		owner.inputField.setText("", TextView.BufferType.NORMAL);
		// Puts a 255-character limit into slot 0 of the shared filter array and reapplies the
		// array, replacing the limit ShowInputRunnable set; inputFilters must have at least one
		// slot.
		owner.inputFilters[0] = new InputFilter.LengthFilter(255);
		owner.inputField.setFilters(owner.inputFilters);
		owner.inputField.setVisibility(View.GONE);
		owner.decideButton.setVisibility(View.GONE);
		owner.initButton.setVisibility(View.GONE);
		owner.canvasView.setVisibility(View.VISIBLE);
	}
}
