/*
 * Holds the site URL and optional credentials for one XooNIps server and turns them into a live
 * XooNIpsSession on connect. The connect method first drops any earlier session and then appends
 * the API path to the URL. It probes the address over HTTP and then opens the session as a guest
 * or as a logged-in user. Failures leave the session null and return false; some failures also
 * show a warning dialog on the given shell. The import and export mapping lists are built lazily
 * against this connection and are thrown away by disconnect, so a fresh pair is made after each
 * reconnect.
 */
package jp.quadevex.concierge.plugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference.CurrentExportMappingDataList;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference.CurrentImportMappingDataList;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsSession;

import org.apache.xmlrpc.XmlRpcException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Conciergeと1つのVirtualNode間のコネクションを表すクラス.
 * 
 */
public class XooNIpsConnection {

	/**
	 * Null until connect succeeds, and reset to null by disconnect and by every failing path in
	 * connect.
	 */
	private XooNIpsSession xoonipsSession = null;
	private String urlString = null;
	private String userID = null;
	private String password = null;

	/** カレントImportMappingDataList クラス */
	private CurrentImportMappingDataList currentImportMappingDataList = null;

	/** カレントExportMappingDataList クラス */
	private CurrentExportMappingDataList currentExportMappingDataList = null;

	/**
	 * コンストラクタ　（ログインユーザ)
	 * 
	 * @param urlString
	 * @param userID
	 * @param password
	 */
	public XooNIpsConnection(String urlString, String userID, String password) {

		this.urlString = urlString;
		this.userID = userID;
		this.password = password;
	}

	/**
	 * コンストラクタ　（ゲスト）
	 * 
	 * @param urlString
	 */
	public XooNIpsConnection(String urlString) {

		this.urlString = urlString;
		this.userID = null;
		this.password = null;
	}

	/**
	 * XooNIpsサイトに接続する
	 * 
	 */
	public boolean connect(Shell shell) {

		URL site = null;

		// XooNIpsサイトにつなぐ

		// nullのチェック
		if (urlString == null) {
			return false;
		}
		// 0バイトのチェック
		if (urlString.length() == 0) {
			return false;
		}

		// 接続されていたら切断する
		disconnect();

		try {
			// パスを接続仕様に合わせる
			if (!urlString.endsWith("modules/xoonips/xoonipsapi.php")) {
				if (!urlString.endsWith("/")) {
					urlString += "/";
				}
				urlString += "modules/xoonips/xoonipsapi.php";
			}
			System.out.println("XooNIps URL = " + urlString);

			System.out.println("System Http Proxy Host = "
					+ System.getProperty("http.proxyHost") + ", Port = "
					+ System.getProperty("http.proxyPort") + ", Proxy = "
					+ System.getProperty("http.proxySet"));
			// パスワードはマスクして出力する
			System.out.println("System Http Proxy User = "
					+ System.getProperty("http.proxyUser") + ", Password = "
					+ (System.getProperty("http.proxyPassword") != null ? "********"
							: null));

			// URL型へ変換
			site = new URL(urlString);
			// コネクションはってコネクションで回線切断(as guest users)
			HttpURLConnection uc = (HttpURLConnection) site.openConnection();
			// The probe opens and closes a plain HTTP connection with a 5000 ms connect timeout,
			// so an unreachable host fails here before any session is built.
			uc.setConnectTimeout(5000);
			uc.connect();
			uc.disconnect();

		} catch (MalformedURLException excp) {
			System.err.println(excp.getMessage());
			excp.printStackTrace();
			String msg = "Failed to login (" + excp.getMessage() + ")";
			MessageDialog.openWarning(shell, "Fail", msg);

			// A null site makes the second block return false without creating a session.
			site = null;

		} catch (Exception excp) {
			System.err.println(excp.getMessage());
			String msg = "Failed to login (" + excp.getMessage() + ")";
			MessageDialog.openWarning(shell, "Fail", msg);
			excp.printStackTrace();
			site = null;

		}

		try {
			if (site != null) {
				// The guest choice rests only on a null user ID, so the password is passed only
				// for a logged-in user.
				if (this.isGuest() == true) {
					xoonipsSession = new XooNIpsSession(site);
				} else {
					xoonipsSession = new XooNIpsSession(site, getUserID(),
							getPassword());
				}
				return true;
			}
			return false;
		} catch (XooNIpsException excp) {
			System.err.println(excp.getMessage());
			int count = excp.countMessage();
			for (int n = 0; n < count; n++) {
				try {
					excp.getMessage(n);
				} catch (Exception e) {
				}
			}
			excp.printStackTrace();
			xoonipsSession = null;

			// Only a XooNIpsException from session creation shows a dialog; the XML-RPC, URL and
			// other failures below are just logged and return false.
			String msg = "Failed to login to (" + excp.getMessage() + ")";
			MessageDialog.openWarning(shell.getShell(), "Fail", msg);

			return false;
		} catch (XmlRpcException excp) {
			System.err.println(excp.getMessage());
			excp.printStackTrace();
			xoonipsSession = null;
			return false;
		} catch (MalformedURLException excp) {
			System.err.println(excp.getMessage());
			excp.printStackTrace();
			xoonipsSession = null;
			return false;
		} catch (Exception excp) {
			System.err.println(excp.getMessage());
			excp.printStackTrace();
			xoonipsSession = null;
			return false;
		}
	}

	/**
	 * XooNIpsサイトから切断する
	 * 
	 */
	public void disconnect() {

		try {
			// クリア処理
			if (currentImportMappingDataList != null) {
				// The import mapping list is cleared before the session is closed, while the
				// export list is simply dropped.
				currentImportMappingDataList.clearCurrentMappingDataList();
			}

			if (xoonipsSession != null) {
				xoonipsSession.close();
			}
		} catch (IOException excp) {
			System.err.println(excp.getMessage());
			excp.printStackTrace();
		}
		// These resets run even when the clean-up above throws an IOException, so after disconnect
		// the getters always build new mapping lists.
		currentImportMappingDataList = null;
		currentExportMappingDataList = null;
		xoonipsSession = null;
	}

	/**
	 * XooNIpsサイトから取得したXooNIpsSessionを返す
	 * 
	 * @return
	 */
	public XooNIpsSession getXooNIpsSession() {

		return xoonipsSession;

	}

	/**
	 * ユーザIDを返す
	 * 
	 * @return
	 */
	public String getUserID() {
		return userID;

	}

	/**
	 * ゲストかどうか
	 * 
	 * @return　true ...ゲストユーザ　false...ログインユーザ
	 */
	public boolean isGuest() {

		// Guest status depends only on a null user ID, so the three-argument constructor given a
		// null user ID also yields a guest.
		if (userID == null) {
			return true;
		}
		return false;
	}

	/**
	 * パスワードを返す
	 * 
	 * @return
	 */
	private String getPassword() {

		return password;

	}

	/**
	 * ImportMappingDataListを取得する
	 * 
	 * @return
	 */
	public CurrentImportMappingDataList getCurrentImportMappingDataList() {

		// Created on first request with this connection as its owner, then reused until disconnect
		// clears it.
		if (currentImportMappingDataList == null) {
			// ImportMappingData生成
			currentImportMappingDataList = new CurrentImportMappingDataList(this);
		}

		return currentImportMappingDataList;
	}

	/**
	 * ExportMappingDataListを取得する
	 * 
	 * @return
	 */
	public CurrentExportMappingDataList getCurrentExportMappingDataList() {
		if (currentExportMappingDataList == null) {
			currentExportMappingDataList = new CurrentExportMappingDataList(this);
		}
		return currentExportMappingDataList;
	}

}
