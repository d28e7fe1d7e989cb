package jp.quadevex.concierge.plugin.XooNIps.Preference;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class defines the information of XooNIps Mdocument.
 * 
 */
public class XooNIpsPlatformData {
	/**
	 * Mdocument type "xoonipsplatform"
	 */
	public final static String TYPE = "xoonipsplatform";
	
	private Document mDoc = null;
	private int mStatus = 0;
	
	/**
	 * Platform name
	 */
	private String platformname = null;

	/**
	 * XooNIps URL
	 */
	private String url = null;
	
	private String autofill = null;
	/*
	 * XooNIps user name
	 */
	private String username = null;
	
	/*
	 * XooNIps password
	 */
	private String passwd = null;
	
	/*
	 * description
	 */
	private String description = null;
	
	/*
	 * banner
	 */
	private String banner = null;
	
	/*
	 * XooNIps version
	 */
	private String version = null;
	
	/**
	 * status of no-update.
	 */
	public final static int STATUS_NOUPDATE = 0;

	/**
	 * status of update.
	 */
	public final static int STATUS_UPDATE = 1;

	/**
	 * status of delete.
	 */
	public final static int STATUS_DELETE = 2;

	/**
	 * status of new.
	 */
	public final static int STATUS_NEW = 3;
	
	/**
	 * Constructor creating a new document.
	 */
	public XooNIpsPlatformData() {
		newDoc();
	}

	/**
	 * Constructor
	 * @param the XooNIps Mdocument Document of XooNIps
	 */
	public XooNIpsPlatformData(Document doc) {
		if (doc != null) {
			mDoc = doc;
			initDoc();
			mStatus = 0;
		} else {
			newDoc();
		}
	}
	
	private void newDoc() {
		mDoc = DomImpl.createDocument("account");
		Element root = mDoc.getDocumentElement();
		root.setAttribute("type", TYPE);
		initDoc();
		mStatus = STATUS_NEW;
	}
	
	private void initDoc() {
		Element root = mDoc.getDocumentElement();
		// secret key
		String value = root.getAttribute("secretkey");
		if (value == null) {
			SecretKey secretkey = newSecretKey();
			if (secretkey != null) setSecretKey(secretkey);
		} else {
			if (value.length() == 0) {
				SecretKey secretkey = newSecretKey();
				if (secretkey != null) setSecretKey(secretkey);
			}
		}
		
		// platform name
		value = root.getAttribute("name");
		if (value == null) 
			value = "";
		platformname = value;

		// url
		value = root.getAttribute("url");
		if (value == null) 
			value = "";
		url = value;
		// version
		value = root.getAttribute("version");
		if (value == null) 
			value = "";
		version = value;
		// AutoFill
		value = root.getAttribute("autofill");
		if (value == null) 
			value = "false";
		autofill = value;
				
		// user
		value = null;
		NodeList nl = root.getElementsByTagName("user");
		if (nl.getLength() > 0) {
			Node node = nl.item(0);
			value = ((Element) node).getTextContent();
		}
		if (value == null) 
			value = "";
		username = value;

		// password
		value = null;
		nl = root.getElementsByTagName("passwd");
		if (nl.getLength() > 0) {
			Node node = nl.item(0);
			String text = DomImpl.getElementText((Element) node);
			if (text != null && text.length() > 0) {
				SecretKey secretKey = getSecretKey();
				value = createDecryptStringForDB(text, secretKey);
			}
		}
		if (value == null) 
			value = "";
		passwd = value;

		// banner
		value = null;
		nl = root.getElementsByTagName("banner");
		if (nl.getLength() > 0) {
			Node node = nl.item(0);
			value = DomImpl.getElementText((Element) node);

		}
		if (value == null) 
			value = "";
		banner = value;

		// description
		value = null;
		nl = root.getElementsByTagName("description");
		if (nl.getLength() > 0) {
			Node node = nl.item(0);
			value = DomImpl.getElementText((Element) node);
		}
		if (value == null) 
			value = "";
		description = value;
	}
	
	/**
	 * Get the XooNIps Mdocument Document of XooNIps
	 * @return the Document
	 */
	public Document getDoc(boolean updateDoc) {
		if (updateDoc) {
			// update 
			updateDoc();
		}
		return mDoc;
	}
	
