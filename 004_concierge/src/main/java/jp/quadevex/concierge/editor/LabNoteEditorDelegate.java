/*
 * Provides the editing panel for a lab note: a row of icon links (save, export, open in browser,
 * preferences), a category combo, title and keyword fields, and a styled content editor, all kept
 * in step with one DOM Document. setDocument records the document, whether it is new and the
 * sender. createEditorArea or update(Document) then loads the widgets through updateInternal. User
 * edits reach modified(), which marks the editor dirty and sends MODIFYEVENT. doSave copies widget
 * values into the document, adds or updates it through the plugin and sends SAVEEVENT.
 * update(CCGUpdateEvent) applies outside changes, reloading categories or the current note, and
 * listeners are detached whenever code itself writes into the widgets, so only user edits mark the
 * editor dirty.
 */
package jp.quadevex.concierge.editor;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateType;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.plugin.labnote.Category;
import jp.quadevex.concierge.plugin.labnote.CategoryManager;
import jp.quadevex.concierge.plugin.labnote.CategoryViewer;
import jp.quadevex.concierge.plugin.labnote.LabNoteDocumentImpl;
import jp.quadevex.concierge.plugin.labnote.preferences.LabNotePreferencePage;
import jp.quadevex.concierge.plugin.labnote.styledtexteditor.DataHeaderValue;
import jp.quadevex.concierge.plugin.labnote.styledtexteditor.StyleModifyListener;
import jp.quadevex.concierge.plugin.labnote.styledtexteditor.StyledTextEditor;
import jp.quadevex.concierge.util.CalendarUtil;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.widget.SmartText;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.w3c.dom.Document;

public class LabNoteEditorDelegate extends EditorDelegate
{
	/**
	 * Width hint shared by the outer composite, the title and keyword fields and the content
	 * editor.
	 */
	private static final int TEXTWIDTHHINT = 240;
	Composite  parentcomp;
	
	Label      datelabel;
	Label      datevalue;
	Label      titlelabel;
	Text       titleeditor;
	Label      kwdlabel;
	SmartText  keywordeditor;
	Label      catlabel;
	Combo      categoryeditor;
	StyledTextEditor contenteditor;

	Document document;
	
	/**
	 * Passed with every add or update to the plugin and compared with the sender of incoming
	 * update events, so the editor can skip data events it caused itself.
	 */
	Object     sender;
	
	/**
	 * The listener instances are kept in fields so modifyListenerEnabled can detach exactly the
	 * objects it attached.
	 */
	SelectionAdapter   catseladapter;
	ModifyListener     editormodlistener;
	ModifyListener     titlemodlistener;
	ModifyListener     keywordslistener;
	StyleModifyListener     stylemodlistener;
	
	final static int   ID_EXPORT = 200;
	final static String defaultTitle = "untitled";
	/**
	 * Category colour written into the CSS when the combo text names no known category, giving
	 * rgb(0,0,0).
	 */
	final static Color defaultcolor = new Color(null,0, 0, 0);
	
	/**
	 * Set only by modified(); cleared by saveDocument, setDocument, the save link, close after a
	 * save, and an update event that swaps in another document instance.
	 */
	private boolean   ismodified = false;
	/**
	 * Chooses addDocument over updateDocument in saveDocument, and is cleared after the first save
	 * so later saves update the stored note.
	 */
	private boolean   isnewdoc = false;
	
	/**
	 * Builds the header rows given to both HTML exports, in the order title, date (from getTitle),
	 * category and keywords; only the title row gets true as its third argument.
	 */
	private ArrayList<DataHeaderValue> makeValueTable()
	{
		ArrayList<DataHeaderValue> l = new ArrayList<DataHeaderValue>();
		l.add(new DataHeaderValue(titlelabel.getText(), titleeditor.getText(), true));
		l.add(new DataHeaderValue(LabNotePlugin.getString("LabnoteDialog.2"), getTitle(), false));
		l.add(new DataHeaderValue(catlabel.getText(), categoryeditor.getText(), false));
		l.add(new DataHeaderValue(kwdlabel.getText(), keywordeditor.getText(), false));
		return l;
	}
	
