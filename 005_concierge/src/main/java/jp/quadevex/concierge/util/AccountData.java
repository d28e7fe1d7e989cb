/*
 * Holds one account as a small DOM document whose root "account" element carries id, name, type,
 * url and secretkey attributes and user, passwd and comment child elements. A newly made account
 * gets a fresh DES key, stored Base64 encoded in the secretkey attribute; setPasswd encrypts the
 * password with that key and stores the Base64 ciphertext, and getPasswd reverses both steps.
 * Every setter returns early on an unchanged value and otherwise moves the status to UPDATE unless
 * it is NEW or DELETE. A static counter of accounts made as new supplies the number used in
 * default "untitled" names.
 */
package jp.quadevex.concierge.util;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AccountData DOM class
 */
public class AccountData {
    /**
     * Backing document; every accessor reads or writes its root element.
     */
    private org.w3c.dom.Document _doc = null;
    /**
     * Holds -1 only until a constructor sets NEW or NOCHANGE.
     */
    private int _status = -1;

    /**
     * Shared by all instances: counts accounts made as new, whether by the no-argument constructor
     * or by passing a null document.
     */
    private static int _number = 0;

    /**
     * Status codes: NOCHANGE for loaded data, UPDATE after a setter changed something, DELETE set
     * from outside, NEW for a freshly made account.
     */
    public final static int STATUS_NOCHANGE = 0;
    public final static int STATUS_UPDATE = 1;
    public final static int STATUS_DELETE = 2;
    public final static int STATUS_NEW = 3;

    public AccountData() {
        // Builds a new account document with a unique id on its root.
        _doc = DomImpl.createDocument("account");
        Element root_elem = _doc.getDocumentElement();
        root_elem.setAttribute("id",String.valueOf(DomImpl.getUniqueID()));
        Element root = _doc.getDocumentElement();

        // create secretkey
        String value = root.getAttribute("secretkey");
        // On a fresh root the attribute is absent, which DOM reports as an empty string, so a new
        // key is generated and stored here; if generation fails no secretkey is written.
        if (value == null) {
            SecretKey secretkey = createSecretKey();
            if ( secretkey != null )
                setSecretKey(secretkey);
        }
        else if (value != null && value.length() == 0) {
            SecretKey secretkey = createSecretKey();
            if ( secretkey != null )
                setSecretKey(secretkey);
        }
        
        // A new account is marked NEW and counted.
        _status = AccountData.STATUS_NEW;
        
        // untitled number
        ++ _number;
    }

    /**
     * A given document is taken as it is, with status NOCHANGE and no key generated; a null one is
     * replaced by a new account document exactly as in the no-argument constructor, marked NEW and
     * counted.
     */
    public AccountData(Document doc) {
        _status = AccountData.STATUS_NOCHANGE;

        if (doc == null) {
            doc = DomImpl.createDocument("account");
            Element root_elem = doc.getDocumentElement();
            root_elem.setAttribute("id",String.valueOf(DomImpl.getUniqueID()));
            _doc = doc;
            Element root = _doc.getDocumentElement();

            // create secretkey
            String value = root.getAttribute("secretkey");
            if (value == null) {
                SecretKey secretkey = createSecretKey();
                if ( secretkey != null )
                    setSecretKey(secretkey);
            }
            else if (value != null && value.length() == 0) {
                SecretKey secretkey = createSecretKey();
                if ( secretkey != null )
                    setSecretKey(secretkey);
            }

            _status = AccountData.STATUS_NEW;
            
            // untitled number
            ++ _number;
        }

        _doc = doc;
    }

    // get internal document implementation
    public Document getDoc() {
        return _doc;
    }

    // get data id
    public long getID() {
        return DomImpl.getID(_doc);
    }


    // get status
    public int getSTATUS() {
        return _status;
    }

    // set status
    public void setSTATUS(int value) {
        _status = value;
    }

    // get name(optional)
    public String getName() {
        // A missing or empty name is replaced by "untitled " plus the current shared counter and
        // written into the document. Example: after three accounts have been made as new, every
        // unnamed one reads as "untitled 3", and because setName runs, a loaded NOCHANGE account
        // becomes UPDATE just by being read.
        Element root = _doc.getDocumentElement();
        String value = root.getAttribute("name");

        if (value == null) {
            value = new StringBuffer("untitled ")
                    .append(String.valueOf(_number)).toString();
            setName(value);
        } else if (value.length() == 0) {
            value = new StringBuffer("untitled ")
                    .append(String.valueOf(_number)).toString();
            setName(value);
        }

        return value;
    }

    // set name(optional)
    public void setName(String value) {
        // Compares with the stored name, a missing one counting as empty, and does nothing when
        // they are equal; NEW and DELETE are left as they are, any other status becomes UPDATE.
        Element root = _doc.getDocumentElement();
        String name = root.getAttribute("name");
        if (name == null)
            name = "";
        if (!value.equals(name)) {
            root.setAttribute("name",value);
            if ( _status != AccountData.STATUS_NEW
                   && _status != AccountData.STATUS_DELETE)
                _status = AccountData.STATUS_UPDATE;
        }
    }