	private void updateDoc() {
		Element root = mDoc.getDocumentElement();
		// platform name
		if (platformname != null) {
			// update name
			root.setAttribute("name", platformname);
		}
		
		// url
		if (url != null) {
			// update url
			root.setAttribute("url", url);
		}
		
		// version
		if (version != null) {
			// update version
			root.setAttribute("version", version);
		}
		
		// AutoFill
		if (autofill != null) {
			// update autofill
			root.setAttribute("autofill", autofill);
		}
		
		// user
		NodeList nl01;
		Element elem01 = null;
		if (username != null) {
			nl01 = root.getElementsByTagName("user");
			if (nl01.getLength() > 0) {
				elem01 = (Element) nl01.item(0);
				if (elem01 != null) {
				    // もっている子ノードを全て削除
				    for (Node node = elem01.getFirstChild(); node != null; 
					 	 node = elem01.getFirstChild()) {
					    elem01.removeChild(node);
				    }
				}
			}
			if (username != null && username.length() > 0) {
			    if (elem01 == null) {
				    elem01 = mDoc.createElement("user");
			        root.appendChild(elem01);
		        }
		        // 下位ノードにテキストノードを追加
		        DomImpl.setElementText(elem01, username);
			}
		}
		
		// password
		Element elem02 = null;
		NodeList nl02;
		if (passwd != null) {
			nl02 = root.getElementsByTagName("passwd");
			if (nl02.getLength() > 0) {
				elem02 = (Element) nl02.item(0);
				if (elem02 != null) {
					// もっている子ノードを全て削除
				    for (Node node = elem02.getFirstChild(); node != null; 
					 	node = elem02.getFirstChild()) {
					    elem02.removeChild(node);
				    }
				}
			}

			SecretKey secretKey = getSecretKey();
			String value = createEncryptStringForDB(passwd, secretKey);

			if (value != null && value.length() > 0) {
			    if (elem02 == null) {
				    elem02 = mDoc.createElement("passwd");
			        root.appendChild(elem02);
		        }
		        // 下位ノードにテキストノードを追加
		        DomImpl.setElementText(elem02, value);
			}
		}

		// banner
		Element elem11 = null;
		NodeList nl11;
		if (banner != null) {
			nl11 = root.getElementsByTagName("banner");
			if (nl11.getLength() > 0) {
				elem11 = (Element) nl11.item(0);
				if (elem11 != null) {
				    // もっている子ノードを全て削除
				    for (Node node = elem11.getFirstChild(); node != null; 
					 	node = elem11.getFirstChild()) {
					    elem11.removeChild(node);
				    }
				}
			}
			if (banner != null && banner.length() > 0) {
			    if (elem11 == null) {
				    elem11 = mDoc.createElement("banner");
			        root.appendChild(elem11);
		        }
		        // 下位ノードにテキストノードを追加
		        DomImpl.setElementText(elem11, banner);
			}
		}
		
		// description
		Element elem12 = null;
		NodeList nl12;
		if (description != null) {
			nl12 = root.getElementsByTagName("description");
			if (nl12.getLength() > 0) {
				elem12 = (Element) nl12.item(0);
				if (elem12 != null) {
					// もっている子ノードを全て削除
				    for (Node node = elem12.getFirstChild(); node != null; 
					 	node = elem12.getFirstChild()) {
					    elem12.removeChild(node);
				    }
				}
			}
			if (description != null && description.length() > 0) {
			    if (elem12 == null) {
				    elem12 = mDoc.createElement("description");
			        root.appendChild(elem12);
		        }
		        // 下位ノードにテキストノードを追加
		        DomImpl.setElementText(elem12, description);
			}
		}
	}
	
	/**
	 * Get status.
	 * @return STATUS_NOUPDATE, STATUS_UPDATE, STATUS_DELETE and STATUS_NEW
	 */
	public int getSTATUS() {
		return mStatus;
	}

	/**
	 * Set status.
	 * @param one of STATUS_NOUPDATE, STATUS_UPDATE, STATUS_DELETE and STATUS_NEW
	 */
	public void setSTATUS(int value) {
		mStatus = value;
	}

	/**
	 * Get Platform name
	 * @return the platformname
	 */
	public String getPlatformName() {
		return platformname;
	}