	/**
	 * Reads the stylesheet named in the preferences from the plugin's lib folder as UTF-8 and
	 * fills the first %CATEGORYCOLOR% with the category colour, e.g. a colour of 255,0,0 gives
	 * rgb(255,0,0). Any exception, such as a missing file, is swallowed and null is returned.
	 */
	private String createCSSString(Document doc)
	{
		Category cat = LabNotePlugin.getCategoryManager().getCategoryByName(this.categoryeditor.getText());
		Color color = (cat != null ? CategoryViewer.getColor(cat.colorid) : defaultcolor);
		String cssname = LabNotePreferencePage.getCSSName();
		String cssfile = LabNotePlugin.getDefault().getFilePath("lib/" + cssname);
		
		try
		{
			String cssstr = FileUtils.readFileToString(new File(cssfile), "UTF-8");
			cssstr = cssstr.replaceFirst("%CATEGORYCOLOR%", "rgb("+color.getRed()+","+color.getGreen()+","+color.getBlue()+")");
			return cssstr;
		}
		catch (Exception e) {}
		return null;
	}
	
	/**
	 * Callers bracket their own widget writes with false and then true, so setText or setDocument
	 * calls do not reach modified(). The content editor's listener is attached through
	 * setModifyListener but detached through removeModifyListener, and its style listener is
	 * detached by setting null.
	 */
	private void modifyListenerEnabled(boolean en)
	{
		if(en)
		{
			categoryeditor.addSelectionListener(catseladapter);
			titleeditor.addModifyListener(titlemodlistener);
			keywordeditor.addModifyListener(keywordslistener);
			contenteditor.setModifyListener(editormodlistener);
			contenteditor.setStyleModifyListener(stylemodlistener);
		}
		else
		{
			categoryeditor.removeSelectionListener(catseladapter);
			titleeditor.removeModifyListener(titlemodlistener);
			keywordeditor.removeModifyListener(keywordslistener);
			contenteditor.removeModifyListener(editormodlistener);
			contenteditor.setStyleModifyListener(null);
		}
	}
	
