/*
 * Collects the target of a XooNIps login: a platform chosen from stored account documents whose
 * version matches the one passed to the constructor, a URL, and either guest access or a user ID
 * and password. The static fields are shared by every instance, so values accepted on one Login
 * press pre-fill the next dialog and are what the getters return. createDialogArea builds the
 * widgets and restores the last choice. Picking a platform copies its URL, and with auto fill its
 * credentials, into the fields. buttonPressed writes the field texts back to the static state only
 * on a valid Login press.
 */
package jp.quadevex.concierge.plugin.XooNIps;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.AccountsDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.XooNIps.Preference.XooNIpsPlatformData;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

public class XooNIpsLoginDialog extends Dialog {
  private Combo pfCombo = null;
  private Text urlText = null;
  private Text userText = null;
  private Text passwdText = null;

  private Group accountGrp = null;
  private Button guestUserCheckButton = null;
  private Button registUserCheckButton = null;

  private String xoonipsVersion = null;

  /**
   * Static, so the last accepted values outlive each dialog instance and are restored when the
   * next one is built.
   */
  static private String url = null;
  static private String user = null;
  static private String passwd = null;
  static private boolean guestUser = false;
  static private boolean saveSign = false;
  /**
   * Platform chosen most recently; its document ID is compared with each listed entry to reselect
   * it in the combo.
   */
  static private XooNIpsPlatformData xnpPlatformData = null;

  /**
   * Kept parallel to the combo items: both are appended in the same loop, so combo index i maps to
   * element i here.
   */
  private ArrayList<XooNIpsPlatformData> platformList = null;

  /**
   * Static strings still null on first use become empty strings, so the setText calls and the
   * restores in buttonPressed always receive a string.
   */
  public XooNIpsLoginDialog(Shell parentShell, String xoonipsVersion) {
    super(parentShell);
    if (url == null)
      url = "";
    if (user == null)
      user = "";
    if (passwd == null)
      passwd = "";

    if (this.platformList == null) {
      this.platformList = new ArrayList<XooNIpsPlatformData>();
    }

    this.xoonipsVersion = xoonipsVersion;
  }

  public String getURL() {
    return url;
  }

  public String getUser() {
    return user;
  }

  public String getPasswd() {
    return passwd;
  }

  public boolean isGuestUser() {
    return guestUser;
  }

  public boolean isSaveSign() {
    return saveSign;
  }

  protected Point getInitialSize() {
    return new Point(480, 320);
  }

