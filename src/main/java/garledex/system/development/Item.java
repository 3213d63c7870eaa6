package garledex.system.development;

public class Item {

	private CharSequence _title;
	private CharSequence _description;
	private int _id;
	private int _orderId;
	private int _unread = 1; // 未読フラグ(1:未読/0:既読)
	private CharSequence _orderTime;

	/**
	 * コンストラクタ
	 * 
	 * @param title タイトル
	 * @param description 説明
	 * @param id _ID
	 * @param orderId オーダーID
	 * @param unread 未読フラグ
	 * @param orderTime 通知時間
	 */
	public Item(CharSequence title, CharSequence description, int id, int orderId, int unread, CharSequence orderTime) {
		this._title = title;
		this._description = description;
		this._id = id;
		this._orderId = orderId;
		this._unread = unread;
		this._orderTime = orderTime;
	}

	/**
	 * Titleの設定
	 */
	public void setTitle(CharSequence title) {
		this._title = title;
	}

	/**
	 * Descriptionの設定
	 */
	public void setDescription(CharSequence description) {
		this._description = description;
	}

	/**
	 * IDの設定
	 * 
	 * @param id ID
	 */
	public void setId(int id) {
		this._id = id;
	}

	/**
	 * OrderIDの設定
	 * 
	 * @param orderId OrderID
	 */
	public void setOrderId(int orderId) {
		this._orderId = orderId;
	}

	/**
	 * 未読フラグの設定
	 * 
	 * @param unread 未読フラグ
	 */
	public void setUnread(int unread) {
		this._unread = unread;
	}

	/**
	 * OrderTimeの設定
	 * 
	 * @param orderTime OrderTime
	 */
	public void setOrderTime(CharSequence orderTime) {
		this._orderTime = orderTime;
	}

	public CharSequence getTitle() {
		return _title;
	}

	public CharSequence getDescription() {
		return _description;
	}

	public int getId() {
		return _id;
	}

	public int getOrderId() {
		return _orderId;
	}

	public int getUnread() {
		return _unread;
	}

	public CharSequence getOrderTime() {
		return _orderTime;
	}

}
