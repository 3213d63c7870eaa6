/*
 * Renders each Item as a row of the item_row layout with title, description and order time. Both
 * title and description are gray when the item is read and white when it is unread.
 */
package garledex.system.development;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ListViewの設定等を行う
 */
public class OrderListAdapter extends ArrayAdapter<Item> {

	/** LayoutInflaterのバッファ */
	private LayoutInflater _inflater;
	/** titleのバッファ */
	private TextView _title = null;
	/** descriptionのバッファ */
	private TextView _description = null;
	/** 注文がきた時間のバッファ */
	private TextView _orderTime = null;

	/**
	 * コンストラクタ
	 */
	public OrderListAdapter(Context context, List<Item> objects) {

		// Resource id 0 is passed because getView inflates item_row itself.
		super(context, 0, objects);

		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * ListViewの生成
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows are reused and have every field overwritten below, so stale text and
		// colours do not carry over.
		if (convertView != null) {

			view = convertView;
		} else {

			view = _inflater.inflate(R.layout.item_row, null);
		}

		Item item = getItem(position);

		if (item != null) {
			// 第一行目(Title)
			String titletext = item.getTitle().toString();
			_title = (TextView) view.findViewById(R.id.item_title);
			// An unread value of 0 means read. Any other value, including the default 1, is drawn
			// as unread.
			if (item.getUnread() == 0) {
				_title.setTextColor(Color.GRAY);
			} else {
				_title.setTextColor(Color.WHITE);
			}
			_title.setText(titletext);

			// 第二行目(Description)
			String subText = item.getDescription().toString();
			_description = (TextView) view.findViewById(R.id.item_desc);
			_description.setText(subText);
			if (item.getUnread() == 0) {
				_description.setTextColor(Color.GRAY);
			} else {
				_description.setTextColor(Color.WHITE);
			}

			// 第三行目(OrderTime)
			String orderTime = item.getOrderTime().toString();
			_orderTime = (TextView) view.findViewById(R.id.item_orderTime);
			_orderTime.setText(orderTime);
		}

		return view;
	}
}