  protected Control createDialogArea(Composite parent) {
    GridData gd = null;

    // アプリケーション領域.
    getShell().setText("Login XooNIps Site");

    parent.setLayout(new GridLayout(1, false));

    Composite composite = (Composite) super.createDialogArea(parent);

    GridLayout gl = new GridLayout(2, false);
    gl.verticalSpacing = 8;
    composite.setLayout(gl);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    {
      // １．プラットフォーム.
      // ラベル.
      Label label = new Label(composite, SWT.NONE);
      label.setText("Platform:"); //$NON-NLS-1$
      gd = new GridData();
      label.setLayoutData(gd);

      // プラットフォームコンボボックス.
      pfCombo = new Combo(composite, SWT.READ_ONLY);
      pfCombo.setToolTipText("XooNIps Platform"); //$NON-NLS-1$

      // ドキュメントリストの取得.
      ArrayList<Document> al = AccountsDomImpl.getAccountDocuments("xoonipsplatform"); //$NON-NLS-1$
      if (al != null) {
        // ドキュメントリストが null でないとき.
        Document doc = null;
        XooNIpsPlatformData data = null;

        for (int i = 0; i < al.size(); i++) {
          doc = al.get(i);
          data = new XooNIpsPlatformData(doc);
          if (data.getVersion().equals(xoonipsVersion)) {
            this.platformList.add(data);
            pfCombo.add(data.getPlatformName());
            if (XooNIpsLoginDialog.xnpPlatformData != null) {
              long srcID = DomImpl.getID(XooNIpsLoginDialog.xnpPlatformData.getDoc(false));
              long dstID = DomImpl.getID(data.getDoc(false));
              // An ID of 0 never counts as a match, so two documents that both have ID 0 do not
              // reselect a platform.
              if (srcID != 0L && srcID == dstID) {
                // The matching entry was just appended, so its combo index is the list size minus
                // one.
                pfCombo.select(this.platformList.size() - 1);
              }
            }
          }
        }
      }

      // If the remembered platform is not listed for this version, or none was remembered, the
      // static choice is cleared.
      if (pfCombo.getSelectionIndex() == -1) {
        XooNIpsLoginDialog.xnpPlatformData = null;
      }

      pfCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      pfCombo.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
          Combo combo = (Combo) e.getSource();
          int index = combo.getSelectionIndex();
          // Guards against a selection index with no matching list entry before reading the list.
          if (index >= 0 && index < platformList.size()) {
            XooNIpsPlatformData data = platformList.get(index);
            XooNIpsLoginDialog.xnpPlatformData = data;

            urlText.setText(data.getURL());
            // Auto fill also forces registered-user mode and syncs both radios and the account
            // group; without it only the URL changes.
            if (data.isAutoFill()) {
              userText.setText(data.getUserName());
              passwdText.setText(data.getPasswd());
              XooNIpsLoginDialog.guestUser = false;
              guestUserCheckButton.setSelection(guestUser);
              registUserCheckButton.setSelection(!guestUser);
              accountGrp.setEnabled(!guestUser);
            }
          }
        }

        public void widgetDefaultSelected(SelectionEvent e) {}
      });

      // ２．URL.
      // URL ラベル.
      Label label0 = new Label(composite, SWT.NONE);
      label0.setText("URL:"); //$NON-NLS-1$

      // URL テキストボックス.
      urlText = new Text(composite, SWT.BORDER);
      urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (url != null) {
        urlText.setText(url);
      }

      // ３．セパレータ
      Label separator;
      separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 2;
      separator.setLayoutData(gd);

      // ４．ゲストユーザログイン情報.
      // ゲストユーザログイン ラベル.
      Label label3 = new Label(composite, SWT.LEFT);
      label3.setText("Connect as:"); //$NON-NLS-1$

      // ゲストユーザログイン ボタングループ.
      guestUserCheckButton = new Button(composite, SWT.RADIO);
      guestUserCheckButton.setText("Guest"); //$NON-NLS-1$
      gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
      guestUserCheckButton.setLayoutData(gd);
      // Both radios share the same parent, so SWT makes them mutually exclusive; each listener
      // derives guestUser from its own button's state.
      guestUserCheckButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          Button button = (Button) event.getSource();
          guestUser = button.getSelection();
          accountGrp.setEnabled(!guestUser);
        }
      });

      // ゲストユーザログイン.
      guestUserCheckButton.setSelection(guestUser);

      Label label4 = new Label(composite, SWT.LEFT);
      label4.setText(""); //$NON-NLS-1$

      // 登録ユーザログイン ボタングループ.
      registUserCheckButton = new Button(composite, SWT.RADIO);
      registUserCheckButton.setText("Registered User"); //$NON-NLS-1$
      gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
      registUserCheckButton.setLayoutData(gd);
      registUserCheckButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          Button button = (Button) event.getSource();
          guestUser = !button.getSelection();
          accountGrp.setEnabled(!guestUser);
        }
      });

      // 登録ユーザログイン.
      registUserCheckButton.setSelection(!guestUser);

      // ５．ユーザ情報.
      accountGrp = new Group(composite, SWT.NONE);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 2;
      accountGrp.setLayoutData(gd);
      accountGrp.setLayout(new GridLayout(2, false));

      // Disabling the group blocks input to the ID and password fields while guest mode is chosen.
      accountGrp.setEnabled(!guestUser);

      // ユーザ名ラベル.
      Label label1 = new Label(accountGrp, SWT.RIGHT);
      label1.setText("ID:"); //$NON-NLS-1$

      // ユーザ名テキストボックス.
      userText = new Text(accountGrp, SWT.BORDER);
      userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // グループ枠一杯.
      if (user != null) {
        userText.setText(user);
      }

      // パスワードラベル.
      Label label2 = new Label(accountGrp, SWT.RIGHT);
      label2.setText("Password:"); //$NON-NLS-1$

      // パスワードテキストボックス.
      passwdText = new Text(accountGrp, SWT.BORDER);
      passwdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // グループ枠一杯.
      // Masks the typed password with asterisks.
      passwdText.setEchoChar('*');
      if (passwd != null) {
        passwdText.setText(passwd);
      }
    }

    return composite;
  }

  protected void createButtonsForButtonBar(Composite parent) {
    // Login uses the OK id and is the default button, so Enter triggers it.
    createButton(parent, OK, "Login", true); //$NON-NLS-1$
    createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
  }

  protected void buttonPressed(int buttonId) {
    if (buttonId == OK) {
      // With an empty URL the field is reset to the last accepted URL and the dialog stays open;
      // if that was empty too, Login just does nothing.
      if (urlText.getText().length() == 0) {
        urlText.setText(url);
        return;
      }
      if (!guestUser) {
        // Same rule for the ID, but only a registered user needs one; guest mode skips this check.
        if (userText.getText().length() == 0) {
          userText.setText(user);
          return;
        }

        // Stores the current combo choice so the next dialog reselects it.
        int index = pfCombo.getSelectionIndex();
        if (index >= 0 && index < platformList.size()) {
          XooNIpsPlatformData data = platformList.get(index);
          XooNIpsLoginDialog.xnpPlatformData = data;
        }

        // Copies of the field texts become the shared state the getters return.
        XooNIpsLoginDialog.url = new String(urlText.getText());
        XooNIpsLoginDialog.user = new String(userText.getText());
        XooNIpsLoginDialog.passwd = new String(passwdText.getText());

      }
      else {

        // Guest mode still stores the ID and password texts, so they reappear if the next login is
        // as a registered user.
        int index = pfCombo.getSelectionIndex();
        if (index >= 0 && index < platformList.size()) {
          XooNIpsPlatformData data = platformList.get(index);
          XooNIpsLoginDialog.xnpPlatformData = data;
        }

        XooNIpsLoginDialog.url = new String(urlText.getText());
        XooNIpsLoginDialog.user = new String(userText.getText());
        XooNIpsLoginDialog.passwd = new String(passwdText.getText());
      }
    }

    // Cancel skips the block above, so the previous shared values stay untouched.
    setReturnCode(buttonId);
    close();

    super.buttonPressed(buttonId);
  }

}