    // get type
    public String getType() {
        // A missing type reads as an empty string.
        Element root = _doc.getDocumentElement();
        String value = root.getAttribute("type");
        if (value == null)
            value = "";
        return value;
    }

    // set type
    public void setType(String value) {
        // Same change check and status rule as setName.
        Element root = _doc.getDocumentElement();
        String type = root.getAttribute("type");
        if (type == null)
            type = "";
        if (!value.equals(type)) {
            root.setAttribute("type",value);
            if ( _status != AccountData.STATUS_NEW
                   && _status != AccountData.STATUS_DELETE)
                _status = AccountData.STATUS_UPDATE;
        }
    }

    // get url
    public String getUrl() {
        Element root = _doc.getDocumentElement();
        String value = root.getAttribute("url");
        if (value == null)
            value = "";
        return value;
    }

    // set url
    public void setUrl(String value) {
        // Same change check and status rule as setName.
        Element root = _doc.getDocumentElement();
        String url = root.getAttribute("url");
        if (url == null)
            url = "";
        if (!value.equals(url)) {
            root.setAttribute("url",value);
            if ( _status != AccountData.STATUS_NEW
                   && _status != AccountData.STATUS_DELETE)
                _status = AccountData.STATUS_UPDATE;
        }
    }

    // get user
    public String getUser() {
        // Reads the text of the first "user" element anywhere under the root; with none, or with
        // no text, the result is an empty string.
        String value = null;
        Element root = _doc.getDocumentElement();
        NodeList nl = root.getElementsByTagName("user");
        if (nl.getLength() > 0) {
            Node node = nl.item(0);
            value = DomImpl.getElementText((Element)node);
        }
        if (value == null){
            value = "";
        }
        return value;
    }

    // set user
    public void setUser(String value) {
        // Reuses the first "user" element: an equal value returns without touching the status,
        // otherwise all its children are removed and the new text set; a new element is appended
        // only when none exists.
        Element root = _doc.getDocumentElement();
        NodeList nl = root.getElementsByTagName("user");
        Element elem = null;
        if (nl.getLength() > 0) {
            elem = (Element)nl.item(0);
            if (elem != null) {
                String user = DomImpl.getElementText(elem);
                if (user == null)
                    user = "";
                if (value.equals(user))
                    return;

                // remove children
                for (Node node = elem.getFirstChild(); node != null; node = elem.getFirstChild()) {
                    // Each pass removes the current first child, so the loop ends once the element
                    // is empty.
                    elem.removeChild(node);
                }
            }
        }

        if (elem == null) {
            elem = _doc.createElement("user");
            root.appendChild(elem);
        }
        DomImpl.setElementText(elem, value);

        if ( _status != AccountData.STATUS_NEW
               && _status != AccountData.STATUS_DELETE)
            _status = AccountData.STATUS_UPDATE;
    }

    // get passwd
    public String getPasswd() {
        // Decodes the Base64 text to bytes, decrypts them with the key from the secretkey
        // attribute and reads the result as UTF-8. Any exception, including a null from decrypt
        // reaching the String constructor, leaves the value empty.
        String value = null;
        try {
            Element root = _doc.getDocumentElement();
            NodeList nl = root.getElementsByTagName("passwd");
            if (nl.getLength() > 0) {
                Node node = nl.item(0);

                String eltext = DomImpl.getElementText((Element)node);
                // A missing or empty text returns at once, without reading the key.
                if ( eltext == null || eltext.length() <= 0 )
                    return "";

                // string -> byte[]
                byte[] buf = eltext.getBytes("US-ASCII"); // TODO encoding
                ByteArrayOutputStream baos = Base64.decodeToByteArrayOutputStream(buf, buf.length);
                byte[] data = baos.toByteArray();

                SecretKey secret = getSecretKey();
                data = decrypt(data,secret);
                value = new String(data, "UTF-8"); // UTF-8
            }
        }
        catch (Exception e) {
            // do nothing
        }
        if (value == null){
            value = "";
        }
        return value;
    }

