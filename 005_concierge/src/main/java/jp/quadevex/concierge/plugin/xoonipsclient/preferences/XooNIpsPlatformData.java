/*
 * Holds one account record kept in a DOM document whose "account" root carries name, url, autofill
 * and secretkey attributes and has user and passwd child elements. Construction either reads a
 * given document into fields or builds a new one, and in both cases initDoc first stores a Base64
 * DES key in secretkey when that attribute is empty. Setters change only the fields and the
 * status, and the document is rewritten only when getDoc(true) runs updateDoc. The password is
 * Base64-decoded and decrypted with the stored key on read, and encrypted and Base64-encoded on
 * write.
 */
package jp.quadevex.concierge.plugin.xoonipsclient.preferences;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import jp.quadevex.concierge.util.Base64;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XooNIpsPlatformData {
	public static final String TYPE = "xoonipsplatform";
	private Document mDoc = null;
	/**
	 * Setters only move STATUS_NOUPDATE to STATUS_UPDATE, so a record marked STATUS_NEW or
	 * STATUS_DELETE keeps that mark through later edits.
	 */
	private int mStatus = STATUS_NOUPDATE;
	private String platformname = null;
	private String url = null;
	private String autofill = null;
	private String username = null;
	private String passwd = null;
	private String description = null;
	private String banner = null;
	public static final int STATUS_NOUPDATE = 0;
	public static final int STATUS_UPDATE = 1;
	public static final int STATUS_DELETE = 2;
	public static final int STATUS_NEW = 3;
	
	public XooNIpsPlatformData(){
		this.newDoc();
	}
	public XooNIpsPlatformData(Document doc){
		if (doc != null) {
			mDoc = doc;
			this.initDoc();
			// Set after initDoc, so the record counts as unchanged even when initDoc has just
			// added a secretkey attribute to the given document.
			mStatus = STATUS_NOUPDATE;
		} else {
			this.newDoc();
		}
	}
	private void newDoc(){
		mDoc = DomImpl.createDocument("account");
		Element root = mDoc.getDocumentElement();
		root.setAttribute("type",TYPE);
		this.initDoc();
		mStatus = STATUS_NEW;
	}
	private void initDoc() {
		Element root = mDoc.getDocumentElement();
		// generate and store a key when the document has none yet
		String value = root.getAttribute("secretkey");
		// Under the W3C DOM, getAttribute returns an empty string for a missing attribute, so the
		// length check below is the branch that normally creates the key; this null branch covers
		// implementations that return null.
		if (value == null) {
			SecretKey secretkey = newSecretKey();
			if (secretkey != null) {
				this.setSecretKey(secretkey);
			}
		}
		else if (value.length() == 0) {
			SecretKey secretkey = newSecretKey();
			if (secretkey != null) {
				this.setSecretKey(secretkey);
			}
		}
		value = root.getAttribute("name");
		if (value == null)
			value = "";
		platformname = value;
		
		value = root.getAttribute("url");
		if (value == null)
			value = "";
		url = value;

		value = root.getAttribute("autofill");
		// Only null falls back to "false"; an empty attribute stays "" and isAutoFill then reports
		// false.
		if (value == null)
			value = "false";
		autofill = value;
		
		
		value = null;
		// getElementsByTagName searches all descendants, and only the first match in document
		// order is used, here and in updateDoc.
		NodeList nodes1 = root.getElementsByTagName("user");
		if (nodes1.getLength() > 0) {
			Node node1 = nodes1.item(0);
			value = DomImpl.getElementText((Element)node1);
		}
		if (value == null)
			value = "";
		username = value;
		
		value = null;
		NodeList nodes2 = root.getElementsByTagName("passwd");
		if (nodes2.getLength() > 0) {
			Node node2 = nodes2.item(0);
			// Missing or empty text skips decryption, and a failed decryption returns null, so
			// both cases leave passwd as "".
			String textvalue = DomImpl.getElementText((Element)node2);
			if (textvalue != null) {
				if (textvalue.length() > 0) {
					SecretKey secretKey = this.getSecretKey();
					value = this.createDecryptStringForDB(textvalue, secretKey);
				}
			}
		}
		if (value == null)
			value = "";
		passwd = value;
	}
	
	/**
	 * With false, the document is returned as last written and may not match values changed by the
	 * setters since then.
	 */
	public Document getDoc(boolean updateDoc){
		if (updateDoc)
			updateDoc();
		return mDoc;
	}
	/**
	 * After construction no field is null and the setters reject null, so each call rewrites every
	 * attribute and both elements.
	 */
	private void updateDoc(){
		
		Element root = mDoc.getDocumentElement();
		if (platformname != null)
			root.setAttribute("name",platformname);
		if (url != null)
			root.setAttribute("url",url);
		if (autofill != null)
			root.setAttribute("autofill",autofill);
		if (username != null){
			NodeList nodes1 = root.getElementsByTagName("user");
			Element username_element = null;
			if (nodes1.getLength() > 0) {
				username_element = (Element)nodes1.item(0);
				if (username_element != null) {
					// Removing every child first keeps old text nodes from remaining next to the
					// new text.
					Node child = username_element.getFirstChild();
					while(child != null) {
						username_element.removeChild(child);
						child = username_element.getFirstChild();
					}
				}
			}
			if (username_element == null) {
				username_element = mDoc.createElement("user");
				root.appendChild(username_element);
			}
			DomImpl.setElementText(username_element,username);
		}
		if (passwd != null){
			NodeList nodes2 = root.getElementsByTagName("passwd");
			Element passwd_element = null;
			if (nodes2.getLength() > 0) {
				passwd_element = (Element)nodes2.item(0);
				if (passwd_element != null) {
					Node child = passwd_element.getFirstChild();
					while(child != null) {
						passwd_element.removeChild(child);
						child = passwd_element.getFirstChild();
					}
				}
			}
			if (passwd_element == null) {
				passwd_element = mDoc.createElement("passwd");
				root.appendChild(passwd_element);
			}
			// The key is rebuilt from the attribute on every call and the password is encrypted
			// again, even when it has not changed.
			SecretKey secretKey = this.getSecretKey();
			String p = this.createEncryptStringForDB(passwd,secretKey);
			// Writing "" when encryption fails means initDoc later reads an empty password instead
			// of trying to decrypt.
			if (p == null)
				p = "";
			DomImpl.setElementText(passwd_element,p);
		}
	}
	
	
	public int getSTATUS(){
		return mStatus;
	}
	public void setSTATUS(int value){
		mStatus = value;
	}
	public String getPlatformName(){
		return platformname;
	}
	/**
	 * Both the new value and the current field must be non-null. Example: with status NOUPDATE and
	 * name "a", setting "b" stores it and sets UPDATE, and setting "b" again changes nothing.
	 */
	public void setPlatformName(String value) {
		if (value != null && platformname != null){
			if (!platformname.equals(value)){
				this.platformname = value;
				if (mStatus == STATUS_NOUPDATE)
					mStatus = STATUS_UPDATE;
			}
		}
	}
	public String getURL(){
		return url;
	}
	public void setURL(String value) {
		if (value != null && url != null){
			if (!url.equals(value)){
				this.url = value;
				if (mStatus == STATUS_NOUPDATE)
					mStatus = STATUS_UPDATE;
			}
		}
	}
	public boolean isAutoFill(){
		// autofill is set by initDoc and is never null after construction.
		return autofill.equalsIgnoreCase("true");
	}
	public void setAutoFill(boolean value) {
		String storevalue="false";
		if (value)
			storevalue="true";
		// storevalue is always "true" or "false", so this check matters only for autofill.
		if (storevalue != null && autofill != null){
			if (!autofill.equals(storevalue)){
				this.autofill = storevalue;
				if (mStatus == STATUS_NOUPDATE)
					mStatus = STATUS_UPDATE;
			}
		}
	}
	
	public String getUserName(){
		return username;
	}
	public void setUserName(String value) {
		if (value != null && username != null){
			if (!username.equals(value)){
				this.username = value;
				if (mStatus == STATUS_NOUPDATE)
					mStatus = STATUS_UPDATE;
			}
		}
	}
	
	public String getPasswd(){
		return passwd;
	}
	public void setPasswd(String value) {
		if (value != null && passwd != null){
			if (!passwd.equals(value)){
				this.passwd = value;
				if (mStatus == STATUS_NOUPDATE)
					mStatus = STATUS_UPDATE;
			}
		}
	}
	
	private SecretKey newSecretKey() {
		try {
			// On any error the message is printed and null is returned, and initDoc then leaves
			// the secretkey attribute unset.
			KeyGenerator desGen = KeyGenerator.getInstance("DES");
			SecretKey desKey = desGen.generateKey();
			return desKey;
		}
		catch (NoSuchAlgorithmException ex) {
			System.err.println(ex.getMessage());
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return null;
	}
	private SecretKey newSecretKey(byte[] desKeyData) {
		try {
			// SecretKeySpec checks neither length nor parity, but it throws for a null or empty
			// array, and that case returns null here.
			SecretKey desKey = new SecretKeySpec(desKeyData, "DES");
			return desKey;
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return null;
	}
	private SecretKey newSecretKey(String desKeyString) {
		try {
			newSecretKey(desKeyString.getBytes());
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return null;
	}
	private byte[] encrypt(byte[] plaintext, SecretKey secretKey) {
		if (plaintext != null) {
			if (secretKey != null) {
				try {
					// Encryption and decryption use the same transformation string, so they get
					// the same default mode and padding and round-trip. With the standard
					// provider's PKCS5 padding, a 5-byte password becomes 8 bytes of ciphertext
					// and 12 Base64 characters.
					Cipher cipher = Cipher.getInstance("DES");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					byte[] data = cipher.doFinal(plaintext);
					return data;
				}
				catch (NoSuchAlgorithmException ex) {
					System.err.println(ex.getMessage());
				}
				catch (NoSuchPaddingException ex) {
					System.err.println(ex.getMessage());
				}
				catch (Exception ex) {
					System.err.println(ex.getMessage());
				}
			}
		}
		return null;
	}
	
	private byte[] decrypt(byte[] ciphertext, SecretKey secretKey) {
		if (ciphertext != null) {
			if (secretKey != null) {
				try {
					Cipher cipher = Cipher.getInstance("DES");
					// A wrong key or damaged ciphertext usually fails at doFinal with a padding
					// error, which is caught and gives null.
					cipher.init(Cipher.DECRYPT_MODE, secretKey);
					byte[] data = cipher.doFinal(ciphertext);
					return data;
				}
				catch (NoSuchAlgorithmException ex) {
					System.err.println(ex.getMessage());
				}
				catch (NoSuchPaddingException ex) {
					System.err.println(ex.getMessage());
				}
				catch (Exception ex) {
				    System.err.println(ex.getMessage());
				}
			}
		}
		return null;
	}
	private String createDecryptStringForDB(String value, SecretKey secretKey) {
		if (value != null) {
			// getBytes and new String use the platform default charset, as the encrypt side does,
			// so non-ASCII passwords round-trip only under the same default.
			byte[] data = value.getBytes();
			ByteArrayOutputStream baos = Base64.decodeToByteArrayOutputStream(data,data.length);
			if (baos != null) {
				data = baos.toByteArray();
				data = decrypt(data,secretKey);
				if (data != null) {
					try {
						value = new String(data);
						return value;
					} catch (Exception ex) {
					    System.err.println(ex.getMessage());
					}
				}
			}
		}
		return null;
	}
	private String createEncryptStringForDB(String value, SecretKey secretKey) {
		if (value != null && secretKey != null) {
			byte[] data = encrypt(value.getBytes(),secretKey);
			// The Base64 form keeps the binary ciphertext storable as element text.
			String b64 = Base64.encode(data,data.length);
			return b64;
		}
		return null;
	}
	private SecretKey createSecretKeyFromDB(Document doc) {
		try {
			Element root = doc.getDocumentElement();
			String value = root.getAttribute("secretkey");
			return createSecretKeyFromDB(value);
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return null;
	}
	private SecretKey createSecretKeyFromDB(String value) {
		try {
			if (value != null) {
				if (value.length() > 0) {
					// DESKeySpec reads the first 8 decoded bytes. Fewer than 8 bytes throw
					// InvalidKeyException, which is caught and gives null.
					ByteArrayOutputStream baos = Base64.decodeToByteArrayOutputStream(value.getBytes(),value.getBytes().length);
					byte rawDesKey[] = baos.toByteArray();
					SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
					DESKeySpec desSpec = new DESKeySpec(rawDesKey);
					return desFactory.generateSecret(desSpec);
				}
			}
		}
		catch (Exception ex) {
		    System.err.println(ex.getMessage());
		}
		return null;
	}
	private String createSecretKeyStringForDB(SecretKey desKey) {
		try {
			SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
			// getKeySpec turns the provider key back into its raw 8 bytes, which encode to 12
			// Base64 characters.
			DESKeySpec desSpec = (DESKeySpec)desFactory.getKeySpec(desKey,DESKeySpec.class);
			byte rawDesKey[] = desSpec.getKey();
			String value = Base64.encode(rawDesKey,rawDesKey.length);
			return value;
		}
		catch (NoSuchAlgorithmException nsae) {
			System.err.println(nsae.getMessage());
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return null;
	}
	
	private void setSecretKey(SecretKey desKey) {
    	try {
			String value = this.createSecretKeyStringForDB(desKey);
			// The attribute is written only for a non-empty encoding, so a failed conversion
			// leaves any earlier key in place.
			if (value != null) {
				if (value.length() > 0) {
			    	Element root = mDoc.getDocumentElement();
			    	root.setAttribute("secretkey",value);
				}
			}
		}
		catch (Exception ex) {
		    System.err.println(ex.getMessage());
		}
    }
    private SecretKey getSecretKey() {
    	try {
    		Element root = mDoc.getDocumentElement();
    		String value = root.getAttribute("secretkey");
			// An empty attribute gives null, and encrypt and decrypt then return null without
			// touching a cipher.
			if (value != null) {
				if (value.length() > 0) {
		    		SecretKey secretkey = this.createSecretKeyFromDB(value);
		    		return secretkey;
				}
			}
    	}
    	catch (Exception ex) {}
    	return null;
    }
	
}
