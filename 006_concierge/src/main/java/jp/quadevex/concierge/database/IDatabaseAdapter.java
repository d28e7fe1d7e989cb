package jp.quadevex.concierge.database;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * データベースに対するアクセスを統一化するアダプタインタフェース
 *
 */
public interface IDatabaseAdapter {

	/**
	 * コレクションの名前を取得します。
	 * @return コレクションの名前。
	 */
	public String getCollectionName();
	
	/**
	 * 指定されたドキュメント リストをコレクションに追加します。
	 * @param documents 追加するドキュメント リスト
	 * @return 追加に成功したらtrue。以外False。
	 */
	public boolean append(ArrayList documents);
	
	/**
	 * 指定されたドキュメント リストをコレクションから削除します。
	 * @param documents 削除するドキュメント リスト
	 * @return 削除に成功したらtrue。以外False
	 */
	public boolean delete(ArrayList documents);
	
	/**
	 * 指定されたドキュメント リストでコレクション内のドキュメントを置き換えます。
	 * ドキュメントはドキュメントIDを基準に置き換えられます。
	 * @param documents 新しいドキュメント リスト
	 * @return 更新に成功したらtrue。以外False
	 */
	public boolean update(ArrayList documents);

	/**
	 * コレクションに要求されたXPathにマッチするドキュメントをリストで返します。
	 * @param xpath 問い合わせるXPath
	 * @return マッチしたドキュメントのリスト。ヒットが無ければサイズゼロのリストを返します。
	 */
	public ArrayList<Document> query(String xpath);
	
	/**
	 * コレクションにドキュメントが存在するかチェックします。
	 * @param id チェックするドキュメントID
	 * @return コレクションにドキュメントが存在すればtrue。以外False
	 */
	public boolean documentExists(long id);
	
	/**
	 * このアダプタで使用したコレクションをクローズします。このメソッドのコールは必須です。
	 * この後は本オブジェクトの他のメソッドをコールしません。
	 */
	public void close();
}