	/**
	 * Set the platformname of the xoonips data.
	 * If the STATUS is none, update STATUS_UPDATE.
	 * @param the platformname to be set in XooNIps data
	 */
	public void setPlatformName(String value) {
		if (value != null && platformname != null && !platformname.equals(value)) {
			platformname = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}

	/**
	 * Get URL
	 * @return the url
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Set the url of the xoonips data.
	 * If the STATUS is none, update STATUS_UPDATE.
	 * @param the url to be set in XooNIps data
	 */
	public void setURL(String value) {
		if (value != null && url != null && !url.equals(value)) {
			url = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}
	
	/**
	 * Get autofill
	 * @return the autofill
	 */
	public boolean isAutoFill() {
		return autofill.equalsIgnoreCase("true");
	}

	/**
	 * Set the autofill flag of the xoonips data.
	 * If the STATUS is none, update STATUS_UPDATE.
	 * @param the autofill to be set in XooNIps data
	 */
	public void setAutoFill(boolean value) {
		String autoFillString = "false";
		if (value)
			autoFillString = "true";
		if (autoFillString != null && autofill != null && !autofill.equals(autoFillString)) {
			autofill = autoFillString;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}

	/**
	 * Get User name
	 * @return the user name
	 */
	public String getUserName() {
		return username;
	}

	/**
	 * Set the user name of the xoonips data.
	 * If the STATUS is none, update STATUS_UPDATE.
	 * @param the username to be set in XooNIps data
	 */
	public void setUserName(String value) {
		if (value != null && username != null && !username.equals(value)) {
			username = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}

	/**
     *======================================================
     *   パスワードの暗号化／復号関数
     *======================================================
     */

    /**
     * Get Password
     */
	public String getPasswd() {
		return passwd;
	}
	
	/**
	 * Set the password of the xoonips data.
	 * If the STATUS is none, update STATUS_UPDATE.
	 * @param the password to be set in XooNIps data
	 */
	public void setPasswd(String value) {
		if (value != null && passwd != null && !passwd.equals(value)) {
			passwd = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}

    /**
     * DESアルゴリズムで暗号化／復号するための鍵の作成。
     */
    private SecretKey newSecretKey() {
    	try {
            // DES鍵生成器を生成する
            KeyGenerator desGen= KeyGenerator.getInstance("DES");
            // 鍵を生成する
            SecretKey desKey = desGen.generateKey();
            return desKey; 
        } catch (NoSuchAlgorithmException e) {
        	System.err.println(e.getMessage());
        } catch (Exception e) {
        	System.err.println(e.getMessage());
        }
		return null;
    }
    
    /**
     *指定された秘密鍵で指定されたプレーンテキストを暗号化する
     *@algorithm DES
     */
    private byte[] encrypt(byte[] plaintext, SecretKey secretKey) {
    	if (plaintext == null || secretKey == null) return null;
    	
    	try {
            //暗号用のオブジェクトを生成する
            Cipher cipher = Cipher.getInstance("DES");
            //暗号器を初期化する
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(plaintext);
        }catch (NoSuchAlgorithmException e) {
        	System.err.println(e.getMessage());
        	return null;
        } catch (NoSuchPaddingException e) {
        	System.err.println(e.getMessage());
        	return null;
        } catch (Exception e) {
        	System.err.println(e.getMessage());
        	return null;
        }
    }

    /**
     *指定された秘密鍵で暗号化されたテキストを復号する
     *@algorithm DES
     */
    private byte[] decrypt(byte[] ciphertext, SecretKey secretKey) {
    	if (ciphertext == null || secretKey == null) return null;

    	try {
            // 暗号用のオブジェクトを生成します。
            Cipher cipher = Cipher.getInstance("DES");
            // 復号器を初期化します。
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(ciphertext);
        } catch (NoSuchAlgorithmException e) {
        	System.err.println(e.getMessage());
        	return null;
        } catch (NoSuchPaddingException e) {
        	System.err.println(e.getMessage());
        	return null;
        } catch (Exception e) {
        	System.err.println(e.getMessage());
        	return null;
        }
    }

    /**
     * Mdocument（account xml）から読み込んだ文字列をBase64でデコードして
     * DESで復号する。
     */
    private String createDecryptStringForDB(String value, SecretKey secretKey) {
    	if (value != null) {
			ByteArrayOutputStream baos = Base64.decodeToByteArrayOutputStream(value.getBytes(), value.getBytes().length);
			if (baos != null) {
				byte[] data = baos.toByteArray();
				byte[] decryptData = decrypt(data, secretKey);
				if (decryptData != null) {
					try {
			            return new String(decryptData);
					} catch (Exception e) {
						System.err.println(e.getMessage());
						return null;
					}
				}
			}
    	}
    	return null;
    }
    
    /**
     * account xmlに保存するための文字列に暗号化する。
     * パスワードをDESで暗号化し、Base64でエンコードして保存する。
     */
    private String createEncryptStringForDB(String value, SecretKey secretKey) {
    	if (value != null && secretKey != null) {
            // 暗号対象文字列を暗号化します。
            byte[] encryptData = encrypt(value.getBytes(), secretKey);
            // 暗号化した文字列をbase64でエンコードします。
            String encodeStr = Base64.encode(encryptData, encryptData.length);
            return encodeStr;
		}
    	return null;
    }
    
    /**
     * Xmlから読み込んだ鍵の文字列を鍵に復元（セット）する
     */
    private SecretKey createSecretKeyFromDB(String value) {
    	try {
			if (value != null && value.length() > 0) {
				ByteArrayOutputStream baos = Base64.decodeToByteArrayOutputStream(value.getBytes(), value.getBytes().length);
				byte[] byteKey = baos.toByteArray();
	            SecretKeyFactory secFactory = SecretKeyFactory.getInstance("DES");
	            DESKeySpec deskeySpec = new DESKeySpec(byteKey);
	            SecretKey secretKey = secFactory.generateSecret(deskeySpec);
	            return secretKey;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	    return null;
    }
    
    /**
     * 鍵をXmlに保存するための文字列に変換する
     * ここではSecretKeyをBase64エンコードして保存する
     */
    private String createSecretKeyStringForDB(SecretKey desKey) {
    	try {
            SecretKeyFactory desFactory= SecretKeyFactory.getInstance("DES");
            DESKeySpec desSpec = (DESKeySpec)desFactory.getKeySpec(desKey,
                    DESKeySpec.class);
            byte[] rawDesKey = desSpec.getKey();
            // DES鍵をbase64でエンコードします。
            String value = Base64.encode(rawDesKey, rawDesKey.length);
            return value;
        } catch (NoSuchAlgorithmException e) {
        	System.err.println(e.getMessage());
        } catch (Exception e) {
        	System.err.println(e.getMessage());
        }
		return null;
    }
    
    /**
     * XooNIps Mdocumentに共通鍵を保存
     * @param desKey the secret key
     */
    private void setSecretKey(SecretKey desKey) {
    	try {
            String value = createSecretKeyStringForDB(desKey);
			if (value != null && value.length() > 0) {
				Element root = mDoc.getDocumentElement();
				root.setAttribute("secretkey", value);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
    }
    
    /**
     * XooNIps Mdocument から共通鍵を読み込む
     * 
     * @return the secret key
     */
    private SecretKey getSecretKey() {
    	try {
			Element root = mDoc.getDocumentElement();
			String value = root.getAttribute("secretkey");
			if (value != null && value.length() > 0) {
				return createSecretKeyFromDB(value);
			}
		} catch (Exception e) {
		}
		return null;
    }
    
	/**
	 * Set the version of XooNIps data.
	 * 
	 * @param value version
	 */
	public void setVersion(String value) {
		if (value != null && version != null && !version.equals(value)) {
			version = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}

	/**
	 * Get the version of XooNIps data.
	 * @return version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Set the banner of XooNIps data.
	 * 
	 * @param value banner
	 */
	public void setBanner(String value) {
		if (value != null && banner != null && !banner.equals(value)) {
			banner = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}
	
	/**
	 * Set the description of XooNIps data.
	 * 
	 * @param value description
	 */
	public void setDescription(String value) {
		if (value != null && description != null && !description.equals(value)) {
			description = value;
			if (mStatus == STATUS_NOUPDATE)
				mStatus = STATUS_UPDATE;
		}
	}
}