	/**
	 * Returns the first name in newcats that equals no entry of oldcats, or null when every new
	 * name already existed. For example, old {A, B} and new {A, C} give C. updateCategory uses it
	 * to follow a renamed category.
	 */
	private String getChangedCategory(String[] oldcats, String[] newcats)
	{
		for(int i = 0; i < newcats.length; i++)
		{
			boolean contains = false;
			for(int j = 0; j < oldcats.length; j++)
			{
				if (newcats[i].equals(oldcats[j]))
				{
					contains = true;
					break;
				}
			}
			if (!contains)
			{
				return newcats[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns early when the widgets have not been built or were disposed, since config events can
	 * arrive at either time. It rebuilds the combo from the category manager and keeps the
	 * previous text selected if that name still exists.
	 */
	private void updateCategory()
	{
		if(parentcomp == null || parentcomp.isDisposed()) return;
		String pval = categoryeditor.getText();
		String[] oldcats = categoryeditor.getItems();
		categoryeditor.removeAll();
		
		ArrayList<Category> cats = LabNotePlugin.getCategoryManager().getCategories();
		// Ordering uses String.compareTo, so it is case-sensitive and uppercase names sort before
		// lowercase ones.
		Collections.sort(cats, new Comparator<Category>() {
            public int compare(Category c1, Category c2) {
                return c1.name.compareTo(c2.name);
            }
        });
		for(int i = 0; i < cats.size(); i++)
			categoryeditor.add(cats.get(i).name);
		
		String[] newcats = categoryeditor.getItems();
		
		for(int i = 0; i < newcats.length; i++)
		{
			if(newcats[i].equals(pval))
			{
				categoryeditor.select(i);
				break;
			}
		}
		// The old name vanished. With a different item count, the first item is chosen. With the
		// same count it is treated as a rename. For example, old {Bio, Chem} with Chem selected,
		// renamed to Chemistry: the counts match, "Chem" is absent, and getChangedCategory yields
		// "Chemistry". If no new name is found, index 0 is chosen.
		if(categoryeditor.getSelectionIndex() == -1)
		{
			if(newcats.length != oldcats.length)
				categoryeditor.select(0);
			else
			{
				String chcat = getChangedCategory(oldcats, newcats);
				if(chcat == null) categoryeditor.select(0);
				else categoryeditor.setText(chcat);
			}
				
		}
		categoryeditor.layout();
	}
	
	/**
	 * Frees the icon and the tooltip when the link is disposed. SWT images must be disposed
	 * explicitly, and the tooltip belongs to the shell rather than the link, so neither goes away
	 * with the link by itself.
	 */
	private void disposeWith(Control control, final Image image, final ToolTip tip)
	{
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e)
			{
				image.dispose();
				tip.dispose();
			}
		});
	}

	/**
	 * Each deleted data document is handed to the content editor so embedded objects showing it
	 * are removed.
	 */
	private void removeEmbeddedObjects(ArrayList<Document> docs)
	{
		for(int i = 0; i < docs.size(); i++)
			contenteditor.removeEmbeddedObjectByDocument(docs.get(i));
	}

	/**
	 * Each updated data document is handed to the content editor so embedded objects showing it
	 * are refreshed.
	 */
	private void updateEmbeddedObjects(ArrayList<Document> docs)
	{
		for(int i = 0; i < docs.size(); i++)
			contenteditor.updateEmbeddedObjectByDocument(docs.get(i));
	}
	
	/**
	 * Copies the widget values into the DOM document, and does nothing when no document is set. An
	 * empty title is stored as "untitled".
	 */
	private void setValuesToDocument()
	{
		if (document == null) return;
		
		String value = titleeditor.getText();
		if (value.length() == 0) value = defaultTitle;
		LabNoteDocumentImpl.setTitle(document, value);
		
		String path = DataDomImpl.getFilePath(document);
		// A file path is built only once, when none is stored yet, as <source
		// dir>/<date>-<ID>.html; for ID 42 it ends in "-42.html". Later title changes keep the
		// path.
		if (path == null || path.length() == 0)
		{
			path = LabNotePlugin.getLabNoteSrcDirectory() + File.separator + LabNoteDocumentImpl.getDate(document) + "-" + DomImpl.getID(document) + ".html";
			DataDomImpl.setFilePath(document, path);
		}

		// When the content cannot be written, an error dialog is shown, but category and keywords
		// are still set and the caller still saves the document.
		if (!LabNoteDocumentImpl.setContent(document, contenteditor.getDocument(), contenteditor.getEmbeddedObject()))
			MessageDialog.openError(parentcomp.getShell(), LabNotePlugin.getString("LabnoteDialog.6"), "The note could not be written to " + path + ".");
		LabNoteDocumentImpl.setCategory(document, categoryeditor.getText());
		LabNoteDocumentImpl.setKeywords(document, keywordeditor.getText());
		keywordeditor.save();
	}
	
	/**
	 * Passes the sender along so this editor can recognise the resulting update event as its own.
	 * Resetting both flags afterwards makes the next save an update.
	 */
	private void saveDocument()
	{
		LabNotePlugin fp = LabNotePlugin.getDefault();
		if (isnewdoc) fp.addDocument(document, true, sender);
		else fp.updateDocument(document, sender);
		
		isnewdoc = false;
		ismodified = false;
	}

	/**
	 * MODIFYEVENT tells the listener the editor is now dirty. doSave sends SAVEEVENT with the saved
	 * document.
	 */
	private void modified()
	{
		ismodified = true;
		// listener comes from EditorDelegate; when it is null, the dirty flag is still set but
		// nobody is told.
		if (listener != null)
		{
			EditorEvent ee = new EditorEvent(EditorEvent.MODIFYEVENT, null, null);
			listener.run(ee);
		}
	}
	
	/**
	 * Loads document values into the widgets with listeners detached. A null title, keyword string
	 * or content leaves that widget unchanged.
	 */
	private void updateInternal()
	{
		if(parentcomp == null || parentcomp.isDisposed()) return;
		modifyListenerEnabled(false);
		String title = LabNoteDocumentImpl.getTitle(document);
		if (title != null) titleeditor.setText(title);
		String kwds = LabNoteDocumentImpl.getKeywords(document);
		if (kwds != null) keywordeditor.setText(kwds);

		Document content = LabNoteDocumentImpl.getContent(document);
		if (content != null)
			contenteditor.setDocument(content);
		// With no categories loaded there is nothing to select. Listeners must be reattached
		// before this early return, or later edits would stop marking the editor dirty.
		if (categoryeditor.getItemCount() == 0)
		{
			modifyListenerEnabled(true);
			return;
		}
		String cat = LabNoteDocumentImpl.getCategory(document);
		Category category = LabNotePlugin.getCategoryManager().getCategoryByName(cat);
		// An unknown category name leaves the current selection alone. A known name missing from
		// the combo falls back to the first item.
		if(category != null)
		{
			int idx = categoryeditor.indexOf(category.name);	
			if(idx >= 0)
				categoryeditor.select(idx);
			else
				categoryeditor.select(0);
		}
		
		modifyListenerEnabled(true);
	}
	
	public Document getDocument()
	{
		return document;
	}
	
	/**
	 * Values are copied into the document before saving so the plugin receives the current widget
	 * state, and the SAVEEVENT carries that document.
	 */
	public void doSave()
	{
		setValuesToDocument();
		saveDocument();
		if (listener != null)
		{
			EditorEvent ee = new EditorEvent(EditorEvent.SAVEEVENT, null, this.document);
			listener.run(ee);
		}
	}

	/**
	 * When the current note is dirty, the user is asked to save it first, using the old isnewdoc
	 * and sender, because these fields are overwritten right after. The widgets are not reloaded
	 * here; update or createEditorArea does that. A dirty flag can only come from widget
	 * listeners, so parentcomp exists whenever the dialog is shown.
	 */
	public void setDocument(Document doc, boolean newdoc, Object sender)
	{
		if (this.document != null && ismodified)
		{
			boolean b = MessageDialog.openQuestion(parentcomp.getShell(), "Save", "The metadata was modified. Do you want to save before opening new document?");
			if (b)
			{
				setValuesToDocument();
				saveDocument();
			}
		}
		isnewdoc = newdoc;
		ismodified = false;
		document = doc;
		this.sender = sender;
	}
	
	/**
	 * Replaces the document without a dirty check and keeps isnewdoc and sender. Categories are
	 * refreshed first so updateInternal can find and select the note's category.
	 */
	public void update(Document doc)
	{
		document = doc;
		updateCategory();
		updateInternal();
	}

	public void update(CCGUpdateEvent updateinfo)
	{
		// Null or failed events are ignored. Config events are handled before the sender check, so
		// category changes apply even when this editor caused them.
		if(updateinfo == null || !updateinfo.success) return;
		
		if (updateinfo.collection.equals("ccgconfig"))
		{
			// The combo is rebuilt once for every category document in the batch.
			for(int i = 0; i < updateinfo.documents.size(); i++)
			{
				Document cdoc = updateinfo.documents.get(i);
				if(CategoryManager.isCategoryDocument(cdoc))
				{
					updateCategory();
				}
			}
			return;
		}
		if(updateinfo.sender == this.sender)
			return;
		
		// The embedded objects are refreshed before the current note is looked for in the same
		// batch.
		if (updateinfo.collection.equals("data"))
		{
			if(updateinfo.type == CCGUpdateType.DEL_DOCUMENT)
				removeEmbeddedObjects(updateinfo.documents);
			else if(updateinfo.type == CCGUpdateType.UPD_DOCUMENT)
				updateEmbeddedObjects(updateinfo.documents);
			
			Document doc = DomImpl.findDocument(updateinfo.documents, document);
			if (doc != null)
			{
				// A different but matching instance is adopted and the flags are cleared. Either
				// way the widgets are reloaded, replacing any unsaved widget edits with the stored
				// values.
				if (!doc.equals(document))
				{
					document = doc;
					isnewdoc = false;
					ismodified = false;
				}
				updateInternal();
			}
		}
		
	}

	/**
	 * Builds the panel, remembers the parent for dialogs and for the disposal checks, and returns
	 * the inner composite. Listeners are created as it goes but attached only near the end.
	 * updateInternal runs last because it needs the content editor.
	 */
	public Control createEditorArea(Composite parent)
	{
		this.parentcomp = parent;
		parent.setLayout(new GridLayout(1, true));
		
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout cgl = new GridLayout(1, false);
		cgl.marginWidth = 0;
		cgl.marginHeight = 0;
		cgl.verticalSpacing = 1;
		comp.setLayout(cgl);
		GridData compgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		compgd.widthHint = TEXTWIDTHHINT;
		compgd.heightHint = 320;
		comp.setLayoutData(compgd);
		
		Composite header = new Composite(comp, SWT.NONE);
		header.setLayout(new FormLayout());
		GridData hgd =  new GridData(GridData.FILL_HORIZONTAL);
		header.setLayoutData(hgd);
		
		// Shared by all four links. Each link stores its ToolTip under the data key "ToolTip", and
		// the tip is shown at the link's bottom-right corner converted to display coordinates.
		MouseTrackListener tooltipMouseTrackListener = new MouseTrackListener()
		{
		    public void mouseEnter(MouseEvent e)
		    {
		    	Control cont = (Control) e.getSource();
		    	ToolTip tooltip = (ToolTip) cont.getData("ToolTip");
		        Point p = cont.getSize();
		        tooltip.setLocation(cont.toDisplay(p.x, p.y));
		        tooltip.setVisible(true);
		    }
		    
		    public void mouseExit(MouseEvent e)
		    {
		    	Control cont = (Control) e.getSource();
		    	ToolTip tooltip = (ToolTip) cont.getData("ToolTip");
		        tooltip.setVisible(false);
		    }
		    public void mouseHover(MouseEvent e)
		    {
		    }
		};

		
		FormData fd =  null;
		// The links sit left to right in a FormLayout, each attached 5 pixels to the right of the
		// one before.
		ImageHyperlink savelink = new ImageHyperlink(header, SWT.FLAT);
		fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		savelink.setLayoutData(fd);
		Image himg = LabNotePlugin.getImageDescriptor("icons/s.png").createImage();
		savelink.setImage(himg);
		savelink.addHyperlinkListener(new IHyperlinkListener()
		{
			public void linkEntered(HyperlinkEvent e) {}
			public void linkExited(HyperlinkEvent e) {}
			public void linkActivated(HyperlinkEvent e)
			{
				// Listeners are off during the save so any widget changes made while saving do not
				// mark the editor dirty again, and the flag is cleared once more before
				// reattaching.
				LabNoteEditorDelegate.this.modifyListenerEnabled(false);
				LabNoteEditorDelegate.this.doSave();
				LabNoteEditorDelegate.this.ismodified = false;
				LabNoteEditorDelegate.this.modifyListenerEnabled(true);
			}
		});
		ToolTip tooltip = new ToolTip(savelink.getShell(), SWT.ICON_INFORMATION);
		savelink.setData("ToolTip", tooltip);
		tooltip.setMessage(LabNotePlugin.getString("LabnoteDialog.6"));
		savelink.addMouseTrackListener(tooltipMouseTrackListener);
		disposeWith(savelink, himg, tooltip);

		
		ImageHyperlink exportlink = new ImageHyperlink(header, SWT.FLAT);
		fd = new FormData();
		fd.left = new FormAttachment(savelink, 5);
		exportlink.setLayoutData(fd);
		himg = LabNotePlugin.getImageDescriptor("icons/e.png").createImage();
		exportlink.setImage(himg);
		exportlink.addHyperlinkListener(new IHyperlinkListener()
		{
			public void linkEntered(HyperlinkEvent e) {}
			public void linkExited(HyperlinkEvent e) {}
			public void linkActivated(HyperlinkEvent e)
			{
				// The CSS argument is null when the stylesheet could not be read; the document
				// date is passed as the third argument.
				modifyListenerEnabled(false);
				contenteditor.exportToHtml(makeValueTable(), createCSSString(document), LabNoteDocumentImpl.getDate(document));
				modifyListenerEnabled(true);
			}
		});
		tooltip = new ToolTip(exportlink.getShell(), SWT.ICON_INFORMATION);
		exportlink.setData("ToolTip", tooltip);
		tooltip.setMessage(LabNotePlugin.getString("LabnoteDialog.9"));
		exportlink.addMouseTrackListener(tooltipMouseTrackListener);
		disposeWith(exportlink, himg, tooltip);
		
		ImageHyperlink browserlink = new ImageHyperlink(header, SWT.FLAT);
		fd = new FormData();
		fd.left = new FormAttachment(exportlink, 5);
		browserlink.setLayoutData(fd);
		himg = LabNotePlugin.getImageDescriptor("icons/b.png").createImage();
		browserlink.setImage(himg);
		browserlink.addHyperlinkListener(new IHyperlinkListener()
		{
			public void linkEntered(HyperlinkEvent e) {}
			public void linkExited(HyperlinkEvent e) {}
			public void linkActivated(HyperlinkEvent e)
			{
				try
				{
					String tempDirName = FrameworkPlugin.getLocalDatabaseDirectory()
						+ System.getProperty("file.separator") + ".temp";
					
					//一時ファイル用のディレクトリが存在しなければ作る。
					File tempFolder = new File(tempDirName);
					if(tempFolder.exists())
					{
						//ディレクトリが存在していれば、ファイルの容量を確認。
						long total = 0;
						File[] files = tempFolder.listFiles();
						for( int i = 0; i < files.length; i++ )
						{
							total += files[i].length();
						}
						
						//10MB以上ならば、すべてのファイルを消去。
						if(total >= 10 * 1024 * 1024)
						{
							for( int i = 0; i < files.length; i++ )
							{
								files[i].delete();
							}
						}
					}
					else
					{
						tempFolder.mkdir();
					}
				
					// The temp file is named by document ID, so reopening the same note overwrites
					// its earlier file; ID 42 gives .temp/42.html. The finally block reattaches
					// listeners even if export throws.
					long id = DomImpl.getID(document);
					String htmlFileName = tempDirName + System.getProperty("file.separator") +  String.valueOf(id) + ".html";
					modifyListenerEnabled(false);
					try
					{
						contenteditor.exportToHtml(htmlFileName, makeValueTable(), createCSSString(document));
					}
					finally
					{
						modifyListenerEnabled(true);
					}
				 
					FileLauncher.LaunchFile(new File(htmlFileName));
				 }
				 catch( Exception excp )
				 {
					 System.err.println(excp.getMessage());
					 MessageDialog.openError(parentcomp.getShell(), LabNotePlugin.getString("LabnoteDialog.16"), String.valueOf(excp.getMessage()));
				 }				
			}
		});
		tooltip = new ToolTip(browserlink.getShell(), SWT.ICON_INFORMATION);
		browserlink.setData("ToolTip", tooltip);
		tooltip.setMessage(LabNotePlugin.getString("LabnoteDialog.16"));
		browserlink.addMouseTrackListener(tooltipMouseTrackListener);
		disposeWith(browserlink, himg, tooltip);
		
		ImageHyperlink preferencelink = new ImageHyperlink(header, SWT.FLAT);
		fd = new FormData();
		fd.left = new FormAttachment(browserlink, 5);
		preferencelink.setLayoutData(fd);
		himg = LabNotePlugin.getImageDescriptor("icons/p.png").createImage();
		preferencelink.setImage(himg);
		preferencelink.addHyperlinkListener(new IHyperlinkListener()
		{
			public void linkEntered(HyperlinkEvent e) {}
			public void linkExited(HyperlinkEvent e) {}
			public void linkActivated(HyperlinkEvent e)
			{
		        // Opens the workbench preference dialog on the lab note page, selected by its page
		        // ID, with no parent shell.
		        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
		            null,
		            "jp.quadevex.concierge.plugin.labnote.preferences.LabNotePreferencePage",
		            null,
		            null);
		        dialog.open();
			}
		});
		tooltip = new ToolTip(preferencelink.getShell(), SWT.ICON_INFORMATION);
		preferencelink.setData("ToolTip", tooltip);
		tooltip.setMessage(LabNotePlugin.getString("LabnoteDialog.20"));
		preferencelink.addMouseTrackListener(tooltipMouseTrackListener);
		disposeWith(preferencelink, himg, tooltip);

		Label seplatorLabel = new Label(comp, SWT.HORIZONTAL | SWT.SEPARATOR);
		seplatorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
		Composite headgrp = new Composite(comp, SWT.NONE);
		// Two columns, so each label is followed by its editor, in the rows category, title and
		// keywords.
		headgrp.setLayout(new GridLayout(2, false));
		GridData hggd = new GridData(GridData.FILL_HORIZONTAL);
		headgrp.setLayoutData(hggd);

		GridData lgd = null, egd = null;
		
		catlabel = new Label(headgrp, SWT.RIGHT);
		lgd = new GridData(SWT.NONE);
		catlabel.setLayoutData(lgd);
		catlabel.setText(LabNotePlugin.getString("LabnoteDialog.3"));

		// READ_ONLY limits the category to the listed names.
		categoryeditor = new Combo(headgrp, SWT.READ_ONLY);
		egd = new GridData(GridData.FILL_HORIZONTAL);
		categoryeditor.setLayoutData(egd);
		catseladapter = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				modified();
			}
		};
		
		
		titlelabel = new Label(headgrp, SWT.RIGHT);
		lgd = new GridData(SWT.NONE);
		titlelabel.setLayoutData(lgd);
		titlelabel.setText(LabNotePlugin.getString("LabnoteDialog.5"));
		GridData tgd = null;
		titleeditor = new Text(headgrp, SWT.BORDER | SWT.SINGLE);
		tgd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tgd.widthHint = TEXTWIDTHHINT;
		titleeditor.setLayoutData(tgd);

		titlemodlistener = new ModifyListener() {
			public void modifyText(ModifyEvent e) 
			{
				modified();
			}
		};
		
		kwdlabel = new Label(headgrp, SWT.RIGHT);
		lgd = new GridData(SWT.NONE);
		kwdlabel.setLayoutData(lgd);
		kwdlabel.setText(LabNotePlugin.getString("LabnoteDialog.4"));
		
		keywordeditor = new SmartText(headgrp, SWT.BORDER | SWT.SINGLE);
		tgd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tgd.widthHint = TEXTWIDTHHINT;
		keywordeditor.setLayoutData(tgd);
		
		ITypeParser p = FrameworkPlugin.getParser("keywords");
		// The keyword tooltip comes from the "keywords" parser's message, and is not set when no
		// such parser is registered.
		if(p != null) keywordeditor.setToolTipText(p.getMessage());

		keywordslistener = new ModifyListener() {
			public void modifyText(ModifyEvent e) 
			{
				modified();
			}
		};
		// The combo is filled before any listener is attached, so its first selection does not
		// mark the editor dirty.
		updateCategory();
		
		contenteditor = new StyledTextEditor(comp, SWT.NONE);
		GridData cmgd = new GridData(GridData.FILL_BOTH);
		cmgd.widthHint = TEXTWIDTHHINT;
		contenteditor.setLayoutData(cmgd);
		
		editormodlistener = new ModifyListener() {
			public void modifyText(ModifyEvent e) 
			{
				modified();
			}
		};
		stylemodlistener = new StyleModifyListener() {
			public void modifyStyle() 
			{
				modified();
			}
		};

		modifyListenerEnabled(true);
		
		// The widgets are loaded only when setDocument or update already supplied a document.
		if(document != null) updateInternal();
    	return comp;
	}
		
	/**
	 * Despite its name, returns the note's date formatted by CalendarUtil. The stored date is
	 * parsed as yyyy-MM-dd, and a missing date or a parse failure gives an empty string.
	 */
	public String getTitle()
	{
		String dateString = LabNoteDocumentImpl.getDate(document);
		if(dateString == null) return "";
		try
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date date = df.parse(dateString);
			return date != null ? CalendarUtil.getDateString(date) : "";
		}
		catch(Exception e)
		{
		}
		return "";	
	}
	
	/**
	 * Asks to save when the editor is dirty. The content editor is closed whether or not the user
	 * saves. The method returns true when the note was clean or saved, and false when the user
	 * declined, which leaves ismodified true.
	 */
	public boolean close()
	{
		if (ismodified)
		{
			boolean b = MessageDialog.openQuestion(parentcomp.getShell(), "Save", "The metadata was modified. Do you want to save before leaving?");
			if(b)
			{
				doSave();
				ismodified = false;
			}
		}
		
		contenteditor.removePropertyChangeListener();
		contenteditor.close();
		if(ismodified) return false;
		return true;
	}
	
	public boolean isModified()
	{
		return ismodified;
	}
}
