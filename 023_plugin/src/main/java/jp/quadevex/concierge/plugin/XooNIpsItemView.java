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

import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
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

/*
 * 
 * Outline: <br/> This class is the tool to display an item of XooNIps to
 * UserInterface of Eclipse.
 * 
 */
public class XooNIpsItemView {
	/**
	 * A widget that is a parent in the display in a items of the XooNIps.
	 */
	private Composite superParent = null;
	
	/**
	 * Constructor.
	 */
	public XooNIpsItemView(Composite parent) {
		this.superParent = parent;
	}
	
	/**
	 * [Display an item of the XooNIps]<br/>
	 * Display an item of the XooNIps to superParent.
	 * 
	 * @param xoonipsConnection A connection of a target server.
	 * @param xnpItem A target item of the XooNIps.
	 * @param relatedtoBrowserLocationListener A location listener for Related To.
	 * @param indexBrowserLocationListener A location listener for Index of Item Type Binder
	 */
	public void show(XooNIpsConnection xoonipsConnection,
			XooNIpsItem xnpItem,
			LocationListener relatedtoBrowserLocationListener,
			LocationListener indexBrowserLocationListener) {
		// Delete all controls of superParent.
		this.disposeControls(this.superParent);
		// Create CTabFolder.
		CTabFolder tabFolder = new CTabFolder(this.superParent, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Create a TabItem of an item of the XooNIps.
		createTabItemWithXooNIpsItem(tabFolder,
				xoonipsConnection,
				xnpItem,
				relatedtoBrowserLocationListener,
				indexBrowserLocationListener);
		// Select the first tab.
		tabFolder.setSelection(0);
		// Redraw of the UserInterface.
		this.superParent.layout();
	}
	
	/**
	 * [Hide an item of the XooNIps] <br/>
	 * Change superParent to a blank screen.
	 */
	public void hide() {
		// Delete all controls of superParent.
		this.disposeControls(this.superParent);
	    // Create a Composite of a substitution.
		Composite empty = new Composite(superParent, SWT.BORDER);
		empty.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Display only a color to Composite.
		empty.setBackground(empty.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// Redraw of UserInterface.
		this.superParent.layout();
	}
	
	/**
	 * [Create the TabItem of an item of the XooNIps] <br/>
	 * Display an item of the XooNIps to the TabItem of an item of the XooNIps. 
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param xoonipsConnection A connection of a target server.
	 * @param xnpItem A server item of XooNIps.
	 * @param relatedtoBrowserLocationListener A location listener for Related To.
	 * @param indexBrowserLocationListener A location listener for Index of Item Type Binder
	 */
	private void createTabItemWithXooNIpsItem(CTabFolder tabFolder,
			                                  XooNIpsConnection xoonipsConnection,
			                                  XooNIpsItem xnpItem,
			                                  LocationListener relatedtoBrowserLocationListener,
			                                  LocationListener indexBrowserLocationListener) {
		// Create Basic tab.
		this.createBasicTab(tabFolder, xnpItem);
		// Create Detail tab.
		this.createDetailTab(tabFolder, xoonipsConnection, xnpItem);
		// Create File tab.
		this.createFileTab(tabFolder, xoonipsConnection, xnpItem);
		// Create Related To tab.
		this.createRelatedToTabWithBrowser(tabFolder, "Related To",
				createRelatedToForHTML(xoonipsConnection, xnpItem), relatedtoBrowserLocationListener);
		// Create Index tab.
		this.createIndexTabWithBrowser(tabFolder, "Index",
				creatrIndexToForHTML(xoonipsConnection, xnpItem), indexBrowserLocationListener);
	}
	
	/**
	 * [Create a Basic tab] <br/>
	 * Create a Basic tab of an item of the XooNIps. 
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param xnpItem A server item of XooNIps.
	 */
	private void createBasicTab(CTabFolder tabFolder, XooNIpsItem xnpItem) {
		// Create a buffer of a html text.
		StringBuffer basicStrBuf = new StringBuffer();
		this.createTitleForHTML(basicStrBuf, xnpItem);
		basicStrBuf.append("<hr width=\"100%\">");
		this.createBasicForHTML(basicStrBuf, xnpItem);
		this.createTabWithBrowser(tabFolder, "Basic", basicStrBuf);
	}
	
	/**
	 * [Create the Detail tab] <br/>
	 * Create the Detail tab of an item of the XooNIps. 
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param xnpItem A server item of XooNIps.
	 */
	private void createDetailTab(CTabFolder tabFolder,
			                     XooNIpsConnection xoonipsConnection,
			                     XooNIpsItem xnpItem) {
		// Create a buffer of a html text.
		StringBuffer detailStrBuf = new StringBuffer();
		this.createTitleForHTML(detailStrBuf, xnpItem);
		detailStrBuf.append("<hr width=\"100%\">"); 
		detailStrBuf.append("<table>");
		// Create a buffer of the Preview for HTML.
		StringBuffer previewStrBuf = null;
		// Get the list of an item field name.
		String[] fieldNames = xnpItem.getFieldNames();
		for ( int i = 0; i < fieldNames.length; i++ ) {
			// Extract items beginning with 'detail_field'.
			if ( fieldNames[i].startsWith("detail_field.") ) {
				try {
					// Skip the key that is not displayed to UserInterface.
					if ( fieldNames[i].equals("detail_field.rights") ) {
						continue;
					} else if ( fieldNames[i].equals("detail_field.readme") ) {
						continue;
					} else if ( fieldNames[i].equals("detail_field.use_cc") ) {
						continue;
					} else if ( fieldNames[i].equals("detail_field.cc_commercial_use") ) {
						continue;
					} else if ( fieldNames[i].equals("detail_field.cc_modification") ) {
						continue;
					} else if ( fieldNames[i].equals("detail_field.attachment_dl_limit") ) {
						continue;
					} else if ( fieldNames[i].equals("detail_field.attachment_dl_notify") ) {
						continue;
					}
					if ( fieldNames[i].equals("detail_field.url") ) {
						// Create URL.
						detailStrBuf.append(this.createURLForHTML(xnpItem, fieldNames[i]));
					} else if ( fieldNames[i].equals("detail_field.preview") ) {
						// Create Preview.
						try {
							int fileCount = xnpItem.getCount(fieldNames[i]);
							int rows = fileCount / 3;
				    		int j = 0;
				    		// 3 columns 
							for ( int row = 0; row < rows; row++ ) {
								// マークアップテキストの作成
								if ( previewStrBuf == null ) {
									previewStrBuf = new StringBuffer();
									previewStrBuf.append("<br/>");
									previewStrBuf.append("<table id=\"style2\" width=\"100%\">");
								}
								previewStrBuf.append("<tr>");
								for ( int col = 0; col < 3; col++ ) {
									XooNIpsFile xnpFile = xnpItem.getFile(fieldNames[i], j);
									// File name of preview.
									File tmpFile = File.createTempFile("XoonipsLink2", null);
									tmpFile.deleteOnExit();
									File thumbnailFile = xnpFile.getThumbnail(tmpFile.getAbsolutePath());
									String caption = escapeHtml(xnpFile.getCaption());
									if ( caption == null )
										caption = "";
									previewStrBuf.append("<td align=\"center\" valign=\"top\" width=\"33%\">");
									previewStrBuf.append("<table border=\"0\">");
									previewStrBuf.append("<caption align=\"bottom\">" + caption + "</caption>");
									previewStrBuf.append("<tr><td align=\"center\"><img alt=\"Preview\" border=\"0\" src=\"file://");
									previewStrBuf.append(thumbnailFile.getAbsolutePath());
									previewStrBuf.append("\"/></td></tr>");
									previewStrBuf.append("</table>");
									previewStrBuf.append("</td>");
									j++;
								}
								previewStrBuf.append("</tr>");
							}
							if ( j < fileCount ) {
								// When there are still some pictures.
					    		// Create a new line and describe. 
								if ( previewStrBuf == null ) {
									previewStrBuf = new StringBuffer();
									previewStrBuf.append("<br/>");
									previewStrBuf.append("<table id=\"style2\" width=\"100%\">");
								}
								previewStrBuf.append("<tr>");
								for ( ; j < fileCount; j++ ) {
									// File name of preview.
									XooNIpsFile xnpFile = xnpItem.getFile(fieldNames[i], j);
									File tmpFile = File.createTempFile("XoonipsLink2", null);
									tmpFile.deleteOnExit();
									File thumbnailFile = xnpFile.getThumbnail(tmpFile.getAbsolutePath());
									String caption = escapeHtml(xnpFile.getCaption());
									if ( caption == null )
										caption = "";
									previewStrBuf.append("<td align=\"center\" valign=\"top\" width=\"33%\">");
									previewStrBuf.append("<table border=\"0\">");
									previewStrBuf.append("<caption align=\"bottom\">" + caption + "</caption>");
									previewStrBuf.append("<tr><td align=\"center\"><img alt=\"Preview\" border=\"0\" src=\"file://");
									previewStrBuf.append(thumbnailFile.getAbsolutePath());
									previewStrBuf.append("\"/></td></tr>");
									previewStrBuf.append("</table>");
									previewStrBuf.append("</td>");
								}
								previewStrBuf.append("</tr>");
							}
							if ( previewStrBuf != null ) {
								previewStrBuf.append("</table>");
							}
			    		} catch ( XooNIpsException excp ) {
							System.out.println(excp);
			    			excp.printStackTrace();
			    		} catch ( Exception excp ) {
			    			System.out.println(excp);
			    			excp.printStackTrace();
			    		}
					} else if ( xnpItem.getFieldType(fieldNames[i]).equals("FILE") ) {
						// There is FILE_TYPE in the File tab.
						continue;
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpbook") ) {
						// In case of xnpbook
						if ( fieldNames[i].equals("detail_field.book_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.publisher") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpconference") ) {
						// In case of xnpconference
						if ( fieldNames[i].equals("detail_field.conference_id") ) {
							continue;
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpdata") ) {
						// In case of xnpdata
						if ( fieldNames[i].equals("detail_field.data_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.data_type") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpfiles") ) {
						// In case of xnpfiles
						if ( fieldNames[i].equals("detail_field.files_id") ) {
							continue;
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpmemo") ) {
						// In case of xnpmemo
						if ( fieldNames[i].equals("detail_field.memo_id") ) {
							continue;
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpmodel") ) {
						// In case of xnpmodel
						if ( fieldNames[i].equals("detail_field.model_id") ) {
							continue;
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnppaper") ) {
						// In case of xnppaper
						if ( fieldNames[i].equals("detail_field.paper_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.journal") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnppresentation") ) {
						// In case of xnppresentation
						if ( fieldNames[i].equals("detail_field.presentation_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.presentation_type") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpsimulator") ) {
						// In case of xnpsimulator
						if ( fieldNames[i].equals("detail_field.simulator_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.simulator_type") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpstimulus") ) {
						// In case of xnpstimulus
						if ( fieldNames[i].equals("detail_field.stimulus_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.stimulus_type") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnptool") ) {
						// In case of xnptool
						if ( fieldNames[i].equals("detail_field.tool_id") ) {
							continue;
						} else if ( fieldNames[i].equals("detail_field.tool_type") ) {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "creation_year", null));
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpurl") ) {
						// In case of xnpurl
						if ( fieldNames[i].equals("detail_field.url_id") ) {
							continue;
						} else {
							detailStrBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, fieldNames[i], null));
						}
					} else if ( xnpItem.getItemType().getTypeName().equals("xnpbinder") ) {
						// In case of xnpbinder
					} else {
						// In case of other types.
					}
				} catch ( Exception excp ) {
					System.out.println(excp);
	    			excp.printStackTrace();
				}
			}
		}
		// マークアップテキストの終了
		detailStrBuf.append("</table>");
		// Display child items of the binder item.
		try {
			if (xnpItem.getItemType().getTypeName().equals("xnpbinder")
					&& xnpItem.getItemType().isMultiple("detail_field.item_id")) {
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
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		// Preview
		if ( previewStrBuf != null ) {
			detailStrBuf.append(previewStrBuf);
		}
		this.createTabWithBrowser(tabFolder, "Detail", detailStrBuf);
	}
	
	/**
	 * [Create the File tab] <br/>
	 * Create the File tab of an item of the XooNIps. 
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param xnpItem A server item of XooNIps.
	 */
	private void createFileTab(CTabFolder tabFolder,
			                   XooNIpsConnection xoonipsConnection,
			                   XooNIpsItem xnpItem) {
		// Create a buffer of a html text.
		StringBuffer rightsStrBuf = null;
		// Create a buffer of a html text of a README.
		StringBuffer readmeStrBuf = null;
		// Create a buffer of a html text of File Type.
		StringBuffer filesStrBuf = null;
		// Get the list of an item field name.
		String[] fieldNames = xnpItem.getFieldNames();
		for ( int i = 0; i < fieldNames.length; i++ ) {
			try {
				if ( fieldNames[i].equals("detail_field.rights") ) {
					// In case of Rights.
					String displayName = escapeHtml(xnpItem.getItemType().getDisplayName(fieldNames[i]));
					String use_cc = xnpItem.getValue("detail_field.use_cc");
					if ( use_cc == null )
						use_cc = "";
					String value = xnpItem.getValue("detail_field.rights");
					if ( value == null )
						value = "";
					// Create a buffer of a html text.
					if ( rightsStrBuf == null ) {
						rightsStrBuf = new StringBuffer();
					}
					if ( use_cc.equals("1") ) {
						// HTML text.
						rightsStrBuf.append("<table width=\"100%\">");
						rightsStrBuf.append("<tr>");
						rightsStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
						rightsStrBuf.append("</tr>");
						rightsStrBuf.append("<tr>");
						rightsStrBuf.append("<td id=\"style2\">" + escapeHtml(value) + "</td>");
						rightsStrBuf.append("</tr>");
						rightsStrBuf.append("</table>");
						rightsStrBuf.append("<br/>");
					} else {
						// HTML text.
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
				} else if ( fieldNames[i].equals("detail_field.readme") ) {
					// In case of README
					String displayName = escapeHtml(xnpItem.getItemType().getDisplayName(fieldNames[i]));
					String value = xnpItem.getValue("detail_field.readme");
					if ( value == null )
						value = "";
					// Create a buffer of a html text.
					if ( readmeStrBuf == null ) {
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
				} else if ( fieldNames[i].equals("detail_field.preview") ) {
					// Skip Preview. 
					continue;
				} else {
					if ( xnpItem.getFieldType(fieldNames[i]).equals("FILE") ) {
						// In case of File Type.
						String displayName = escapeHtml(xnpItem.getItemType().getDisplayName(fieldNames[i]));
						try {
							boolean doDownload = false;
							if ( xnpItem.isDefinedField("detail_field.attachment_dl_limit") ) {
								String downloadLimit = xnpItem.getValue("detail_field.attachment_dl_limit");
								if ( downloadLimit.equals("0") ) {
									doDownload = true;
								} else {
									if ( !xoonipsConnection.isGuest() ) {
										doDownload = true;
									} else {
										doDownload = false;
									}
								}
							} else {
								doDownload = true;
							}
							if ( doDownload ) {
								int fileCount = xnpItem.getCount(fieldNames[i]);
								if ( fileCount > 0 ) {
									if ( filesStrBuf == null ) {
										filesStrBuf = new StringBuffer();
										filesStrBuf.append("<table width=\"100%\">");
										filesStrBuf.append("<tr>");
										filesStrBuf.append("<td valign=\"top\">" + displayName + "</td>");
										filesStrBuf.append("</tr>");
										filesStrBuf.append("</table>");
									}
									// Loop the file name and display it.
									for ( int j = 0; j < fileCount; j++ ) {
										XooNIpsFile xnpFile = xnpItem.getFile(fieldNames[i], j);
										// File name.
										filesStrBuf.append("<table id=\"style3\" width=\"100%\">");
										filesStrBuf.append("<tr>");
										filesStrBuf.append("<td width=\"50%\">");
										filesStrBuf.append("<table width=\"100%\">");
										filesStrBuf.append("<tr><td>File Name:</td><td>");
										String filename = "";
										try {
											filename = xnpFile.getFileName();
										} catch ( XooNIpsException excp ) {
											excp.getStackTrace();
										}
										filesStrBuf.append(escapeHtml(filename));
										filesStrBuf.append("</td></tr>");
										filesStrBuf.append("<tr><td>MIME Type:</td><td>");
										String mimetype = "";
										try {
											mimetype = xnpFile.getMimeType();
										} catch ( XooNIpsException excp ) {
											excp.getStackTrace();
										}
										filesStrBuf.append(escapeHtml(mimetype));
										filesStrBuf.append("</td></tr>");
										filesStrBuf.append("<tr><td>Size:</td><td>");
										int filesize = -1;
										try {
											filesize = xnpFile.getFileSize();
										} catch ( XooNIpsException excp ) {
											excp.getStackTrace();
										}
										if ( filesize >= 0 ) {
											filesStrBuf.append(filesize);
											filesStrBuf.append(" bytes");
										}
										filesStrBuf.append("</td></tr>");
										filesStrBuf.append("<tr><td>Last updated:</td><td>");
										Calendar cal = null;
										try {
											cal = xnpFile.getLastUpdateDate();
										} catch ( XooNIpsException excp ) {
											excp.getStackTrace();
										}
							            if ( cal != null ) {
							            	DateFormat myformat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
							            	Date date = cal.getTime();
							            	String value = myformat.format(date);
							            	filesStrBuf.append(value);
							            }
										filesStrBuf.append("</td></tr>");
										filesStrBuf.append("</table>");
										filesStrBuf.append("</td>");
								    	// Make a link into a download.
										filesStrBuf.append("<td width=\"50%\"><a href=\"");
										filesStrBuf.append("xoonips://");
										filesStrBuf.append(fieldNames[i] + "/" + String.valueOf(j));
										filesStrBuf.append("\">Download</a></td>");
								    	filesStrBuf.append("</tr>");
								    	filesStrBuf.append("</table>");
									}
									if ( filesStrBuf != null ) {
										filesStrBuf.append("<br/>");
									}
								} else {
									// When there is no file.
									if ( filesStrBuf == null ) {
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
							} else {
								if ( filesStrBuf == null ) {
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
			    		} catch ( XooNIpsException excp ) {
			    			System.out.println(excp);
			    			excp.printStackTrace();
			    		} catch ( Exception excp ) {
			    			System.out.println(excp);
			    			excp.printStackTrace();
			    		}
					}
				}
			} catch ( Exception excp ) {
				System.out.println(excp);
    			excp.printStackTrace();
			}
		}
		// Display each Tab.
		if ( rightsStrBuf == null ) {
			// Create a buffer of a html text.
			rightsStrBuf = new StringBuffer();
		}
		if ( readmeStrBuf != null ) {
			 rightsStrBuf.append(readmeStrBuf);
		}
		if ( filesStrBuf != null ) {
			 rightsStrBuf.append(filesStrBuf);
		}
		if ( rightsStrBuf.length() > 0 ) {
			this.createFileTabWithBrowser(tabFolder, "File", rightsStrBuf, xnpItem);
		}
	}
	
	/**
	 * [Create a tab with browser] <br/>
	 * Display a browser to CTabItem.
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param tabTitle Title of TabItem.
	 * @param htmlBuffer Buffer data for HTML.
	 */
	private void createTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(tabTitle);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		composite.setLayout(gl);
		// Create a Browser widget to display the item information.
		Browser browser = new Browser(composite, SWT.NONE);
		tabItem.setControl(composite);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		browser.addLocationListener(new LocationListener() {
			private boolean once = true;
			@Override
			public void changed(LocationEvent event) {
			}
			@Override
			public void changing(LocationEvent event) {
				event.doit = once;
				if ( !once ) {
					// Invoke the internal browser only the first time.
					if ( event.location.startsWith("http") ) {
						// Launch the system's web browser.
						FileLauncher.LaunchBrowser(event.location);
					}
				}
				once = false;
			}
		});
		// Set HTML data to a Browser.
		this.setBrowserData(browser, htmlBuffer);
	}
	
	/**
	 * [Create a tab with browser] <br/>
	 * Display a browser to CTabItem.
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param tabTitle Title of TabItem.
	 * @param htmlBuffer Buffer data for HTML.
	 * @param xnpItem A server item of XooNIps.
	 */
	private void createFileTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer, XooNIpsItem xnpItem) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(tabTitle);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		composite.setLayout(gl);
		// Create a Browser widget to display the item information.
		Browser browser = new Browser(composite, SWT.NONE);
		tabItem.setControl(composite);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		browser.setData(xnpItem);
		browser.addLocationListener(new LocationListener() {
			private boolean once = true;
			@Override
			public void changed(LocationEvent event) {
			}
			@Override
			public void changing(LocationEvent event) {
				event.doit = once;
				if ( !once ) {
					// For Download.
					try {
						// "xoonips://<field name>/<index>"
						String headStr = "xoonips://";
						if ( event.location.startsWith(headStr) ) {
							String substr = event.location.substring(headStr.length());
							String[] values = substr.split("/");
							String fieldName = values[0];
							int index = Integer.valueOf(values[1]);
							Browser browser = (Browser)event.getSource();
							XooNIpsItem xnpItem = (XooNIpsItem)browser.getData();
							boolean doDownload = false; 
							if ( xnpItem.isDefinedField("detail_field.rights") ) {
								licenseAgreementDialog dlg = new licenseAgreementDialog(superParent.getShell(), xnpItem);
								if ( dlg.open() == Window.OK ) {
									if ( dlg.isAccept() ) {
										doDownload = true;
									}
								}
							} else {
								doDownload = true;
							}
							if ( doDownload ) {
								XooNIpsFile xnpFile = xnpItem.getFile(fieldName, index);
								FileDialog dialog = new FileDialog(superParent.getShell(), SWT.SAVE);
								dialog.setFilterNames(new String[] {
										"All Files (*.*)"});
								dialog.setFilterExtensions(new String[] {
										"." }); 
								dialog.setFileName(xnpFile.getFileName());
								dialog.setText("Save File");
								String path = dialog.open();
								if ( path != null ) {
									File srcFile = xnpFile.getFile(path);
									System.out.println(srcFile.getAbsolutePath());
								}
							}
						}
					} catch ( Exception excp ) {
						System.err.println(excp.getMessage());
						excp.printStackTrace();
					} catch ( Throwable excp ) {
						System.err.println(excp.getMessage());
						excp.printStackTrace();
					}
				}
				once = false;
			}
		});
		// Set HTML data to a Browser.
		this.setBrowserData(browser, htmlBuffer);
	}
	
	/**
	 * [Create a tab with browser] <br/>
	 * Display a browser to CTabItem.
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param tabTitle Title of TabItem.
	 * @param htmlBuffer Buffer data for HTML.
	 * @param relatedtoBrowserLocationListener A location listener for Related To.
	 */
	private void createRelatedToTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer, LocationListener relatedtoBrowserLocationListener) {
		// Check a value of htmlBuffer.
		if ( htmlBuffer == null )
			return;
		if ( htmlBuffer.length() == 0 )
			return;
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(tabTitle);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		composite.setLayout(gl);
		// Create a Browser widget to display the item information.
		Browser browser = new Browser(composite, SWT.NONE);
		tabItem.setControl(composite);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		browser.addLocationListener(relatedtoBrowserLocationListener);
		// Set HTML data to a Browser.
		this.setBrowserData(browser, htmlBuffer);
	}
	
	/**
	 * [Create a tab with browser] <br/>
	 * Display a browser to CTabItem.
	 * 
	 * @param tabFolder A tool that display the TabItem.
	 * @param tabTitle Title of TabItem.
	 * @param htmlBuffer Buffer data for HTML.
	 * @param indexBrowserLocationListener A location listener for Index.
	 */
	private void createIndexTabWithBrowser(CTabFolder tabFolder, String tabTitle, StringBuffer htmlBuffer, LocationListener indexBrowserLocationListener) {
		// Check a value of htmlBuffer.
		if ( htmlBuffer == null )
			return;
		if ( htmlBuffer.length() == 0 )
			return;
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(tabTitle);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		composite.setLayout(gl);
		// Create a Browser widget to display the item information.
		Browser browser = new Browser(composite, SWT.NONE);
		tabItem.setControl(composite);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		try {
			browser.addLocationListener(indexBrowserLocationListener);
		} catch ( Exception excp ) {
			excp.getStackTrace();
		}
		// Set HTML data to a Browser.
		this.setBrowserData(browser, htmlBuffer);
	}
	
	/**
	 * [Set HTML data to a browser] <br/>
	 * Set HTML data to a Browser.
	 * 
	 * @param browser Browser.
	 * @param htmlBuffer HTML data.
	 */
	private void setBrowserData(Browser browser, StringBuffer htmlBuffer) {
		try {
			File file = File.createTempFile("xoonipslink", ".html");
			file.deleteOnExit();
			// Written as UTF-8 to match the declared charset.
			Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				fw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
				fw.write("<html>");
				fw.write("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>");
				fw.write(createCssForHTML().toString());
				fw.write(htmlBuffer.toString());
				fw.write("</html>");
			} finally {
				fw.close();
			}
			browser.setUrl(file.toURL().toString());
		} catch ( Exception excp ) {
			System.out.println(excp);
			excp.printStackTrace();
		}
	}
	
	/**
	 * [Create a CSS for HTML] <br/>
	 * Create a CSS for HTML.
	 * 
	 * @return buffer data for CSS.
	 */
	private StringBuffer createCssForHTML() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<style type=\"text/css\">");
		strBuf.append("#style1{padding: 5px;border: solid 1px #c0c0c0;background: #f0f8ff}");
		strBuf.append("#style2{padding: 5px;border: solid 1px #c0c0c0}");
		strBuf.append("#style3{padding: 5px;border: solid 1px #c0c0c0;background: #dcdcdc}");
		strBuf.append("</style>");
		return strBuf;
	}
	
	/**
	 * [Create a Title for HTML] <br/>
	 * Create a Title for HTML.
	 * 
	 * @param strBuf Buffer for HTML.
	 * @param xnpItem An item of XooNIps.
	 */
	private void createTitleForHTML(StringBuffer strBuf, XooNIpsItem xnpItem) {
		// Image path.
		String iconPath = null;
		// Select icons.
		if ( xnpItem.getItemType().getTypeName().equals("xnpbook") ) {
			// In case of xnpbook
			iconPath = "icons/icon_book.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpconference") ) {
			// In case of xnpconference
			iconPath = "icons/icon_conference.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpdata") ) {
			// In case of xnpdata
			iconPath = "icons/icon_data.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpfiles") ) {
			// In case of xnpfiles
			iconPath = "icons/icon_files.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpmemo") ) {
			// In case of xnpmemo
			iconPath = "icons/icon_memo.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpmodel") ) {
			// In case of xnpmodel
			iconPath = "icons/icon_model.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnppaper") ) {
			// In case of xnppaper
			iconPath = "icons/icon_paper.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnppresentation") ) {
			// In case of xnppresentation
			iconPath = "icons/icon_presentation.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpsimulator") ) {
			// In case of xnpsimulator
			iconPath = "icons/icon_simulator.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpstimulus") ) {
			// In case of xnpstimulus
			iconPath = "icons/icon_stimulus.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnptool") ) {
			// In case of xnptool.
			iconPath = "icons/icon_tool.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpurl") ) {
			// In case of xnpurl.
			iconPath = "icons/icon_url.gif";
		} else if ( xnpItem.getItemType().getTypeName().equals("xnpbinder") ) {
			// In case of xnpbinder.
			iconPath = "icons/icon_binder.gif";
		} else {
			// In case of other types, use the default icon.
			iconPath = "icons/icon_files.gif";
		}
		// Image path.
		String path = XoonipsLink2Plugin.getDefault().getFilePath(iconPath);
		strBuf.append("<table width=\"100%\"><tr>");
		strBuf.append("<td width=\"50\" align=\"center\"><img alt=\"XooNIps\" border=\"0\" src=\"file://");
		strBuf.append(path);
		strBuf.append("\"/></td>");
		String[] titles = xnpItem.getTitles();
		if ( titles.length > 0 ) {
			strBuf.append("<td align=\"left\">" + escapeHtml(titles[0]) + "</td>");
		} else {
			strBuf.append("<td align=\"left\">None Title</td>");
		}
		strBuf.append("</tr></table>");
	}
	
	/**
	 * [Create a Title for HTML] <br/>
	 * Create a Title for HTML.
	 * 
	 * @param strBuf Buffer for HTML.
	 * @param xnpSimpleItem A simple item of XooNIps.
	 */
	private void createTitleForHTML(StringBuffer strBuf, XooNIpsSimpleItem xnpSimpleItem) {
		// Image path.
		String iconPath = null;
		// Select icons.
		if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpbook") ) {
			// In case of xnpbook
			iconPath = "icons/icon_book.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpconference") ) {
			// In case of xnpconference
			iconPath = "icons/icon_conference.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpdata") ) {
			// In case of xnpdata
			iconPath = "icons/icon_data.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpfiles") ) {
			// In case of xnpfiles
			iconPath = "icons/icon_files.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpmemo") ) {
			// In case of xnpmemo
			iconPath = "icons/icon_memo.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpmodel") ) {
			// In case of xnpmodel
			iconPath = "icons/icon_model.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnppaper") ) {
			// In case of xnppaper
			iconPath = "icons/icon_paper.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnppresentation") ) {
			// In case of xnppresentation
			iconPath = "icons/icon_presentation.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpsimulator") ) {
			// In case of xnpsimulator
			iconPath = "icons/icon_simulator.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpstimulus") ) {
			// In case of xnpstimulus
			iconPath = "icons/icon_stimulus.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnptool") ) {
			// In case of xnptool.
			iconPath = "icons/icon_tool.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpurl") ) {
			// In case of xnpurl.
			iconPath = "icons/icon_url.gif";
		} else if ( xnpSimpleItem.getItemType().getTypeName().equals("xnpbinder") ) {
			// In case of xnpbinder.
			iconPath = "icons/icon_binder.gif";
		} else {
			// In case of other types, use the default icon.
			iconPath = "icons/icon_files.gif";
		}
		// Image path.
		String path = XoonipsLink2Plugin.getDefault().getFilePath(iconPath);
		strBuf.append("<table width=\"100%\"><tr>");
		strBuf.append("<td width=\"50\" align=\"center\"><img alt=\"XooNIps\" border=\"0\" src=\"file://");
		strBuf.append(path);
		strBuf.append("\"/></td>");
		String title = xnpSimpleItem.getTitle();
		if ( title.length() > 0 ) {
			String value = String.valueOf(xnpSimpleItem.getItemID());
			strBuf.append("<td align=\"left\">");
			strBuf.append("<a href=\"xoonips://" + value + "\">");
			strBuf.append(escapeHtml(title));
			strBuf.append("</a>");
			strBuf.append("</td>");
		} else {
			strBuf.append("<td align=\"left\">None Title</td>");
		}
		strBuf.append("</tr></table>");
	}
	
	/**
	 * [Create a HTML displayName and value of a text data] <br/>
	 * Create a displayName and value of a text data for HTML.
	 * 
	 * @param displayName Name to display.
	 * @param value Value to display.
	 * @return A table row for HTML.
	 */
	private String createKeyAndValueForHTML(String displayName, String value) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<tr>");
		strBuf.append("<td valign=\"top\" width=\"150\">" + escapeHtml(displayName) + "</td>");
		strBuf.append("<td>" + value + "</td>");
		strBuf.append("</tr>");
		return strBuf.toString();
	}
	
	/**
	 * [Escape a text for HTML] <br/>
	 * Replace the characters that have a meaning in HTML with entities.
	 * 
	 * @param text Text to display.
	 * @return Text for HTML.
	 */
	private static String escapeHtml(String text) {
		if ( text == null )
			return null;
		StringBuffer strBuf = new StringBuffer(text.length());
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			switch ( c ) {
			case '&':
				strBuf.append("&amp;");
				break;
			case '<':
				strBuf.append("&lt;");
				break;
			case '>':
				strBuf.append("&gt;");
				break;
			case '"':
				strBuf.append("&quot;");
				break;
			case '\'':
				strBuf.append("&#39;");
				break;
			default:
				strBuf.append(c);
			}
		}
		return strBuf.toString();
	}
	
	/**
	 * [Create a HTML displayName and value of STRING and DATE] <br/>
	 * Create a displayName and value of STRING and DATE for HTML.
	 * 
	 * @param xnpItem An item of XooNIps.
	 * @param fieldName Field name to extract.
	 * @param sepalator Separator to distinguish the data.
	 */
	private String createStringTypeAndDateTypeForHTML(XooNIpsItem xnpItem, String fieldName, String sepalator) {
		StringBuffer buf = new StringBuffer();
		XooNIpsItemType xnpItemType = xnpItem.getItemType();
		if ( sepalator == null ) {
			sepalator = ", ";
		}
		if ( sepalator.length() == 0 ) {
			sepalator = ", ";
		}
		String displayName = "";
		try {
			if ( xnpItemType.isDefinedField(fieldName) ) {
				if ( xnpItemType.getFieldType(fieldName).equals("STRING") ) {
					displayName = xnpItemType.getDisplayName(fieldName);
					if ( xnpItemType.isMultiple(fieldName) ) {
						String[] values = xnpItem.getValues(fieldName);
						for ( int i = 0; i < values.length; i++ ) {
							if ( i > 0 )
								buf.append(sepalator);
							buf.append(escapeHtml(values[i]));
						}
					} else if ( fieldName.equalsIgnoreCase("item_id") ) {
						// Item Id.
						int item_id = xnpItem.getItemID();
						buf.append(item_id);
					} else if ( fieldName.equalsIgnoreCase("itemtype") ) {
						// Item Type.
						displayName = "Item Type";
						buf.append(escapeHtml(xnpItemType.getTitle()));
					} else if ( fieldName.equalsIgnoreCase("creation_year") ) {
						buf.append(xnpItem.getCreationDate());
					} else if ( fieldName.equalsIgnoreCase("creation_month") ) {
						// Skip the value.(Item of public time.)
					} else if ( fieldName.equalsIgnoreCase("creation_mday") ) {
						// Skip the value.(Item of public time.)
					} else if ( xnpItemType.hasOptions(fieldName) ) {
						String value = null;
						if ( fieldName.equals("lang") ) {
							value = xnpItem.getLang();
							if ( value == null )
								value = "eng";
							if ( value.length() == 0 )
								value = "eng";
						} else {
							value = xnpItem.getValue(fieldName);
						}
						String[] optionNames = xnpItemType.getOptionNames(fieldName);
						for ( int j = 0; j < optionNames.length; j++ ) {
							if ( optionNames[j].equals(value) ) {
								String[] optionDisplayNames = xnpItemType.getOptionDisplayNames(fieldName);
								buf.append(escapeHtml(optionDisplayNames[j]));
								break;
							}
						}
					} else {
						String[] values = xnpItem.getValues(fieldName);
						for ( int i = 0; i < values.length; i++ ) {
							if ( i > 0 )
								buf.append(sepalator);
							buf.append(escapeHtml(values[i]));
						}
					}
				} else if ( xnpItemType.getFieldType(fieldName).equals("DATE") ) {
					displayName = xnpItemType.getDisplayName(fieldName);
					Calendar cal = null;
					String format = "MMM d, yyyy HH:mm:ss";
					if ( fieldName.equalsIgnoreCase("last_modified_date") ) {
						cal = xnpItem.getLastUpdateDate();
					} else if ( fieldName.equalsIgnoreCase("registration_date") ) {
						cal = xnpItem.getRegistrationDate();
					} else if ( fieldName.equals("detail_field.conference_from") ) {
						cal = xnpItem.getDateValue(fieldName);
						format = "MMM d, yyyy";
					} else if ( fieldName.equals("detail_field.conference_to") ) {
						cal = xnpItem.getDateValue(fieldName);
						format = "MMM d, yyyy";
					} else {
						cal = xnpItem.getDateValue(fieldName);
					}
					if ( cal != null ) {
		            	DateFormat myformat = new SimpleDateFormat(format, Locale.US);
		            	Date date = cal.getTime();
		            	String value = myformat.format(date);
		            	buf.append(value);
					} else {
						String value = xnpItem.getValue(fieldName);
						buf.append(escapeHtml(value));
					}
				}
			}
			return this.createKeyAndValueForHTML(displayName, buf.toString());
		} catch (XooNIpsException excp) {
			System.out.println(excp);
			excp.printStackTrace();
			return "";
		}
	}
	
	/**
	 * [Create a HTML displayName and value of DATE] <br/>
	 * Create a displayName and value of DATE for HTML.
	 * 
	 * @param xnpItem An item of XooNIps.
	 * @param fieldName Field name to extract.
	 * @param format Date format. (ex."MMM d, yyyy HH:mm:ss")
	 */
	private String createDateTypeForHTML(XooNIpsItem xnpItem, String fieldName, String format) {
		StringBuffer buf = new StringBuffer();
		XooNIpsItemType xnpItemType = xnpItem.getItemType();
		try {
			if ( xnpItemType.isDefinedField(fieldName) ) {
				if ( xnpItemType.getFieldType(fieldName).equals("DATE") ) {
					String displayName = xnpItemType.getDisplayName(fieldName);
					Calendar cal = null;
					if ( fieldName.equalsIgnoreCase("last_modified_date") ) {
						cal = xnpItem.getLastUpdateDate();
					} else if ( fieldName.equalsIgnoreCase("registration_date") ) {
						cal = xnpItem.getRegistrationDate();
					} else {
						cal = xnpItem.getDateValue(fieldName);
					}
					if ( cal != null ) {
						if ( format == null ) {
							// Default format.
							format = "MMM d, yyyy HH:mm:ss";
						} 
						if ( format.length() == 0 ) {
							// Default format.
							format = "MMM d, yyyy HH:mm:ss";
						}
		            	DateFormat myformat = new SimpleDateFormat(format, Locale.US);
		            	Date date = cal.getTime();
		            	String value = myformat.format(date);
		            	buf.append(value);
					} else {
						String value = xnpItem.getValue(fieldName);
						buf.append(escapeHtml(value));
					}
					return this.createKeyAndValueForHTML(displayName, buf.toString());
				}
			}
			return "";
		} catch (XooNIpsException excp) {
			System.out.println(excp);
			excp.printStackTrace();
			return "";
		}
	}
	
	/**
	 * [Create a HTML displayName and value of URL] <br/>
	 * Create a displayName and value of URL for HTML.
	 * 
	 * @param xnpItem An item of XooNIps.
	 * @param fieldName Field name to extract.
	 */
	private String createURLForHTML(XooNIpsItem xnpItem, String fieldName) {
		StringBuffer buf = new StringBuffer();
		XooNIpsItemType xnpItemType = xnpItem.getItemType();
		try {
			if ( xnpItemType.isDefinedField(fieldName) ) {
				if ( xnpItemType.getFieldType(fieldName).equals("STRING") ) {
					String displayName = xnpItemType.getDisplayName(fieldName);
					String value = xnpItem.getValue(fieldName);
					buf.append("<a href=\"" + escapeHtml(value) + "\">");
					if ( value.length() > 64 ) {
						buf.append(escapeHtml(value.substring(0, 64)) + " ...");
					} else {
						buf.append(escapeHtml(value));
					}
					buf.append("</a>");
					return this.createKeyAndValueForHTML(displayName, buf.toString());
				}
			}
			return "";
		} catch (XooNIpsException excp) {
			System.out.println(excp);
			excp.printStackTrace();
			return "";
		}
	}
	
	/**
	 * [Display to the Related To] <br/>
	 * Display to the Related To.
	 * 
	 * @param xoonipsConnection A connection of a target server.
	 * @param xnpItem An item of XooNIps.
	 * @return A Buffer for HTML.
	 */
	private StringBuffer createRelatedToForHTML(XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
		StringBuffer strBuf = new StringBuffer();
		try {
			int[] ids = xnpItem.getRelatedTos();
			XooNIpsSimpleItem[] items = xoonipsConnection.getXooNIpsSession().getXooNIpsSimpleItems(ids, ids.length);
			for ( int i = 0; i < items.length; i++ ) {
				this.createTitleForHTML(strBuf, items[i]);
			}
		} catch ( Exception excp ) {
			// ignore
		}
		return strBuf;
	}
	
	/**
	 * [Display to the Index] <br/>
	 * Display the index paths of the item.
	 * 
	 * @param xoonipsConnection A connection of a target server.
	 * @param xnpItem An item of XooNIps.
	 * @return A Buffer for HTML.
	 */
	private StringBuffer creatrIndexToForHTML(XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
		StringBuffer strBuf = new StringBuffer();
		try {
			int[] indexes = xnpItem.getIndexes();
			if ( indexes.length > 0 ) {
				strBuf.append("<table width=\"100%\">");
				for ( int i = 0; i < indexes.length; i++ ) {
					String path = this.getIndexKeywordPath(xoonipsConnection, indexes[i]);
					if ( path != null ) {
						if ( path.length() > 0 ) {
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
				}
				strBuf.append("</table>");
			}
		} catch ( Exception excp ) {
			// ignore
		}
		return strBuf;
	}
	
	/**
	 * [Get the keyword path of an index] <br/>
	 * Create the path from the root index to the given index.
	 * 
	 * @param xoonipsConnection A connection of a target server.
	 * @param index Index id.
	 */
	private String getIndexKeywordPath(XooNIpsConnection xoonipsConnection, int index) {
		// StringBuffer class.
		StringBuffer strBuf = new StringBuffer();
		try {
			// Get character data of an index.
			int count = 0;
			while ( index != -1 ) {
				XooNIpsIndex xnpIndex = xoonipsConnection.getXooNIpsSession().getIndex(index);
				strBuf.insert(0, "/ " + xnpIndex.getIndexString() + " ");
				index = xnpIndex.getParentIndex();
				// 32 hierarchies of indexes are limits.<br>
				// There is possibility that it will stop in the loop.<br>
				// safely flag.
				if ( 32 <= count )
					break;
				count++;
			}
		} catch ( XooNIpsException excp ) {
			System.out.println(excp);
			excp.printStackTrace();
			return null;
		} catch ( Exception excp ) {
			System.out.println(excp);
			excp.printStackTrace();
			return null;
		}
		return strBuf.toString();
	}
	
	/**
	 * [Create a Basic information for HTML] <br/>
	 * Create the information of Basic for HTML.
	 * 
	 * @param xnpItem An item of XooNIps.
	 * @param strBuf A Buffer for HTML.
	 */
	private void createBasicForHTML(StringBuffer strBuf, XooNIpsItem xnpItem) {
		// マークアップテキストの作成
		strBuf.append("<table>");
		String[] titles = xnpItem.getTitles();
		if ( titles.length > 0 ) {
			strBuf.append(this.createKeyAndValueForHTML("Title", escapeHtml(titles[0])));
		} else {
			strBuf.append(this.createKeyAndValueForHTML("Title", ""));
		}
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "itemtype", null));
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "keywords", null));
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "comment", null));
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "ext_id", null));
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "username", null));
		strBuf.append(this.createDateTypeForHTML(xnpItem, "last_modified_date", null));
		strBuf.append(this.createDateTypeForHTML(xnpItem, "registration_date", null));
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "lang", null));
		strBuf.append(this.createURLForHTML(xnpItem, "url"));
		strBuf.append(this.createStringTypeAndDateTypeForHTML(xnpItem, "item_id", null));
		strBuf.append("</table>");
	}

	/**
	 * [Get thumbnail image] <br/>
	 * Create thumbnail image and return Image class.
	 * 
	 * @param file Original file.
	 * @param thumbnailImageSize Width of image.
	 * @return Image class.
	 */
	private Image createThumbnail(File file, int thumbnailImageSize) {
		try {
			if ( file == null )
				return null;
			if ( !file.exists() )
				return null;
			// ファイルからImageを作成
			ImageLoader imgldr = new ImageLoader();
			ImageData[] imgdata = imgldr.load(file.getAbsolutePath());
			if ( imgdata.length <= 0 )
				return null;
			ImageData imagedata = imgdata[0];
			// デフォルトの横縦の画像サイズを保存
			int width = thumbnailImageSize;
			int height = thumbnailImageSize;
			if ( imagedata.width > thumbnailImageSize ||
				 imagedata.height > thumbnailImageSize ) {
				// ImageDataから画像のサイズを取得し変更するサイズを計算
				if ( imagedata.width > imagedata.height ) {
					// widthの方が大きい場合
					float longerSide = imagedata.width;
					float maxSize = thumbnailImageSize;
					float shorterSide = imagedata.height;
					float ratio = longerSide / maxSize;
					height = (int)( shorterSide / ratio);
				} else {
					// heightの方が大きい場合
					float longerSide = imagedata.height;
					float maxSize = thumbnailImageSize;
					float shorterSide = imagedata.width;
					float ratio = longerSide / maxSize;
					width = (int)( shorterSide / ratio);
				}
				// ファイルからImageを作成後、ImageDataを生成する前に
				// ImageDataに変更をする場合は、操作したい大きさを指定した
				// ImageDataのインスタンスを生成する。
				ImageData newimagedata = imagedata.scaledTo(width, height);
				imagedata = newimagedata;
			}
			Image newImage = new Image(superParent.getDisplay(), imagedata);
			return newImage;
		} catch ( Exception excp ) {
			System.out.println(excp);
			excp.printStackTrace();
		}
		return null;
	}
	
	/**
	 * [Create a Right information for use_cc] <br/>
	 * Create a Right information.
	 * 
	 * @param xnpItem An item of XooNIps.
	 */
	private String createRightsString(XooNIpsItem xnpItem) {
		String rights = "";
		try {
			if ( xnpItem.isDefinedField("detail_field.use_cc") ) {
				String use_cc = xnpItem.getValue("detail_field.use_cc");
				if ( use_cc.equals("0") ) {
					// Not use cc.
					rights = xnpItem.getValue("detail_field.rights");
				} else if ( use_cc.equals("1") ) {
					// use cc
					try {
						// Analyze use_cc by xml.
						String value = xnpItem.getValue("detail_field.rights");
						// Create a parser for xml.
						SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
						saxParserFactory.setValidating(true);
						saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						SAXParser saxParser = saxParserFactory.newSAXParser();
						// SAX create. 
						StringReader sr = new StringReader(value);
						InputSource inputSource = new InputSource(sr);
						CCRightsSax xs = new CCRightsSax();
						// Start parser.
						saxParser.parse(inputSource, xs);
						rights = xs.getRight();
					} catch ( Exception e ) {
						// When sax went wrong, the data is created automatically.
						String cc_commercial_use = xnpItem.getValue("detail_field.cc_commercial_use");
						String cc_modification = xnpItem.getValue("detail_field.cc_modification");
						String rightsHead = "";
						String rightsLink = "";
						
						if ( cc_commercial_use.equals("1") && cc_modification.equals("2") ) {
							rightsHead = "This work is licensed under a Creative Commons Attribution 2.5 License.";
							rightsLink =  "http://creativecommons.org/licenses/by/2.5/";
						} else if ( cc_commercial_use.equals("1") && cc_modification.equals("1") ) {
							rightsHead = "This work is licensed under a Creative Commons Attribution-ShareAlike 2.5 License.";
							rightsLink =  "http://creativecommons.org/licenses/by-sa/2.5/";
						} else if ( cc_commercial_use.equals("1") && cc_modification.equals("0") ) {
							rightsHead = "This work is licensed under a Creative Commons Attribution-NoDerivs 2.5 License.";
							rightsLink =  "http://creativecommons.org/licenses/by-nd/2.5/";
						} else if ( cc_commercial_use.equals("0") && cc_modification.equals("2") ) {
							rightsHead = "This work is licensed under a Creative Commons Attribution-NonCommercial 2.5 License.";
							rightsLink =  "http://creativecommons.org/licenses/by-nc/2.5/";
						} else if ( cc_commercial_use.equals("0") && cc_modification.equals("1") ) {
							rightsHead = "This work is licensed under a Creative Commons Attribution-NonCommercial-ShareAlike 2.5 License.";
							rightsLink =  "http://creativecommons.org/licenses/by-nc-sa/2.5/";
						} else if ( cc_commercial_use.equals("0") && cc_modification.equals("0") ) {
							rightsHead = "This work is licensed under a Creative Commons Attribution-NonCommercial-NoDerivs 2.5 License.";
							rightsLink =  "http://creativecommons.org/licenses/by-nc-nd/2.5/";
						}
						rights = rightsHead + " " + rightsLink; 
					}
				}
			}
		} catch ( Exception excp ) {
			System.err.println(excp.getMessage());
		}
		return rights;
	}
	
	/**
	 * [delete Controls] <br/>
	 * For Composite.<br>
	 * Dispose all child widgets.
	 */
	private void disposeControls(Composite parent) {
		// スレッドプール環境において、Labelウィジェットのイメージは、
		// UIスレッドでは設定されない場合があるので、明示的に
		// ウィジェットとイメージを解放する処理が必要。
		Control[] controls = parent.getChildren();
		for ( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] instanceof Composite ) {
				disposeControls((Composite)controls[i]);
			} else if ( controls[i] instanceof Label ) {
				Label srcObj = (Label)controls[i];
		        Image img = srcObj.getImage();
		        srcObj.setImage(null);
		        if ( img != null ) {
		        	img.dispose();
		        	img = null;
		        }
			}
		    controls[i].dispose();
		    controls[i] = null;
		}
	}

}
