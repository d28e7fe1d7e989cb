package jp.quadevex.concierge.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.xml.sax.InputSource;

/**
 * XooNIpsアイテムの詳細情報表示クラス.
 * XooNIpsアイテムの詳細情報をブラウザーで表示、および隠すためのクラス。
 */
public class XooNIpsItemView {
    /** 親のコンポジット. */
    private Composite superParent = null;

    /**
     * コンストラクタ {@link XooNIpsItemView}.
     * 
     * @param parent
     *            親のコンポジット
     */
    public XooNIpsItemView(Composite parent) {
        // The parent is never replaced, and every later show or hide rebuilds its children. Those
        // children get GridData layout data, which only takes effect when this parent uses a
        // GridLayout.
        superParent = parent;
    }

    /**
     * 詳細情報を表示する.
     * 
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param xnpItem
     *            XooNIpsアイテム
     * @param relatedtoBrowserLocationListener
     *            ブラウザロケーションリスナ(Related To用)
     * @param indexBrowserLocationListener
     *            ブラウザロケーションリスナ(Index用)
     */
    public void show(XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem, LocationListener relatedtoBrowserLocationListener,
            LocationListener indexBrowserLocationListener) {
        // The previous folder or blank placeholder is disposed first, together with any label
        // images inside it. Without this, each call would add a further folder next to the old one
        // in the same parent.
        disposeControls(superParent);
        CTabFolder tabFolder = new CTabFolder(superParent, SWT.BORDER);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Basic is always the first tab built, so the selection of index 0 below lands on it.
        // File, Related To and Index may be skipped when their markup comes out empty, so any tab
        // after Detail can be absent.
        createTabItemWithXooNIpsItem(tabFolder, xoonipsConnection, xnpItem, relatedtoBrowserLocationListener, indexBrowserLocationListener);
        tabFolder.setSelection(0);
        // The parent's children changed after the parent was last laid out, so it has to be laid
        // out again; otherwise the new folder may stay unsized and invisible.
        superParent.layout();
    }

    /**
     * 詳細情報を隠す.
     */
    public void hide() {
        // The detail area is cleared the same way as in show, so show and hide can alternate in
        // any order without leaking widgets or label images.
        disposeControls(superParent);
        Composite empty = new Composite(superParent, SWT.BORDER);
        empty.setLayoutData(new GridData(GridData.FILL_BOTH));
        // A bordered white composite fills the space, so the area keeps its size and looks empty
        // instead of collapsing when no item is selected.
        empty.setBackground(empty.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        superParent.layout();
    }

    /**
     * アイテムを詳細表示するタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param xnpItem
     *            XooNIpsアイテム
     * @param relatedtoBrowserLocationListener
     *            ブラウザロケーションリスナ(Related To用)
     * @param indexBrowserLocationListener
     *            ブラウザロケーションリスナ(Index用)
     */
    private void createTabItemWithXooNIpsItem(CTabFolder tabFolder, XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem,
            LocationListener relatedtoBrowserLocationListener, LocationListener indexBrowserLocationListener) {
        // The order of these calls fixes the tab order. Basic and Detail always produce a tab, and
        // File only when rights, readme or file markup was collected.
        createBasicTab(tabFolder, xnpItem);
        createDetailTab(tabFolder, xoonipsConnection, xnpItem);
        createFileTab(tabFolder, xoonipsConnection, xnpItem);

        // The Related To and Index markup is built before any widget exists, so that an empty
        // buffer lets the tab method return early without creating a tab at all.
        StringBuffer relatedtoStrBuf = createRelatedToForHTML(xoonipsConnection, xnpItem);
        createRelatedToTabWithBrowser(tabFolder, "Related To", relatedtoStrBuf, relatedtoBrowserLocationListener);

        StringBuffer indexStrBuf = creatrIndexToForHTML(xoonipsConnection, xnpItem);
        createIndexTabWithBrowser(tabFolder, "Index", indexStrBuf, indexBrowserLocationListener);
    }

    /**
     * アイテムの基本情報を表示するタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param xnpItem
     *            XooNIpsアイテム
     */
    private void createBasicTab(CTabFolder tabFolder, XooNIpsItem xnpItem) {
        // The Basic page is the shared title header (type icon plus first title), a horizontal
        // rule, and then the fixed key/value table from createBasicForHTML.
        StringBuffer basicStrBuf = new StringBuffer();
        createTitleForHTML(basicStrBuf, xnpItem);
        basicStrBuf.append("<hr width=\"100%\">");

        createBasicForHTML(basicStrBuf, xnpItem);

        createTabWithBrowser(tabFolder, "Basic", basicStrBuf);
    }

    /**
     * アイテムの詳細情報を表示するタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param xnpItem
     *            XooNIpsアイテム
     */
    private void createDetailTab(CTabFolder tabFolder, XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
        // The Detail page starts with the same title header as Basic, followed by a table with one
        // row per displayed detail field. Binder members and preview thumbnails are appended after
        // that table.
        StringBuffer detailStrBuf = new StringBuffer();
        createTitleForHTML(detailStrBuf, xnpItem);
        detailStrBuf.append("<hr width=\"100%\">");
        detailStrBuf.append("<table>");

        // Preview markup goes into its own buffer and is appended only at the end of the page, so
        // the thumbnails always sit below the field table whatever position the preview field has
        // in the field order.
        StringBuffer previewStrBuf = null;
        // Only names that begin with "detail_field." are handled here; the other fields (title,
        // keywords, dates and so on) are shown on the Basic tab.
        String[] fieldNames = xnpItem.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].startsWith("detail_field.") == false)
                continue;

