package jp.quadevex.concierge.database;

import java.util.ArrayList;

public interface IDatabasePlugin 
{
	/**
	 * Property key for the local database directory; XindicePlugin reports it as PROP_TYPE_PATH
	 * and registers the database when it is set.
	 */
	public static final String PROP_DB_HOME = "Database Directory";
	public static final String PROP_DB_URI = "Database URI";
	/**
	 * Byte.valueOf returns cached instances for these small values, so comparing a returned type
	 * with these constants by == holds.
	 */
	public static final Byte PROP_TYPE_STRING = Byte.valueOf("0");
	public static final Byte PROP_TYPE_NUMERIC = Byte.valueOf("1");
	public static final Byte PROP_TYPE_PATH = Byte.valueOf("2");

	/**
	 * データベース名を取得します。
	 * @return データベース名。
	 */
	public String getDatabaseName();

	/**
	 * ローカル・データベースのディレクトリを返します。
	 * @return ローカル・データベース・ディレクトリのフルパス。
	 */
	public String getLocalDatabaseDirectory();

	/**
	 * プロパティ名のリストを取得します。
	 * @return プロパティー名リスト（要素は、文字列）。
	 */
	public ArrayList getProperties();
	
	/**
	 * プロパティ名に対するプロパティ値を取得します。
	 * @param property プロパティ名。
	 * @return プロパティ値。
	 */
	public String getProperty(String property);

	/**
	 * プロパティ名に対するプロパティ値を設定します。
	 * @param property プロパティ名。
	 * @param pvalue 設定するプロパティ値。
	 */
	public void setProperty(String property, String pvalue);
	
	/**
	 * プロパティ名に対するプロパティ詳細説明を取得します。
	 * @param property プロパティ名。
	 * @return プロパティ説明文字列。
	 */
	public String getPropertyDescription(String property);
	
	/**
	 * プロパティ名に対するプロパティ値のアクセス ロジック・パターンを取得します。
	 * @param property プロパティ名。
	 * @return アクセス・ロジック名。IDatabasePlugin.PROP_TYPE_xxxxのいずれかを返却します。
	 */
	public Byte getPropertyType(String property);

	/**
	 * コレクション名に対する、コレクションへのアクセス オブジェクトのインスタンスを取得します。
	 * @param collection コレクション名。
	 * @return コレクション アクセス オブジェクト。
	 */
	public IDatabaseAdapter getInstance(String collection);
}
