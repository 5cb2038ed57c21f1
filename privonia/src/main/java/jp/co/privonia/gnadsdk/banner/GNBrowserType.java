/*
 * Two browser choices, each tied to an integer id so that received ids can be mapped back to a
 * value.
 */
package jp.co.privonia.gnadsdk.banner;

public enum GNBrowserType {
	EXTERNAL(2),
	INTERNAL(1);
	
	private int id;
	
	private GNBrowserType(int id) {
		this.id = id;
	}
	
	/**
	 * Ids that match no value, such as 0 or 3, fall back to EXTERNAL instead of throwing or
	 * returning null.
	 */
	protected static GNBrowserType fromId(int id) {
		for (GNBrowserType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return GNBrowserType.EXTERNAL;
	}
}