            try {
                // Rights, readme, the license flags and the attachment download settings are
                // rendered by createFileTab or used there as settings, so they are skipped here to
                // avoid showing them twice.
                if (fieldNames[i].equals("detail_field.rights") //
                        || fieldNames[i].equals("detail_field.readme") //
                        || fieldNames[i].equals("detail_field.use_cc") //
                        || fieldNames[i].equals("detail_field.cc_commercial_use") //
                        || fieldNames[i].equals("detail_field.cc_modification") //
                        || fieldNames[i].equals("detail_field.attachment_dl_limit") //
                        || fieldNames[i].equals("detail_field.attachment_dl_notify") //
                ) {
                    continue;
                }
                else if (fieldNames[i].equals("detail_field.url") == true) {
                    /** URL */
                    detailStrBuf.append(createURLForHTML(xnpItem, fieldNames[i]));
                    // URL fields go through createURLForHTML, which makes the value a clickable
                    // anchor with its text cut to 64 characters, instead of the plain escaped row
                    // used for the other fields.
                    continue;
                }
                else if (fieldNames[i].equals("detail_field.preview") == true) {
                    /** プレビュー */
                    try {
                        // The thumbnails are laid out three per row: rows counts only the full
                        // rows and the leftover files go into one shorter row below. For 7 files,
                        // rows is 2, the two full rows use indexes 0 to 5, and index 6 ends up
                        // alone in the last row.
                        int fileCount = xnpItem.getCount(fieldNames[i]);
                        int rows = fileCount / 3;
                        int j = 0;
                        for (int row = 0; row < rows; row++) {
                            // The preview table is opened lazily, so with zero preview files
                            // previewStrBuf stays null and no preview section is added to the
                            // page.
                            if (previewStrBuf == null) {
                                previewStrBuf = new StringBuffer();
                                previewStrBuf.append("<br/>");
                                previewStrBuf.append("<table id=\"style2\" width=\"100%\">");
                            }
                            previewStrBuf.append("<tr>");
                            for (int col = 0; col < 3; col++) {
                                XooNIpsFile xnpFile = xnpItem.getFile(fieldNames[i], j);
                                File tmpFile = File.createTempFile("XoonipsLink2", null);
                                tmpFile.deleteOnExit();
                                File thumbnailFile = xnpFile.getThumbnail(tmpFile.getAbsolutePath());
                                String caption = xnpFile.getCaption();
                                if (caption == null) {
                                    caption = "";
                                }
                                previewStrBuf.append("<td align=\"center\" valign=\"top\" width=\"33%\">");
                                previewStrBuf.append("<table border=\"0\">");
                                previewStrBuf.append("<caption align=\"bottom\">" + escapeHtml(caption) + "</caption>");
                                previewStrBuf.append("<tr><td align=\"center\"><img alt=\"Preview\" border=\"0\" src=\"file://" + thumbnailFile.getAbsolutePath()
                                        + "\"/></td></tr>");
                                previewStrBuf.append("</table>");
                                previewStrBuf.append("</td>");
                                // j is not reset between rows, so each cell takes the next file
                                // index. After the full rows it equals 3 × rows, the index where
                                // the leftover row starts.
                                j++;
                            }
                            previewStrBuf.append("</tr>");
                        }
                        // This runs only when fileCount is not a multiple of 3. In that case the
                        // loop starts at the first index the full rows did not use.
                        if (j < fileCount) {
                            if (previewStrBuf == null) {
                                previewStrBuf = new StringBuffer();
                                previewStrBuf.append("<br/>");
                                previewStrBuf.append("<table id=\"style2\" width=\"100%\">");
                            }
                            previewStrBuf.append("<tr>");
                            for (; j < fileCount; j++) {
                                XooNIpsFile xnpFile = xnpItem.getFile(fieldNames[i], j);
                                File tmpFile = File.createTempFile("XoonipsLink2", null);
                                tmpFile.deleteOnExit();
                                File thumbnailFile = xnpFile.getThumbnail(tmpFile.getAbsolutePath());
                                String caption = xnpFile.getCaption();
                                if (caption == null) {
                                    caption = "";
                                }
                                previewStrBuf.append("<td align=\"center\" valign=\"top\" width=\"33%\">");
                                previewStrBuf.append("<table border=\"0\">");
                                previewStrBuf.append("<caption align=\"bottom\">" + escapeHtml(caption) + "</caption>");
                                previewStrBuf.append("<tr><td align=\"center\"><img alt=\"Preview\" border=\"0\" src=\"file://" + thumbnailFile.getAbsolutePath()
                                        + "\"/></td></tr>");
                                previewStrBuf.append("</table>");
                                previewStrBuf.append("</td>");
                            }
                            previewStrBuf.append("</tr>");
                        }
                        // The table is closed only if one was opened, so when there are no
                        // previews the final null check leaves the page without an empty table.
                        if (previewStrBuf != null) {
                            previewStrBuf.append("</table>");
                        }
                    }
                    catch (XooNIpsException excp) {
                        // A failure while fetching previews is only logged; the remaining detail
                        // fields are still processed and the page is still shown.
                        System.out.println(excp);
                        excp.printStackTrace();
                    }
                    catch (Exception excp) {
                        System.out.println(excp);
                        excp.printStackTrace();
                    }
                    // The preview field is fully handled here and must not reach the generic
                    // non-FILE branch below.
                    continue;
                }
                else if (xnpItem.getFieldType(fieldNames[i]).equals("FILE") == false) {
                    // For books, the creation date is placed right after the publisher row.
                    if (xnpItem.getItemType().getTypeName().equals("xnpbook") == true) {
                        if (fieldNames[i].equals("detail_field.book_id") == true) {
                            /** book_id */
                        }
                        else if (fieldNames[i].equals("detail_field.publisher") == true) {
                            /** publisher */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpconference") == true) {
                        // Conferences only hide their own id field; every other non-FILE detail
                        // field gets a generic row.
                        if (fieldNames[i].equals("detail_field.conference_id") == true) {
                            /** conference_id */
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpdata") == true) {
                        // For data items the creation date row comes before the data_type row
                        // instead of after it.
                        if (fieldNames[i].equals("detail_field.data_id") == true) {
                            /** data_id */
                        }
                        else if (fieldNames[i].equals("detail_field.data_type") == true) {
                            /** data_type */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpfiles") == true) {
                        // Files items hide their own id field and list every other non-FILE detail
                        // field in order.
                        if (fieldNames[i].equals("detail_field.files_id") == true) {
                            /** files_id */
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpmemo") == true) {
                        // Memo items hide their own id field and list every other non-FILE detail
                        // field in order.
                        if (fieldNames[i].equals("detail_field.memo_id") == true) {
                            /** memo_id */
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpmodel") == true) {
                        // Model items hide their own id field and list every other non-FILE detail
                        // field in order.
                        if (fieldNames[i].equals("detail_field.model_id") == true) {
                            /** model_id */
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnppaper") == true) {
                        // For papers the creation date is placed right after the journal row, the
                        // same arrangement as publisher for books.
                        if (fieldNames[i].equals("detail_field.paper_id") == true) {
                            /** paper_id */
                        }
                        else if (fieldNames[i].equals("detail_field.journal") == true) {
                            /** journal */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnppresentation") == true) {
                        // Presentation, simulator, stimulus and tool items all put the creation
                        // date before their *_type field.
                        if (fieldNames[i].equals("detail_field.presentation_id") == true) {
                            /** presentation_id */
                        }
                        else if (fieldNames[i].equals("detail_field.presentation_type") == true) {
                            /** presentation_type */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpsimulator") == true) {
                        if (fieldNames[i].equals("detail_field.simulator_id") == true) {
                            /** simulator_id */
                        }
                        else if (fieldNames[i].equals("detail_field.simulator_type") == true) {
                            /** simulator_type */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpstimulus") == true) {
                        if (fieldNames[i].equals("detail_field.stimulus_id") == true) {
                            /** stimulus_id */
                        }
                        else if (fieldNames[i].equals("detail_field.stimulus_type") == true) {
                            /** stimulus_type */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnptool") == true) {
                        if (fieldNames[i].equals("detail_field.tool_id") == true) {
                            /** tool_id */
                        }
                        else if (fieldNames[i].equals("detail_field.tool_type") == true) {
                            /** tool_type */
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpurl") == true) {
                        // URL items hide their own id field; their detail_field.url field never
                        // gets here because it is caught earlier by the URL branch.
                        if (fieldNames[i].equals("detail_field.url_id") == true) {
                            /** url_id */
                        }
                        else {
                            detailStrBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
                        }
                    }
                    else if (xnpItem.getItemType().getTypeName().equals("xnpbinder") == true) {
                        /** バインダーの項目はここでは表示しない */
                    }
                }
            }
            catch (Exception excp) {
                // An error on one field is logged and the loop goes on with the next field, so a
                // single bad field drops only its own row.
                System.out.println(excp);
                excp.printStackTrace();
            }
        }
        // The field table is closed before the binder list and the previews are appended, because
        // both of those bring their own tables.
        detailStrBuf.append("</table>");

        try {
            /** バインダーに含まれるアイテム */
            if (xnpItem.getItemType().getTypeName().equals("xnpbinder") && xnpItem.getItemType().isMultiple("detail_field.item_id") == true) {
                // Binder member ids are stored as strings. Each one is parsed as a decimal
                // integer, so a single non-numeric value throws and the whole member list is
                // skipped by the catch below.
                String[] values = xnpItem.getValues("detail_field.item_id");
                if (values != null && values.length > 0) {
                    int[] ids = new int[values.length];
                    for (int i = 0; i < values.length; i++) {
                        ids[i] = Integer.valueOf(values[i]);
                    }
                    detailStrBuf.append("<br/>");
                    XooNIpsSimpleItem[] items = xoonipsConnection.getXooNIpsSession().getXooNIpsSimpleItems(ids, ids.length);
                    for (int i = 0; i < items.length; i++) {
                        createTitleForHTML(detailStrBuf, items[i]);
                    }
                }
            }
        }
        catch (Exception excp) {
            // A failure while loading binder members is only logged; the page is still built
            // without the member list.
            System.out.println(excp);
            excp.printStackTrace();
        }

        // The preview block is appended last, after the binder list, so the thumbnails form the
        // bottom of the Detail page.
        if (previewStrBuf != null) {
            detailStrBuf.append(previewStrBuf);
        }

        // The Detail tab is always created, even if every field was skipped and the table is
        // empty.
        createTabWithBrowser(tabFolder, "Detail", detailStrBuf);
    }

    /**
     * アイテムのファイル情報を表示するタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param xnpItem
     *            XooNIpsアイテム
     */
    private void createFileTab(CTabFolder tabFolder, XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
        // The three buffers stay null until their first use. At the end they are joined in the
        // fixed order rights, readme, files, whatever order the fields are listed in.
        StringBuffer rightsStrBuf = null;
        StringBuffer readmeStrBuf = null;
        StringBuffer filesStrBuf = null;

        String[] fieldNames = xnpItem.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {

            try {
                if (fieldNames[i].equals("detail_field.rights") == true) {
                    // The display name comes from the item type and is inserted into the HTML
                    // without escaping, unlike the field values below.
                    String displayName = xnpItem.getItemType().getDisplayName(fieldNames[i]);

                    String use_cc = xnpItem.getValue("detail_field.use_cc");
                    if (use_cc == null) {
                        use_cc = "";
                    }

                    /** rights */
                    String value = xnpItem.getValue("detail_field.rights");
                    if (value == null) {
                        value = "";
                    }

                    if (rightsStrBuf == null) {
                        rightsStrBuf = new StringBuffer();
                    }

                    // When use_cc is "1" the rights text is shown in a plain bordered cell
                    // (style2). Any other value, including a missing flag that became "", shows it
                    // preformatted in the tinted box (style1) so its line breaks are kept.
                    if (use_cc.equals("1") == true) {
                        rightsStrBuf.append("<table width=\"100%\">");
                        rightsStrBuf.append("<tr>");
                        rightsStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
                        rightsStrBuf.append("</tr>");
                        rightsStrBuf.append("<tr>");
                        rightsStrBuf.append("<td id=\"style2\">" + escapeHtml(value) + "</td>");
                        rightsStrBuf.append("</tr>");
                        rightsStrBuf.append("</table>");
                        rightsStrBuf.append("<br/>");
                    }
                    else {
                        rightsStrBuf.append("<table width=\"100%\">");
                        rightsStrBuf.append("<tr>");
                        rightsStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
                        rightsStrBuf.append("</tr>");
                        rightsStrBuf.append("<tr>");
                        rightsStrBuf.append("<td id=\"style1\"><pre>" + escapeHtml(value) + "</pre></td>");
                        rightsStrBuf.append("</tr>");
                        rightsStrBuf.append("</table>");
                        rightsStrBuf.append("<br/>");
                    }
                }
                else if (fieldNames[i].equals("detail_field.readme") == true) {
                    // The readme is always shown as preformatted escaped text in the tinted box,
                    // so multi-line text keeps its layout.
                    String displayName = xnpItem.getItemType().getDisplayName(fieldNames[i]);

                    /** readme */
                    String value = xnpItem.getValue("detail_field.readme");
                    if (value == null) {
                        value = "";
                    }

                    if (readmeStrBuf == null) {
                        readmeStrBuf = new StringBuffer();
                    }
                    readmeStrBuf.append("<table width=\"100%\">");
                    readmeStrBuf.append("<tr>");
                    readmeStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
                    readmeStrBuf.append("</tr>");
                    readmeStrBuf.append("<tr>");
                    readmeStrBuf.append("<td id=\"style1\"><pre>" + escapeHtml(value) + "</pre></td>");
                    readmeStrBuf.append("</tr>");
                    readmeStrBuf.append("</table>");
                    readmeStrBuf.append("<br/>");
                }
                else if (fieldNames[i].equals("detail_field.preview") == true) {
                    // Preview files are shown as thumbnails on the Detail tab, so they get no
                    // download rows here even though the field holds files.
                    continue;
                }
                else if (xnpItem.getFieldType(fieldNames[i]).equals("FILE") == true) {
                    /** ファイル情報 */
                    String displayName = xnpItem.getItemType().getDisplayName(fieldNames[i]);

                    try {
                        boolean doDownload = false;

                        // Download is allowed when the type has no attachment_dl_limit field, when
                        // the limit is "0", or when the connection is not a guest. For example, a
                        // limit of "1" with a guest connection shows the login notice instead of
                        // the file rows.
                        if (xnpItem.isDefinedField("detail_field.attachment_dl_limit")) {
                            String downloadLimit = xnpItem.getValue("detail_field.attachment_dl_limit");
                            if (downloadLimit.equals("0")) {
                                doDownload = true;
                            }
                            else {
                                if (xoonipsConnection.isGuest() == false) {
                                    doDownload = true;
                                }
                                else {
                                    doDownload = false;
                                }
                            }
                        }
                        else {
                            doDownload = true;
                        }

                        if (doDownload) {
                            /** Download可能 */
                            int fileCount = xnpItem.getCount(fieldNames[i]);
                            // When the buffer is first created here, a heading table with this
                            // field's display name is written. Every file then gets its own grey
                            // style3 table with the details on the left and a Download link on the
                            // right.
                            if (fileCount > 0) {
                                if (filesStrBuf == null) {
                                    filesStrBuf = new StringBuffer();
                                    filesStrBuf.append("<table width=\"100%\">");
                                    filesStrBuf.append("<tr>");
                                    filesStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
                                    filesStrBuf.append("</tr>");
                                    filesStrBuf.append("</table>");
                                }
                                for (int j = 0; j < fileCount; j++) {
                                    XooNIpsFile xnpFile = xnpItem.getFile(fieldNames[i], j);

                                    filesStrBuf.append("<table id=\"style3\" width=\"100%\">");
                                    filesStrBuf.append("<tr>");
                                    filesStrBuf.append("<td width=\"50%\">");
                                    filesStrBuf.append("<table width=\"100%\">");
                                    /** ファイル名 */
                                    filesStrBuf.append("<tr><td>File Name:</td><td>");
                                    // Each attribute is read separately and defaults to "" when
                                    // the read fails, so one unreadable attribute blanks only its
                                    // own cell and not the whole file row.
                                    String filename = "";
                                    try {
                                        filename = xnpFile.getFileName();
                                    }
                                    catch (XooNIpsException excp) {
                                        excp.getStackTrace();
                                    }
                                    filesStrBuf.append(escapeHtml(filename));
                                    filesStrBuf.append("</td></tr>");

                                    /** MimeType */
                                    filesStrBuf.append("<tr><td>MIME Type:</td><td>");
                                    String mimetype = "";
                                    try {
                                        mimetype = xnpFile.getMimeType();
                                    }
                                    catch (XooNIpsException excp) {
                                        excp.getStackTrace();
                                    }
                                    filesStrBuf.append(escapeHtml(mimetype));
                                    filesStrBuf.append("</td></tr>");

                                    /** FileSize */
                                    filesStrBuf.append("<tr><td>Size:</td><td>");
                                    // -1 marks a failed read; the size text is written only for
                                    // values of 0 or more, so on failure the Size cell stays
                                    // empty.
                                    int filesize = -1;
                                    try {
                                        filesize = xnpFile.getFileSize();
                                    }
                                    catch (XooNIpsException e) {
                                    }
                                    if (filesize >= 0) {
                                        filesStrBuf.append(filesize);
                                        filesStrBuf.append(" bytes");
                                    }
                                    filesStrBuf.append("</td></tr>");

                                    /** 最終更新日時 */
                                    filesStrBuf.append("<tr><td>Last updated:</td><td>");
                                    Calendar cal = null;
                                    try {
                                        cal = xnpFile.getLastUpdateDate();
                                    }
                                    catch (XooNIpsException e) {
                                    }
                                    if (cal != null) {
                                        // Locale.US keeps the English month abbreviation in the
                                        // "MMM d, yyyy" pattern whatever the default locale is;
                                        // the time of day is dropped.
                                        DateFormat myformat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                                        Date date = cal.getTime();
                                        String value = myformat.format(date);
                                        filesStrBuf.append(value);
                                    }

                                    filesStrBuf.append("</td></tr>");
                                    filesStrBuf.append("</table>");
                                    filesStrBuf.append("</td>");

                                    filesStrBuf.append("<td width=\"50%\"><a href=\"");
                                    filesStrBuf.append("xoonips://");
                                    filesStrBuf.append(fieldNames[i] + "/" + String.valueOf(j));
                                    filesStrBuf.append("\">Download</a></td>");
                                    filesStrBuf.append("</tr>");

                                    filesStrBuf.append("</table>");
                                }
                                // The buffer is always non-null at this point; the blank line
                                // separates this field's files from whatever comes next.
                                if (filesStrBuf != null) {
                                    filesStrBuf.append("<br/>");
                                }
                            }
                            else {
                                /** ファイルなし */
                                if (filesStrBuf == null) {
                                    filesStrBuf = new StringBuffer();
                                }
                                filesStrBuf.append("<table width=\"100%\">");
                                filesStrBuf.append("<tr>");
                                filesStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
                                filesStrBuf.append("</tr>");
                                filesStrBuf.append("<tr>");
                                filesStrBuf.append("<td id=\"style3\"><pre></pre></td>");
                                filesStrBuf.append("</tr>");
                                filesStrBuf.append("</table>");
                                filesStrBuf.append("<br/>");
                            }
                        }
                        else {
                            /** Download不可 */
                            if (filesStrBuf == null) {
                                filesStrBuf = new StringBuffer();
                            }
                            filesStrBuf.append("<table width=\"100%\">");
                            filesStrBuf.append("<tr>");
                            filesStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
                            filesStrBuf.append("</tr>");
                            filesStrBuf.append("<tr>");
                            filesStrBuf.append("<td id=\"style3\">Only login-user can download this file</td>");
                            filesStrBuf.append("</tr>");
                            filesStrBuf.append("</table>");
                            filesStrBuf.append("<br/>");
                        }
                    }
                    catch (XooNIpsException excp) {
                        System.out.println(excp);
                        excp.printStackTrace();
                    }
                    catch (Exception excp) {
                        System.out.println(excp);
                        excp.printStackTrace();
                    }
                }
            }
            catch (Exception excp) {
                // An error on one field is logged and the remaining fields are still collected.
                System.out.println(excp);
                excp.printStackTrace();
            }
        }
        // rightsStrBuf is used as the combined page, with readme and then files appended to it.
        // Creating it when empty makes the appends work when there were no rights.
        if (rightsStrBuf == null) {
            rightsStrBuf = new StringBuffer();
        }
        if (readmeStrBuf != null) {
            rightsStrBuf.append(readmeStrBuf);
        }
        if (filesStrBuf != null) {
            rightsStrBuf.append(filesStrBuf);
        }

        // With no rights, readme or file content the File tab is not created at all, so tabs after
        // Detail move up one position.
        if (rightsStrBuf.length() > 0) {
            createFileTabWithBrowser(tabFolder, "File", rightsStrBuf, xnpItem);
        }
    }

    /**
     * ブラウザーで表示できるタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param tabTitle
     *            タブのタイトル
     * @param htmlBuffer
     *            表示するデータ
     */
    private void createTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer) {
//      タブのタイトル
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        // The tab is added at the end of the folder, so the call order in
        // createTabItemWithXooNIpsItem decides where it appears.
        tabItem.setText(tabTitle);

//      タブにコントロールを追加
        Composite composite = new Composite(tabFolder, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl = new GridLayout();
        // Zero margins let the browser fill the whole tab area with no visible frame inside the
        // folder.
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        composite.setLayout(gl);

//      ブラウザー
        Browser browser = new Browser(composite, SWT.NONE);

        // setControl links the composite to the tab; without it, selecting the tab would show
        // nothing.
        tabItem.setControl(composite);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));

//      リンク処理用のリスナーを登録する。
        browser.addLocationListener(new LocationAdapter() {
            public void changing(LocationEvent event) {
                if (event.location.startsWith("file:///")) {
                    /** ローカルファイルはブラウザ上で表示する */
                    event.doit = true;
                }
                else {
                    /** ブラウザ上でのリンクの実行を行わない。 */
                    event.doit = false;
                }
            }
        });

        // Loading starts only after the listener is registered, so the listener already sees the
        // very first navigation.
        setBrowserData(browser, htmlBuffer);
    }

    /**
     * ファイル情報を表示できるブラウザーで表示できるタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param tabTitle
     *            タブのタイトル
     * @param htmlBuffer
     *            表示するデータ
     * @param xnpItem
     *            XooNIpsアイテム
     */
    private void createFileTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer, XooNIpsItem xnpItem) {
//      タブのタイトル
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        // This builder works like createTabWithBrowser, but its listener also turns download links
        // into saved files.
        tabItem.setText(tabTitle);

//      タブにコントロールを追加
        Composite composite = new Composite(tabFolder, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        composite.setLayout(gl);

//      ブラウザー
        Browser browser = new Browser(composite, SWT.NONE);

        // The browser's widget data is set to the item just below, so the listener can find the
        // files through event.widget without keeping a reference to the item itself.
        tabItem.setControl(composite);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
//      ダウンロード時に参照するXooNIpsアイテムを保持する。
        browser.setData(xnpItem);

//      ダウンロードリンク処理用のリスナーを登録する。
        browser.addLocationListener(new LocationAdapter() {
            // The item is read back from the browser that fired the event, so each File tab
            // downloads from the item it was built for, even after show has been called again for
            // another item.
            public void changing(LocationEvent event) {
                if (event.location.startsWith("file:///")) {
                    /** ローカルファイルはブラウザ上で表示する */
                    event.doit = true;
                }
                else if (event.location.startsWith("xoonips://")) {
                    /** xoonips://フィールド名/番号 を解析して、対象のファイルを取得する。 */
                    String text = event.location.substring("xoonips://".length());

                    int idx = text.indexOf("/");
                    if (idx != -1) {
                        /** XooNIpsFileをダウンロードする */
                        try {
                            String fieldId = text.substring(0, idx);
                            String indexText = text.substring(idx + 1);
                            // A non-numeric index throws NumberFormatException, which the generic
                            // catch below logs; no dialog is opened.
                            int index = Integer.valueOf(indexText).intValue();
                            XooNIpsItem item = (XooNIpsItem) ((Browser) event.widget).getData();
                            XooNIpsFile xnpFile = item.getFile(fieldId, index);
                            if (xnpFile != null) {
                                /** FileDialogを開いて、保存ファイル名を取得する */
                                FileDialog fd = new FileDialog(superParent.getShell(), SWT.SAVE);
                                // The save dialog is pre-filled with the file's name from the
                                // server. open returns null when the user cancels, and then
                                // nothing is written.
                                String ex_filename = xnpFile.getFileName();
                                fd.setFileName(ex_filename);
                                fd.setText("XooNIps Download File");
                                String[] filterExt = { "*.*" };
                                fd.setFilterExtensions(filterExt);
                                // The dialog is modal on the parent's shell, so the download below
                                // runs inside the listener and the panel does not respond until it
                                // finishes.
                                String selected = fd.open();
                                if (selected != null) {
                                    /** ファイルを保存する */
                                    xnpFile.download(selected);
                                }
                            }
                        }
                        catch (XooNIpsException excp) {
                            // Download errors are logged only; the user gets no message.
                            System.out.println(excp);
                            excp.printStackTrace();
                        }
                        catch (Exception excp) {
                            System.out.println(excp);
                            excp.printStackTrace();
                        }
                    }

                    /** ブラウザ上でのリンクの実行を行わない。 */
                    event.doit = false;
                }
                else {
                    /** ブラウザ上でのリンクの実行を行わない。 */
                    event.doit = false;
                }
            }
        });

        setBrowserData(browser, htmlBuffer);
    }

    /**
     * ブラウザーで表示できるタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param tabTitle
     *            タブのタイトル
     * @param htmlBuffer
     *            表示するデータ
     * @param relatedtoBrowserLocationListener
     *            ブラウザロケーションリスナ(Related To用)
     */
    private void createRelatedToTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer,
            LocationListener relatedtoBrowserLocationListener) {
        // An empty buffer, which createRelatedToForHTML returns when the item has no related items
        // or the lookup failed, means no Related To tab.
        if (htmlBuffer == null)
            return;
        if (htmlBuffer.length() == 0)
            return;

//      タブのタイトル
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        // Apart from the early return, this tab is built the same way as createTabWithBrowser, but
        // navigation is left entirely to the caller's listener.
        tabItem.setText(tabTitle);

//      タブにコントロールを追加
        Composite composite = new Composite(tabFolder, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        composite.setLayout(gl);

//      ブラウザー
        Browser browser = new Browser(composite, SWT.NONE);

        tabItem.setControl(composite);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));

//      外部から渡されたリンク処理用のリスナーを登録する。
        browser.addLocationListener(relatedtoBrowserLocationListener);

        setBrowserData(browser, htmlBuffer);
    }

    /**
     * ブラウザーで表示できるタブを作成する.
     * 
     * @param tabFolder
     *            タブフォルダー
     * @param tabTitle
     *            タブのタイトル
     * @param htmlBuffer
     *            表示するデータ
     * @param indexBrowserLocationListener
     *            ブラウザロケーションリスナ(Index用)
     */
    private void createIndexTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer,
            LocationListener indexBrowserLocationListener) {
        // An item with no indexes, or whose index table could not be built, gets no Index tab.
        if (htmlBuffer == null)
            return;
        if (htmlBuffer.length() == 0)
            return;

//      タブのタイトル
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setText(tabTitle);

//      タブにコントロールを追加
        Composite composite = new Composite(tabFolder, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        composite.setLayout(gl);

//      ブラウザー
        Browser browser = new Browser(composite, SWT.NONE);

        tabItem.setControl(composite);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));

        try {
            /** 外部から渡されたリンク処理用のリスナーを登録する。 */
            browser.addLocationListener(indexBrowserLocationListener);
        }
        catch (Exception excp) {
            excp.getStackTrace();
        }

        setBrowserData(browser, htmlBuffer);
    }

    /**
     * ブラウザーにデータを設定する.
     * 
     * @param browser
     *            ブラウザー
     * @param htmlBuffer
     *            表示するデータ
     */
    private void setBrowserData(Browser browser, StringBuffer htmlBuffer) {
        try {
            /** テンポラリファイルとして保存 */
            File file = File.createTempFile("xoonipslink", ".html");
            file.deleteOnExit();
            Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                // The page is assembled in a fixed order: doctype, html, head with charset, shared
                // style block, the tab's markup, then the closing html tag.
                fw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" " + "\"http://www.w3.org/TR/html4/strict.dtd\">");
                fw.write("<html>");
                fw.write("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>");
                fw.write(createCssForHTML().toString());
                fw.write(htmlBuffer.toString());
                fw.write("</html>");
            }
            finally {
                // The writer is closed in finally so the file handle is released even if a write
                // fails. setUrl is reached only after every write and the close have succeeded.
                fw.close();
            }
            /** ブラウザに設定 */
            browser.setUrl(file.toURL().toString());
        }
        catch (Exception excp) {
            // Any failure is logged and leaves the browser empty; the tab itself is already in the
            // folder.
            System.out.println(excp);
            excp.printStackTrace();
        }
    }

    /**
     * CSSを作成する
     * 
     * @return CSS
     */
    private StringBuffer createCssForHTML() {
        // The three ids are shared by all tabs: style1 is the tinted box for preformatted text,
        // style2 a plain bordered cell, and style3 a grey bordered box used for file entries.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("<style type=\"text/css\">");
        strBuf.append("#style1{padding: 5px;border: solid 1px #c0c0c0;background: #f0f8ff}");
        strBuf.append("#style2{padding: 5px;border: solid 1px #c0c0c0}");
        strBuf.append("#style3{padding: 5px;border: solid 1px #c0c0c0;background: #dcdcdc}");
        strBuf.append("</style>");
        return strBuf;
    }

    /**
     * 画面表示用のXooNIpsアイテムのタイトルを作成する.
     * 
     * @param strBuf
     *            タイトルを設定するStringBuffer
     * @param xnpItem
     *            XooNIpsアイテム
     */
    private void createTitleForHTML(StringBuffer strBuf, XooNIpsItem xnpItem) {
        /** 種類 */
        String iconPath = null;
        // The item type name picks the header icon; any type name not listed falls back to the
        // files icon.
        if (xnpItem.getItemType().getTypeName().equals("xnpbook") == true) {
            iconPath = "icons/icon_book.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpconference") == true) {
            iconPath = "icons/icon_conference.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpdata") == true) {
            iconPath = "icons/icon_data.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpfiles") == true) {
            iconPath = "icons/icon_files.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpmemo") == true) {
            iconPath = "icons/icon_memo.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpmodel") == true) {
            iconPath = "icons/icon_model.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnppaper") == true) {
            iconPath = "icons/icon_paper.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnppresentation") == true) {
            iconPath = "icons/icon_presentation.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpsimulator") == true) {
            iconPath = "icons/icon_simulator.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpstimulus") == true) {
            iconPath = "icons/icon_stimulus.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnptool") == true) {
            iconPath = "icons/icon_tool.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpurl") == true) {
            iconPath = "icons/icon_url.gif";
        }
        else if (xnpItem.getItemType().getTypeName().equals("xnpbinder") == true) {
            iconPath = "icons/icon_binder.gif";
        }
        else {
            iconPath = "icons/icon_files.gif";
        }
        String path = XoonipsLink2Plugin.getDefault().getFilePath(iconPath);

        strBuf.append("<table width=\"100%\"><tr>");
        strBuf.append("<td width=\"50\" align=\"center\"><img alt=\"XooNIps\" border=\"0\" src=\"file://" + path + "\"/></td>");

        // Only the first title is shown, escaped; an item with an empty titles array gets the text
        // "None Title".
        String[] titles = xnpItem.getTitles();
        if (titles.length > 0) {
            strBuf.append("<td align=\"left\">" + escapeHtml(titles[0]) + "</td>");
        }
        else {
            strBuf.append("<td align=\"left\">None Title</td>");
        }

        strBuf.append("</tr></table>");
    }

    /**
     * 画面表示用のXooNIpsアイテムのタイトルを作成する.
     * 
     * @param strBuf
     *            タイトルを設定するStringBuffer
     * @param xnpSimpleItem
     *            XooNIpsアイテム
     */
    private void createTitleForHTML(StringBuffer strBuf, XooNIpsSimpleItem xnpSimpleItem) {
        /** 種類 */
        String iconPath = null;
        // The same type-to-icon mapping as the XooNIpsItem overload, applied to the lighter items
        // returned by session lookups.
        if (xnpSimpleItem.getItemType().getTypeName().equals("xnpbook") == true) {
            iconPath = "icons/icon_book.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpconference") == true) {
            iconPath = "icons/icon_conference.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpdata") == true) {
            iconPath = "icons/icon_data.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpfiles") == true) {
            iconPath = "icons/icon_files.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpmemo") == true) {
            iconPath = "icons/icon_memo.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpmodel") == true) {
            iconPath = "icons/icon_model.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnppaper") == true) {
            iconPath = "icons/icon_paper.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnppresentation") == true) {
            iconPath = "icons/icon_presentation.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpsimulator") == true) {
            iconPath = "icons/icon_simulator.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpstimulus") == true) {
            iconPath = "icons/icon_stimulus.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnptool") == true) {
            iconPath = "icons/icon_tool.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpurl") == true) {
            iconPath = "icons/icon_url.gif";
        }
        else if (xnpSimpleItem.getItemType().getTypeName().equals("xnpbinder") == true) {
            iconPath = "icons/icon_binder.gif";
        }
        else {
            iconPath = "icons/icon_files.gif";
        }
        String path = XoonipsLink2Plugin.getDefault().getFilePath(iconPath);

        strBuf.append("<table width=\"100%\"><tr>");
        strBuf.append("<td width=\"50\" align=\"center\"><img alt=\"XooNIps\" border=\"0\" src=\"file://" + path + "\"/></td>");

        String title = xnpSimpleItem.getTitle();
        if (title.length() > 0) {
            String value = String.valueOf(xnpSimpleItem.getItemID());
            strBuf.append("<td align=\"left\">");
            strBuf.append("<a href=\"xoonips://" + value + "\">");
            strBuf.append(escapeHtml(title));
            strBuf.append("</a>");
            strBuf.append("</td>");
        }
        else {
            strBuf.append("<td align=\"left\">None Title</td>");
        }

        strBuf.append("</tr></table>");
    }

    /**
     * 画面表示用のキーと値を作成する.
     * 
     * @param displayName
     *            キー名
     * @param value
     *            設定する値
     * @return テーブルデータ(項目名/値)
     */
    private String createKeyAndValueForHTML(String displayName, String value) {
        // Neither argument is escaped here. Callers pass escaped text, or deliberate markup such
        // as the anchor built by createURLForHTML, and escaping again would show entities as
        // literal text.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("<tr>");
        strBuf.append("<td valign=\"top\" width=\"150\">" + displayName + "</td>");
        strBuf.append("<td>" + value + "</td>");
        strBuf.append("</tr>");
        return strBuf.toString();
    }

    /**
     * HTMLの特殊文字を文字参照に置き換える.
     * 
     * @param text
     *            文字列
     * @return 置き換え後の文字列
     */
    private String escapeHtml(String text) {
        // null becomes "", so callers can pass missing values directly.
        if (text == null) {
            return "";
        }
        // Each of the five characters is replaced by its entity and every other character is
        // copied unchanged; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The initial
        // capacity is only a lower bound and grows as needed.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 画面表示用のStringまたはDateタイプのフィールドを作成する.
     * 
     * @param xnpItem
     *            XooNIpsアイテム
     * @param fieldName
     *            フィールド名
     * @param sepalator
     *            セパレーター文字
     * @return テーブルデータ(項目名/値)
     */
    private String createStringTypeAndDateTypeForHTML(XooNIpsItem xnpItem, String fieldName, String sepalator) {
        StringBuffer buf = new StringBuffer();
        XooNIpsItemType xnpItemType = xnpItem.getItemType();

        // Both null and "" fall back to ", ", so a list such as [a, b, c] is shown as "a, b, c".
        if (sepalator == null) {
            sepalator = ", ";
        }
        if (sepalator.length() == 0) {
            sepalator = ", ";
        }

        String displayName = "";
        try {
            // For a field the type does not define, a row with an empty name and an empty value is
            // returned instead of "", so the table still gets a blank row.
            if (xnpItemType.isDefinedField(fieldName) == false)
                return createKeyAndValueForHTML(displayName, buf.toString());

            // STRING fields: multi-valued fields are joined with the separator, a few names get
            // special handling, option fields show the display name of the stored option, and
            // everything else joins its values.
            if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
                displayName = xnpItemType.getDisplayName(fieldName);
                if (xnpItemType.isMultiple(fieldName) == true) {
                    String[] values = xnpItem.getValues(fieldName);
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0) {
                            buf.append(sepalator);
                        }
                        buf.append(values[i]);
                    }
                }
                else if (fieldName.equalsIgnoreCase("item_id") == true) {
                    // item_id is not a multi-valued field, so the numeric id of the item itself is
                    // appended instead of a stored field value.
                    int item_id = xnpItem.getItemID();
                    buf.append(item_id);
                }
                else if (fieldName.equalsIgnoreCase("itemtype") == true) {
                    // The row label is forced to "Item Type" and the value is the type's title
                    // rather than a stored field value.
                    displayName = "Item Type";
                    buf.append(xnpItemType.getTitle());
                }
                else if (fieldName.equalsIgnoreCase("creation_year") == true) {
                    // The creation date is taken as a whole from getCreationDate, which is why the
                    // month and day branches below add nothing; their rows still appear, with a
                    // label and an empty value.
                    buf.append(xnpItem.getCreationDate());
                }
                else if (fieldName.equalsIgnoreCase("creation_month") == true) {
                    /** creation_yearで同時に処理しているため、ここでは何もしない。 */
                }
                else if (fieldName.equalsIgnoreCase("creation_mday") == true) {
                    /** creation_yearで同時に処理しているため、ここでは何もしない。 */
                }
                else {
                    // The stored value is looked up among the option names, and the display name
                    // at the same index is shown. If no option matches, the value cell stays
                    // empty.
                    if (xnpItemType.hasOptions(fieldName) == true) {
                        String value = null;
                        if (fieldName.equals("lang") == true) {
                            value = xnpItem.getLang();

                            if (value == null) {
                                // A missing or empty language is treated as "eng" before the
                                // option lookup, so such items still show a language.
                                value = "eng";
                            }
                            if (value.length() == 0) {
                                value = "eng";
                            }
                        }
                        else {
                            value = xnpItem.getValue(fieldName);
                        }
                        String[] optionNames = xnpItemType.getOptionNames(fieldName);
                        for (int j = 0; j < optionNames.length; j++) {
                            if (optionNames[j].equals(value) == true) {
                                String[] optionDisplayNames = xnpItemType.getOptionDisplayNames(fieldName);
                                buf.append(optionDisplayNames[j]);
                                break;
                            }
                        }
                    }
                    else {
                        // Plain single-valued fields also go through getValues, so each value is
                        // joined with the separator when more than one is present.
                        String[] values = xnpItem.getValues(fieldName);
                        for (int i = 0; i < values.length; i++) {
                            if (i > 0) {
                                buf.append(sepalator);
                            }
                            buf.append(values[i]);
                        }
                    }
                }
            }
            else if (xnpItemType.getFieldType(fieldName).equals("DATE")) {
                // DATE fields use "MMM d, yyyy HH:mm:ss" in Locale.US, except the two conference
                // bounds, which drop the time part. The last-modified and registration dates come
                // from dedicated getters instead of getDateValue.
                displayName = xnpItemType.getDisplayName(fieldName);
                Calendar cal = null;
                String format = "MMM d, yyyy HH:mm:ss";
                if (fieldName.equalsIgnoreCase("last_modified_date") == true) {
                    cal = xnpItem.getLastUpdateDate();
                }
                else if (fieldName.equalsIgnoreCase("registration_date") == true) {
                    cal = xnpItem.getRegistrationDate();
                }
                else if (fieldName.equals("detail_field.conference_from") == true) {
                    cal = xnpItem.getDateValue(fieldName);
                    format = "MMM d, yyyy";
                }
                else if (fieldName.equals("detail_field.conference_to") == true) {
                    cal = xnpItem.getDateValue(fieldName);
                    format = "MMM d, yyyy";
                }
                else {
                    cal = xnpItem.getDateValue(fieldName);
                }
                if (cal != null) {
                    DateFormat myformat = new SimpleDateFormat(format, Locale.US);
                    Date date = cal.getTime();
                    String value = myformat.format(date);
                    buf.append(value);
                }
                else {
                    // When no Calendar is available, the raw stored string is shown as is.
                    String value = xnpItem.getValue(fieldName);
                    buf.append(value);
                }
            }

            // Label and value are escaped exactly once here, just before the row is built.
            return createKeyAndValueForHTML(escapeHtml(displayName), escapeHtml(buf.toString()));
        }
        catch (XooNIpsException excp) {
            System.out.println(excp);
            excp.printStackTrace();
        }
        // A XooNIpsException drops the row entirely. Other exceptions are not caught here and
        // reach the caller; in createDetailTab that is the per-field catch, which skips the field.
        return "";
    }

    /**
     * 画面表示用のDateタイプのフィールドを作成する.
     * 
     * @param xnpItem
     *            XooNIpsアイテム
     * @param fieldName
     *            フィールド名
     * @param format
     *            フォーマット
     * @return テーブルデータ(項目名/値)
     */
    private String createDateTypeForHTML(XooNIpsItem xnpItem, String fieldName, String format) {
        StringBuffer buf = new StringBuffer();
        XooNIpsItemType xnpItemType = xnpItem.getItemType();

        try {
            // Unlike createStringTypeAndDateTypeForHTML, an undefined field or a field that is not
            // of type DATE returns "", so no row is added at all.
            if (xnpItemType.isDefinedField(fieldName) == false)
                return "";

            if (xnpItemType.getFieldType(fieldName).equals("DATE")) {
                String displayName = xnpItemType.getDisplayName(fieldName);
                Calendar cal = null;
                if (fieldName.equalsIgnoreCase("last_modified_date") == true) {
                    cal = xnpItem.getLastUpdateDate();
                }
                else if (fieldName.equalsIgnoreCase("registration_date") == true) {
                    cal = xnpItem.getRegistrationDate();
                }
                else {
                    cal = xnpItem.getDateValue(fieldName);
                }
                if (cal != null) {
                    // Both null and "" fall back to the full date-time pattern, matching the
                    // default in createStringTypeAndDateTypeForHTML.
                    if (format == null) {
                        format = "MMM d, yyyy HH:mm:ss";
                    }
                    if (format.length() == 0) {
                        format = "MMM d, yyyy HH:mm:ss";
                    }
                    DateFormat myformat = new SimpleDateFormat(format, Locale.US);
                    Date date = cal.getTime();
                    String value = myformat.format(date);
                    buf.append(value);
                }
                else {
                    String value = xnpItem.getValue(fieldName);
                    buf.append(value);
                }

                return createKeyAndValueForHTML(escapeHtml(displayName), escapeHtml(buf.toString()));
            }
        }
        catch (XooNIpsException excp) {
            System.out.println(excp);
            excp.printStackTrace();
        }
        return "";
    }

    /**
     * 画面表示用のStringタイプのフィールド(URL)を作成する.
     * 
     * @param xnpItem
     *            XooNIpsアイテム
     * @param fieldName
     *            フィールド名
     * @return テーブルデータ(項目名/値)
     */
    private String createURLForHTML(XooNIpsItem xnpItem, String fieldName) {
        StringBuffer buf = new StringBuffer();
        XooNIpsItemType xnpItemType = xnpItem.getItemType();
        // Link text longer than 64 characters is cut and followed by " ...", while the href always
        // keeps the full value. For example, a 100-character URL shows its first 64 characters.
        final int MAX_STRING_COUNT = 64;

        try {
            // Undefined or non-STRING fields give "", so no row is added to the table.
            if (xnpItemType.isDefinedField(fieldName) == false)
                return "";

            if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
                String displayName = xnpItemType.getDisplayName(fieldName);
                String value = xnpItem.getValue(fieldName);
                buf.append("<a href=\"" + escapeHtml(value) + "\">");
                if (value.length() > MAX_STRING_COUNT) {
                    buf.append(escapeHtml(value.substring(0, MAX_STRING_COUNT)) + " ...");
                }
                else {
                    buf.append(escapeHtml(value));
                }
                buf.append("</a>");
                // Only the label is escaped here; the value is already an anchor whose parts were
                // escaped above, and escaping it again would show the tag as text.
                return createKeyAndValueForHTML(escapeHtml(displayName), buf.toString());
            }
        }
        catch (XooNIpsException excp) {
            System.out.println(excp);
            excp.printStackTrace();
        }
        return "";
    }

    /**
     * 画面表示用の関連アイテム(Related To)を作成する.
     * 
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param xnpItem
     *            XooNIpsアイテム
     * @return html
     */
    private StringBuffer createRelatedToForHTML(XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
        StringBuffer strBuf = new StringBuffer();
        try {
            /** Related_To */
            int[] ids = xnpItem.getRelatedTos();
            // All related items are fetched with one session call. Any exception is ignored and
            // whatever was built so far is returned; an empty result suppresses the Related To
            // tab.
            XooNIpsSimpleItem[] items = xoonipsConnection.getXooNIpsSession().getXooNIpsSimpleItems(ids, ids.length);
            for (int i = 0; i < items.length; i++) {
                createTitleForHTML(strBuf, items[i]);
            }
        }
        catch (Exception excp) {
        }
        return strBuf;
    }

    /**
     * 画面表示用のインデックスを作成する.
     * 
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param xnpItem
     *            XooNIpsアイテム
     * @return html
     */
    private StringBuffer creatrIndexToForHTML(XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
        StringBuffer strBuf = new StringBuffer();
        try {
            int[] indexes = xnpItem.getIndexes();
            if (indexes.length > 0) {
                strBuf.append("<table width=\"100%\">");
                for (int i = 0; i < indexes.length; i++) {
                    String path = getIndexKeywordPath(xoonipsConnection, indexes[i]);
                    if (path != null && path.length() > 0) {
                        strBuf.append("<tr>");
                        String value = String.valueOf(indexes[i]);
                        strBuf.append("<td align=\"left\">");
                        strBuf.append("<a href=\"xoonips://" + value + "\">");
                        strBuf.append(escapeHtml(path));
                        strBuf.append("</a>");
                        strBuf.append("</td>");
                        strBuf.append("</tr>");
                    }
                }
                strBuf.append("</table>");
            }
        }
        catch (Exception excp) {
        }
        return strBuf;
    }

    /**
     * インデックスキーワードのパスを取得する.
     * 
     * @param xoonipsConnection
     *            XooNIpsとの接続情報
     * @param index
     *            インデックスID
     * @return パス
     */
    private String getIndexKeywordPath(XooNIpsConnection xoonipsConnection, int index) {
        StringBuffer strBuf = new StringBuffer();

        try {
            // Walks from the index up through its parents until the parent id is -1, putting each
            // name in front of the path. For example, "Sub" under "Root" gives "/ Root / Sub ".
            // The check after each fetch stops the walk once count reaches 32, so at most 33
            // levels are read.
            for (int count = 0; index != -1; count++) {
                /* 親インデックスを辿る階層数に上限を設ける。 */
                XooNIpsIndex xnpIndex = xoonipsConnection.getXooNIpsSession().getIndex(index);
                strBuf.insert(0, "/ " + xnpIndex.getIndexString() + " ");
                index = xnpIndex.getParentIndex();
                if (32 <= count)
                    break;
            }
        }
        catch (XooNIpsException e) {
            // Any failure along the walk returns null instead of a partial path, and the caller
            // then skips this index.
            System.out.println(e);
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }

        return strBuf.toString();
    }

    /**
     * 画面表示用のアイテム基本情報を作成する.
     * 
     * @param strBuf
     *            基本情報を設定するStringBuffer
     * @param xnpItem
     *            XooNIpsアイテム
     */
    private void createBasicForHTML(StringBuffer strBuf, XooNIpsItem xnpItem) {
        // The rows come in a fixed order. Each helper returns "" or a blank row for fields the
        // type lacks, so the table shrinks or keeps blank lines depending on the helper.
        strBuf.append("<table>");

        String[] titles = xnpItem.getTitles();
        if (titles.length > 0) {
            // The title is escaped here because createKeyAndValueForHTML inserts its arguments
            // unchanged.
            strBuf.append(createKeyAndValueForHTML("Title", escapeHtml(titles[0])));
        }
        else {
            strBuf.append(createKeyAndValueForHTML("Title", ""));
        }

        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "itemtype", null));
        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "keywords", null));
        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "comment", null));
        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "ext_id", null));
        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "username", null));
        // These two go through createDateTypeForHTML with a null format, so both use the full
        // date-time pattern with seconds.
        strBuf.append(createDateTypeForHTML(xnpItem, "last_modified_date", null));
        strBuf.append(createDateTypeForHTML(xnpItem, "registration_date", null));
        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "lang", null));
        strBuf.append(createURLForHTML(xnpItem, "url"));
        strBuf.append(createStringTypeAndDateTypeForHTML(xnpItem, "item_id", null));
        strBuf.append("</table>");
    }

    /**
     * サムネイル画像を作成する.
     * 
     * @param file
     *            ファイル
     * @param thumbnailImageSize
     *            サムネイルサイズ
     * @return サムネイル画像
     */
    @SuppressWarnings("unused")
    private Image createThumbnail(File file, int thumbnailImageSize) {
        // A null or missing file gives null, and so does any load failure, which is caught below.
        try {
            if (file == null) {
                return null;
            }
            else if (file.exists() == false) {
                return null;
            }

            ImageLoader imgldr = new ImageLoader();
            ImageData[] imgdata = imgldr.load(file.getAbsolutePath());
            // Only the first frame of a multi-frame image is used.
            if (imgdata.length > 0) {
                ImageData newimagedata = null;
                ImageData imagedata = imgdata[0];

                /** サムネイルサイズにする */
                int width = thumbnailImageSize;
                int height = thumbnailImageSize;
                // Only images larger than the target on some side are scaled, keeping the aspect
                // ratio with the longer side set to the target. For example, 400×200 with a target
                // of 100 gives a ratio of 4, so 100×50. Smaller images are kept at their own size.
                if (imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize) {
                    if (imagedata.width > imagedata.height) {
                        float targetSize = (float) thumbnailImageSize;
                        float sourceSize = (float) imagedata.width;
                        float otherSize = (float) imagedata.height;
                        float ratio = sourceSize / targetSize;
                        height = (int) (otherSize / ratio);
                    }
                    else {
                        float targetSize = (float) thumbnailImageSize;
                        float sourceSize = (float) imagedata.height;
                        float otherSize = (float) imagedata.width;
                        float ratio = sourceSize / targetSize;
                        width = (int) (otherSize / ratio);
                    }
                    newimagedata = imagedata.scaledTo(width, height);
                    imagedata = newimagedata;
                }

                // The returned Image holds native resources, so whoever receives it has to dispose
                // it.
                Image newImage = new Image(superParent.getDisplay(), imagedata);
                return newImage;
            }
        }
        catch (Exception excp) {
            System.out.println(excp);
            excp.printStackTrace();
        }
        return null;
    }

    /**
     * ライセンス表示文を作成する.
     * 
     * @param xnpItem
     *            XooNIpsアイテム
     * @return ライセンス表示文
     */
    private String createRightsString(XooNIpsItem xnpItem) {
        String rights = "";
        try {
            // Without a use_cc field the result is "". Values of use_cc other than "0" or "1" also
            // leave it "".
            if (xnpItem.isDefinedField("detail_field.use_cc") == false)
                return rights;
            String use_cc = xnpItem.getValue("detail_field.use_cc");
            // "0" means the rights text is shown exactly as stored.
            if (use_cc.equals("0")) {
                /** ライセンスが設定されている。 */
                rights = xnpItem.getValue("detail_field.rights");
            }
            else if (use_cc.equals("1")) {
                /** ライセンスは、CreativeCommons。RDFが正しく取得できるのかどうかを判断する。 */
                try {
                    String value = xnpItem.getValue("detail_field.rights");
                    /** RDFを解析してライセンス表示文を取得する */
                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    saxParserFactory.setValidating(true);
                    // Validation is turned on and external general and parameter entities are
                    // turned off. If the parser implementation rejects a feature, the exception
                    // ends in the fallback below, the same as a parse failure.
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser saxParser = saxParserFactory.newSAXParser();

                    StringReader sr = new StringReader(value);
                    InputSource inputSource = new InputSource(sr);

                    CCRightsSax xs = new CCRightsSax();
                    saxParser.parse(inputSource, xs);
                    // The rights text is taken from whatever the CCRightsSax handler collected
                    // during the parse.
                    rights = xs.getRight();
                }
                catch (Exception e) {
                    /** RDFの情報が正しく取得できなかった場合。 detail_field.cc_* の情報からライセンス表示文を作成する。 */
                    String cc_commercial_use = xnpItem.getValue("detail_field.cc_commercial_use");
                    String cc_modification = xnpItem.getValue("detail_field.cc_modification");
                    String rightsHead = "";
                    String rightsLink = "";
                    // The fallback builds a sentence and a link from cc_commercial_use ("1" or
                    // "0") and cc_modification ("2", "1" or "0"), which gives six combinations.
                    // Any other pair leaves both parts empty, and the result is then a single
                    // space.
                    if (cc_commercial_use.equals("1") && cc_modification.equals("2")) {
                        rightsHead = "This work is licensed under a Creative Commons Attribution 2.5 License.";
                        rightsLink = "http://creativecommons.org/licenses/by/2.5/";
                    }
                    else if (cc_commercial_use.equals("1") && cc_modification.equals("1")) {
                        rightsHead = "This work is licensed under a Creative Commons Attribution-ShareAlike 2.5 License.";
                        rightsLink = "http://creativecommons.org/licenses/by-sa/2.5/";
                    }
                    else if (cc_commercial_use.equals("1") && cc_modification.equals("0")) {
                        rightsHead = "This work is licensed under a Creative Commons Attribution-NoDerivs 2.5 License.";
                        rightsLink = "http://creativecommons.org/licenses/by-nd/2.5/";
                    }
                    else if (cc_commercial_use.equals("0") && cc_modification.equals("2")) {
                        rightsHead = "This work is licensed under a Creative Commons Attribution-NonCommercial 2.5 License.";
                        rightsLink = "http://creativecommons.org/licenses/by-nc/2.5/";
                    }
                    else if (cc_commercial_use.equals("0") && cc_modification.equals("1")) {
                        rightsHead = "This work is licensed under a Creative " + "Commons Attribution-NonCommercial-ShareAlike 2.5 License.";
                        rightsLink = "http://creativecommons.org/licenses/by-nc-sa/2.5/";
                    }
                    else if (cc_commercial_use.equals("0") && cc_modification.equals("0")) {
                        rightsHead = "This work is licensed under a Creative " + "Commons Attribution-NonCommercial-NoDerivs 2.5 License.";
                        rightsLink = "http://creativecommons.org/licenses/by-nc-nd/2.5/";
                    }

                    rights = rightsHead + " " + rightsLink;
                }
            }
        }
        catch (Exception excp) {
            // Any other failure prints only the message to standard error and returns whatever
            // rights held at that point, possibly "".
            System.err.println(excp.getMessage());
        }

        return rights;
    }

    /**
     * コントロールを破棄する.
     * 
     * @param parent
     *            親コンポジット
     */
    private void disposeControls(Composite parent) {
        // Children are handled depth first, so the contents of nested composites, including label
        // images, are dealt with before the composite that holds them.
        Control[] controls = parent.getChildren();
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] instanceof Composite) {
                disposeControls((Composite) controls[i]);
            }
            else if (controls[i] instanceof Label) {
                /** 配下にラベルがあれば、ラベルの画像を破棄しておく */
                Label srcObj = (Label) controls[i];
                // Disposing a label does not dispose an image set on it, so the image is taken off
                // the label and disposed here; without this, each rebuild would leak one native
                // image per label.
                Image img = srcObj.getImage();
                srcObj.setImage(null);
                if (img != null) {
                    img.dispose();
                }
                img = null;
            }
            // A composite has already been emptied by the recursive call, so disposing it here
            // only releases the composite itself.
            controls[i].dispose();
            controls[i] = null;
        }
    }
}
