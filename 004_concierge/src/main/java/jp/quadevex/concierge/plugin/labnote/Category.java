package jp.quadevex.concierge.plugin.labnote;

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

	/**
	 * Categories are the same when their names are: addCategory looks for a free name with
	 * contains.
	 */
	public boolean equals(Object o) {
		return o instanceof Category && name.equals(((Category) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
