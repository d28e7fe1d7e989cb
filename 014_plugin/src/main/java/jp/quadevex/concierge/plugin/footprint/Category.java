package jp.quadevex.concierge.plugin.footprint;

/**
 * Category
 */
public class Category {
	/** category name 
	 */
	public String name;

	/** color Id
	 */
	public int colorid;

	/**
	 * Holds the name and colour id; CategoryViewer maps colorid to colour and image.
	 */
	public Category(String n, int id) {
		name = n;
		colorid = id;
	}
}
