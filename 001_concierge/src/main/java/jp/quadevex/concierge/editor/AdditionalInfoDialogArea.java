/*
 * Builds an "Additional Information" group with a single-line keywords field and a multi-line
 * comment field, both bound to one DOM document. Call setDocument, and optionally
 * setDocumentChangeListener, before createDialogArea. createDialogArea builds the widgets, copies
 * keywords and comment from the DOM, then fills DOM-empty values from the file's properties. Edits
 * in either field are reported to the listener. saveDocument writes both fields back into the DOM.
 * refresh, saveDocument, setEnabled and the state queries all need the widgets to exist first.
 */
package jp.quadevex.concierge.editor;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.DataExtractorPlugin;
import jp.quadevex.concierge.widget.SmartText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

/**
 * 各ダイアログ共通の項目を管理するクラス<br>
 * 
 * 
 */
public class AdditionalInfoDialogArea implements IConciergeDialogArea {

    private SmartText keywordtext = null;

    private Text commenttext = null;

    /**
     * May stay null, in which case refresh and saveDocument do nothing.
     */
    private Document document;

    /**
     * Null means edits are not reported to anyone.
     */
    private IEditorEventListener elistener;

    private Group group1 = null;

    /**
     * A string of only spaces counts as non-empty.
     */
    private boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * DOMにコメントやキーワードが無い場合、ファイルのプロパティから設定する。<br>
     * 
     * @param doc
     */
    private void setCommonData(Document doc) {
        String file = DataDomImpl.getFilePath(doc);
        // Without a file path there is nothing to look up, so the fields keep what refresh put
        // there.
        if (isEmpty(file)) {
            return;
        }
        String comment = DataDomImpl.getComment(doc);
        if (isEmpty(comment)) {
            // Only the field is filled; the DOM receives the property value later, when
            // saveDocument reads the field.
            comment = DataExtractorPlugin.getFileProperty(file, "comment");
            if (!isEmpty(comment)) {
                commenttext.setText(comment);
            }
        }
        String keywords = DataDomImpl.getKeywords(doc);
        if (isEmpty(keywords)) {
            keywords = DataExtractorPlugin.getFileProperty(file, "keywords");
            if (!isEmpty(keywords)) {
                keywordtext.setText(keywords);
            }
        }

    }

    private void setLabelAndText(Composite parent, String lt, boolean tmulti) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(lt);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // A multi-line box fills both directions so it takes spare height, while a single-line box
        // stays vertically centred.
        int mlt = tmulti ? SWT.MULTI : SWT.SINGLE;
        commenttext = new Text(parent, SWT.BORDER | mlt);
        if (tmulti) {
            commenttext.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        } else {
            commenttext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        }
        commenttext.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {

                // The listener is read when the event fires, so one set after the widgets exist
                // still gets events.
                if (elistener != null) {
                    elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget,
                            document));
                }
            }
        });
    }

    private void setLabelAndSmartText(Composite parent, String lt, boolean tmulti) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(lt);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        int mlt = tmulti ? SWT.MULTI : SWT.SINGLE;
        keywordtext = new SmartText(parent, SWT.BORDER | mlt);
        if (tmulti) {
            keywordtext.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        } else {
            keywordtext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        }
        keywordtext.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                if (elistener != null) {
                    elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget,
                            document));
                }

            }

        });
    }

    /**
     * The parent uses one column and the group two, so each label sits left of its field and
     * keywords and comment form two rows in call order.
     */
    public Control createDialogArea(Composite parent) {
        (parent).setLayout(new GridLayout(1, false));

        // Group
        group1 = new Group(parent, SWT.SHADOW_ETCHED_IN);
        group1.setLayout(new GridLayout(2, false));
        group1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        group1.setText("Additional Information");

        setLabelAndSmartText(group1, "keywords", false);
        setLabelAndText(group1, "comment", true);
        refresh();

        // This must follow refresh: refresh would otherwise overwrite the property values with the
        // DOM's empty ones.
        setCommonData(document);
        return parent;
    }

    public void refresh() {

        if (document == null) {
            return;
        }

        // Needs createDialogArea to have run, since the fields are null before that.
        keywordtext.setText(DataDomImpl.getKeywords(document));
        commenttext.setText(DataDomImpl.getComment(document));
    }

    public void setDocument(Document doc) {
        this.document = doc;

    }

    public void setDocumentChangeListener(IEditorEventListener listener) {
        this.elistener = listener;
    }

    /**
     * 入力されたDOMに文書情報を設定する。
     * 
     * @return Document
     */
    public Document saveDocument() {
        if (document == null) {
            return null;
        }

        // Writes the comment and keywords into the DOM before the keyword field's own save step
        // runs.
        DataDomImpl.setComment(document, commenttext.getText());
        DataDomImpl.setKeywords(document, keywordtext.getText());

        keywordtext.save();

        return document;
    }

    public String getType() {
        return "Unclassified";
    }

    public void fillout() {
    }

    /**
     * Disabled SWT labels may not visibly change, so their colour is switched by hand as well.
     */
    public void setEnabled(boolean enabled) {
        // Labelだけ色を変える
        Color lc = null;
        if (enabled) {
            lc = group1.getDisplay().getSystemColor(SWT.COLOR_BLACK);
        } else {
            lc = group1.getDisplay().getSystemColor(SWT.COLOR_GRAY);
        }
        Control[] ctrls = group1.getChildren();
        // Every child is enabled or disabled, not just the labels.
        for (int i = 0; i < ctrls.length; i++) {
            if (ctrls[i] instanceof Label) {
                ctrls[i].setForeground(lc);
            }
            ctrls[i].setEnabled(enabled);
        }
        group1.setEnabled(enabled);
    }

    public void dispose() {

    }

    /**
     * Needs createDialogArea to have run first, because group1 is null until then.
     */
    public boolean isDisposed() {
        return group1.isDisposed();
    }

    public boolean isEnabled() {
        return group1.isEnabled();
    }
}
