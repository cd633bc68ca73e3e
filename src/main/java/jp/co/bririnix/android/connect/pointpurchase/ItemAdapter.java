/*
 * Spinner adapter that shows one row per PurchaseRecord name and greys out managed items whose ids
 * are in a replaceable set of disabled ids. Callers swap in a new set through setDisabledIds,
 * which triggers a redraw.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashSet;
import java.util.Set;

final class ItemAdapter extends ArrayAdapter {
	private PurchaseRecord[] items;
	private Set disabledIds;

	public ItemAdapter(Context context, PurchaseRecord[] records) {
		super(context, android.R.layout.simple_spinner_item);
		this.items = records;
		this.disabledIds = new HashSet();
		PurchaseRecord[] recordList = records;
		int count = recordList.length;
		for (int i = 0; i < count; i++) {
			PurchaseRecord record = recordList[i];
			// Only the names go into the ArrayAdapter, but items keeps the records in the same
			// order, so a row position indexes both.
			add(record.name);
		}

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public final void setDisabledIds(Set ids) {
		this.disabledIds = ids;
		
		// データセットの変更通知
		notifyDataSetChanged();
	}

	@Override
	public final boolean areAllItemsEnabled() {
		// Returning false makes the list query isEnabled for each position instead of assuming
		// that every row is selectable.
		return false;
	}

	@Override
	public final View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View view = super.getDropDownView(position, convertView,
				parent);
		// 有効不可の設定
		view.setEnabled(isEnabled(position));
		return view;
	}

	@Override
	public final boolean isEnabled(int position) {
		PurchaseRecord record = this.items[position];
		// A row is disabled only for a MANAGED record whose itemId is in disabledIds, so UNMANAGED
		// rows stay selectable even when their id is in the set.
		return record.kind != ItemKind.MANAGED
				|| !this.disabledIds.contains(record.itemId);
	}
}