    // set passwd
    public void setPasswd(String value) {
        // Null is ignored, and so is an empty value while the stored password already reads as
        // empty, so clearing an unset password adds no element.
        try {
            if ( value == null)
                return;
            if ( value.length() == 0 && getPasswd().length() == 0)
                return;

            // string -> byte[]
            SecretKey secret = getSecretKey();
            // With no usable key, getSecretKey gives null, encrypt returns null and the length
            // access below throws; the catch prints the message and the document stays as it was.
            byte[] buf = value.getBytes("UTF-8"); // UTF-8
            byte[] encrypted = encrypt(buf,secret);
            String value2 = Base64.encode(encrypted, encrypted.length);

            Element root = _doc.getDocumentElement();
            NodeList nl = root.getElementsByTagName("passwd");
            Element elem = null;
            if (nl.getLength() > 0) {
                elem = (Element)nl.item(0);
                if (elem != null) {
                    String passwd = DomImpl.getElementText(elem);
                    if (passwd == null)
                        passwd = "";
                    // The comparison is on the encoded ciphertext, so this early return happens
                    // only when encrypting the same text again yields identical bytes.
                    if (value2.equals(passwd))
                        return;

                    // remove children
                    for (Node node = elem.getFirstChild(); node != null; node = elem.getFirstChild()) {
                        elem.removeChild(node);
                    }
                }
            }

            if (elem == null) {
                elem = _doc.createElement("passwd");
                root.appendChild(elem);
            }
            DomImpl.setElementText(elem, value2);

            // Same status rule as the other setters.
            if ( _status != AccountData.STATUS_NEW
                    && _status != AccountData.STATUS_DELETE)
                _status = AccountData.STATUS_UPDATE;

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // get comment
    public String getComment() {
        String value = null;
        Element root = _doc.getDocumentElement();
        NodeList nl = root.getElementsByTagName("comment");
        if (nl.getLength() > 0) {
            Node node = nl.item(0);
            value = DomImpl.getElementText((Element)node);
        }
        if (value == null){
            value = "";
        }
        return value;
    }

    // set comment
    public void setComment(String value) {
        Element root = _doc.getDocumentElement();
        NodeList nl = root.getElementsByTagName("comment");
        Element elem = null;
        if (nl.getLength() > 0) {
            elem = (Element)nl.item(0);
            if (elem != null) {
                String comment = DomImpl.getElementText(elem);
                if (comment == null)
                    comment = "";
                if (value.equals(comment))
                    return;

                // remove children
                for (Node node = elem.getFirstChild(); node != null; node = elem.getFirstChild()) {
                    elem.removeChild(node);
                }
            }
        }

        if (elem == null) {
            elem = _doc.createElement("comment");
            root.appendChild(elem);
        }
        DomImpl.setElementText(elem, value);

        if ( _status != AccountData.STATUS_NEW
               && _status != AccountData.STATUS_DELETE)
            _status = AccountData.STATUS_UPDATE;
    }

    // encryption
    public byte[] encrypt(byte[] plaintext, javax.crypto.SecretKey secretKey) {
        try {
            // Any failure is printed and gives null, so callers get no exception and must handle a
            // null result.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES"); // DES
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(plaintext);

        } catch (java.security.NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        } catch (javax.crypto.NoSuchPaddingException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    // decryption
    public byte[] decrypt(byte[] ciphertext, javax.crypto.SecretKey secretKey) {
        // Mirror of encrypt; a wrong key or damaged ciphertext makes doFinal throw, and the method
        // returns null.
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES"); // DES
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(ciphertext);
        } catch (java.security.NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        } catch (javax.crypto.NoSuchPaddingException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }


    // create secretKey
    private SecretKey createSecretKey() {
        // Generates a random DES key; prints and returns null if the algorithm is unavailable.
        try {
            // create SecretKey
            KeyGenerator desGen = KeyGenerator.getInstance("DES");
            SecretKey desKey = desGen.generateKey();
            return desKey;
        }
        catch (NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    // cached DESKeySpec class
    static Class cachedClass;

    // set secretKey
    private void setSecretKey(SecretKey desKey) {
        // The factory turns the key into a DESKeySpec so its raw bytes can be Base64 encoded into
        // the secretkey attribute, where getSecretKey reads them back.
        try {
            // convert from secret key into raw key for serialization
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES"); // DES

            // The DESKeySpec class object is looked up by name once and kept in the static
            // cachedClass for later calls.
            Class c = cachedClass;
            if (c == null) {
                try {
                    c = Class.forName("javax.crypto.spec.DESKeySpec");
                } catch (ClassNotFoundException e) {
                    // Rethrown as NoClassDefFoundError, an Error that the Exception handlers below
                    // do not catch, so it leaves the method.
                    throw new NoClassDefFoundError(e.getMessage());
                }
                cachedClass = c;
            }
            DESKeySpec desSpec = (DESKeySpec)desFactory.getKeySpec(desKey, c);

            // raw key bytes
            byte[] rawDesKey = desSpec.getKey();
            // The spec holds the 8 raw DES key bytes, which are encoded to text for the attribute.
            String value = Base64.encode(rawDesKey, rawDesKey.length);

            // write to document
            Element root = _doc.getDocumentElement();
            root.setAttribute("secretkey",value);

        }
        catch (NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // get secretKey
    private SecretKey getSecretKey() {
        try {
            Element root = _doc.getDocumentElement();
            String value = root.getAttribute("secretkey");
            // A missing or empty attribute gives null, which makes encrypt and decrypt fail and
            // return null.
            if (value == null || value.length() <= 0)
                return null;

            // convert from string to byte[]
            ByteArrayOutputStream baos = Base64.decodeToByteArrayOutputStream(value.getBytes(), value.getBytes().length);
            byte[] rawDesKey = baos.toByteArray();

            SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES"); // DES
            // DESKeySpec uses the first 8 decoded bytes and throws if fewer were decoded; that
            // exception, like any other here, is printed and gives null.
            DESKeySpec desSpec = new DESKeySpec(rawDesKey);
            return desFactory.generateSecret(desSpec);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }
}
