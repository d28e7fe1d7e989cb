package jp.quadevex.concierge.plugin.ibooks;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.editor.EditorEvent;
import jp.quadevex.concierge.editor.IConciergeDialogArea;
import jp.quadevex.concierge.editor.IEditorEventListener;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.iBooksPlugin;
import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Books Plugin
 * <p>
 * The part to design a part of the screen in Edit dialog.
 * 
 * <ul>
 * <li> create: design an editor dialog screen.
 * <li> saveDocument: The entered information is reflected in a document.
 * <li> refresh: A document is reflected in the screen.
 * <li> setDocument: A document is received.
 * <li> setEnabled: The field color, the field brankingound are changed.
 * <li> isEnabled: Whether the area is enabled is returned.
 * </ul>
 * 
 * 
 * 
 */
public class ConciergeDialogArea implements IConciergeDialogArea {
	/**
	 * Fetched once in the constructor, so a Book type registered later is not seen by this
	 * instance.
	 */
	private Document schema = null; // the document which is the selected type
	private Document datadoc = null; // Book(Data Document)
	private IEditorEventListener elistener; // listener
	/**
	 * Keys are type element names, because saveDocument, refresh and fillout look widgets up by
	 * tag name. "thumbnail" is the only key that is not a field.
	 */
	private Hashtable<String, Control> texthash = null; // table which have ID
														// that brankings a
														// screen item and a
														// document
														// element.
	private Composite superParent = null;
	/**
	 * Width and height hint in pixels for the thumbnail label.
	 */
	private static final int thumbnailImageSize = 120; // size of Thumbnail

	/**
	 * Constructor
	 * <ul>
	 * <li>Type document is received from a participant and it is set to schema.
	 * <li>texthash is allocated
	 * </ul>
	 */
	public ConciergeDialogArea() {
		// Must match ConciergeAdapter.TYPEDOCNAME.
		schema = TypeManager.getTypeDocument("Book");
		texthash = new Hashtable<String, Control>();
	}

	/**
	 * Screen design <b>(It attaches with a listener to an item
	 * respectively.)</b>
	 * 
	 * @param parent
	 *            screen
	 * @return screen design
	 */
	public Control createDialogArea(Composite parent) {
		Text text;

		superParent = parent;
		superParent.setLayout(new GridLayout(1, false));
		Group referenceInfoGp = new Group(superParent, SWT.NONE);
		referenceInfoGp.setText("Reference Info");
		referenceInfoGp.setLayoutData(new GridData(GridData.FILL_BOTH));
		referenceInfoGp.setLayout(new GridLayout(2, false));

		{
			Label labelAuthor = new Label(referenceInfoGp, SWT.NONE);
			labelAuthor.setText("Author");

			text = new Text(referenceInfoGp, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			texthash.put("Author", text);

			// Add the tooltip
			ITypeParser parser = FrameworkPlugin.getParser("authors");
			if (parser != null)
				text.setToolTipText(parser.getMessage());

			// The listener may be unset until setDocumentChangeListener is called, so it is
			// checked when the event fires. The event carries whatever document is current at that
			// moment.
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (elistener != null)
						elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget,
								datadoc));
				}
			});
		}
		{
			Label labelTitle = new Label(referenceInfoGp, SWT.NONE);
			labelTitle.setText("Title");

			text = new Text(referenceInfoGp, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			texthash.put("Title", text);

			// Add the tooltip
			ITypeParser parser = FrameworkPlugin.getParser("text");
			if (parser != null)
				text.setToolTipText(parser.getMessage());

			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (elistener != null)
						elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget,
								datadoc));
				}
			});
		}
		{
			// Spans both columns of the group and holds the detail grid on the left and the
			// thumbnail on the right.
			Composite bookInfoComp = new Composite(referenceInfoGp, SWT.NONE);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gridData.horizontalSpan = 2;
			bookInfoComp.setLayoutData(gridData);

			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			bookInfoComp.setLayout(layout);

			{
				Composite bookDetailComp = new Composite(bookInfoComp, SWT.NONE);
				GridData detailGridData = new GridData(SWT.FILL, SWT.CENTER,
						true, false);
				bookDetailComp.setLayoutData(detailGridData);

				// Four columns give two label/text pairs per row: Publisher and Category, then
				// Year and Price.
				GridLayout detailGridLayout = new GridLayout(4, false);
				detailGridLayout.marginWidth = 0;
				detailGridLayout.marginHeight = 0;
				bookDetailComp.setLayout(detailGridLayout);

				Label labelPublisher = new Label(bookDetailComp, SWT.NONE);
				labelPublisher.setText("Publisher");

				text = new Text(bookDetailComp, SWT.BORDER);
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
						false));
				texthash.put("Publisher", text);

				// Add the tooltip
				ITypeParser parser = FrameworkPlugin.getParser("text");
				if (parser != null)
					text.setToolTipText(parser.getMessage());

				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						if (elistener != null)
							elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
									e.widget, datadoc));
					}
				});

				Label labelCategory = new Label(bookDetailComp, SWT.NONE);
				labelCategory.setText("Category");

				text = new Text(bookDetailComp, SWT.BORDER);
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
						false));
				texthash.put("Category", text);

				// Add the tooltip
				parser = FrameworkPlugin.getParser("text");
				if (parser != null)
					text.setToolTipText(parser.getMessage());

				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						if (elistener != null)
							elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
									e.widget, datadoc));
					}
				});

				Label labelYear = new Label(bookDetailComp, SWT.NONE);
				labelYear.setText("Year");

				text = new Text(bookDetailComp, SWT.BORDER);
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
						false));
				texthash.put("Year", text);

				// Add the tooltip
				parser = FrameworkPlugin.getParser("text");
				if (parser != null)
					text.setToolTipText(parser.getMessage());

				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						if (elistener != null)
							elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
									e.widget, datadoc));
					}
				});

				Label labelPrice = new Label(bookDetailComp, SWT.NONE);
				labelPrice.setText("Price");

				text = new Text(bookDetailComp, SWT.BORDER);
				text
						.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
								false));
				texthash.put("Price", text);

				// Add the tooltip
				parser = FrameworkPlugin.getParser("text");
				if (parser != null)
					text.setToolTipText(parser.getMessage());

				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						if (elistener != null)
							elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
									e.widget, datadoc));
					}
				});
			}
			{
				Label labelThumbnail = new Label(bookInfoComp, SWT.CENTER);
				GridData imageGridData = new GridData(GridData.FILL_BOTH);
				imageGridData.widthHint = thumbnailImageSize;
				imageGridData.heightHint = thumbnailImageSize;
				labelThumbnail.setLayoutData(imageGridData);
				texthash.put("thumbnail",
						labelThumbnail);

				// The tooltip carries the image URL chosen by fillout until saveDocument downloads
				// it. Empty means there is nothing to download.
				labelThumbnail.setToolTipText("");
			}
		}
		{
			Label labelISBN = new Label(referenceInfoGp, SWT.NONE);
			labelISBN.setText("ISBN");

			text = new Text(referenceInfoGp, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			texthash.put("ISBN", text);

			// Add the tooltip
			ITypeParser parser = FrameworkPlugin.getParser("text");
			if (parser != null)
				text.setToolTipText(parser.getMessage());

			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (elistener != null)
						elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget,
								datadoc));
				}
			});
		}
		{
			Group linkInfoGp = new Group(superParent, SWT.NONE);
			linkInfoGp.setText("Linkage Info");
			linkInfoGp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			linkInfoGp.setLayout(new GridLayout(2, false));

			Label labelURL = new Label(linkInfoGp, SWT.NONE);
			labelURL.setText("Amazon URL");

			// URL is shown as a Link, not a Text, so saveDocument and fillout leave it alone; only
			// refresh writes it.
			Link link = new Link(linkInfoGp, SWT.NONE);
			link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			texthash.put("URL", link);

			// Add the tooltip
			ITypeParser parser = FrameworkPlugin.getParser("text");
			if (parser != null)
				link.setToolTipText(parser.getMessage());

			link.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// SWT puts the clicked anchor's href in event.text.
					FileLauncher.LaunchBrowser(event.text);
				}
			});
		}

		// Screen arrangement
		refresh();

		// The widgets now show the document given to setDocument before this call.
		return parent;
	}

	/**
	 * Set the data from the selected type to data document
	 * 
	 * @return data document
	 */
	public Document saveDocument() {

		// Search the data
		Element data = DataDomImpl.getDataOfType(datadoc, "Book");
		// New data write-in
		if (data == null) {
			// With no Book data yet, a new data element is built from the schema.
			data = DataDomImpl.addDataOfType(datadoc, schema);

		}

		// Reference the text from hash
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(data);
		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			String tagname = DataDomImpl.getTagName(meta);

			// Retrieves the screen item from the texthash
			Object obj = texthash.get(tagname);
			if (obj != null) {
				// Only Text widgets are written back. The URL Link and the thumbnail Label keep
				// whatever the document already holds.
				if (obj instanceof Text) {
					Text txt = (Text) obj;

					// Retrieves the corresponding type from the schema
					Element schemaelem = TypeDomImpl.getElement(schema,
							tagname);
					// Retrieve parser
					String pluginname = TypeDomImpl.getParser(schemaelem);
					try {
						ITypeParser parser = FrameworkPlugin
								.getParser(pluginname);
						if (parser != null)
							parser.putToElement(meta, txt.getText());
					} catch (Exception e) {
						// A failing parser costs only its own field; the loop goes on with the
						// rest.
						System.err.println(e.getMessage());
					}
				}
			}
		}

		// thumbnail only text Label
		Object obj = texthash.get("thumbnail");
		if (obj != null) {
			if (obj instanceof Label) {
				Label label = (Label) obj;
				// The label's image is dropped and disposed on every save, so the label stays
				// blank until the next refresh.
				Image oldimage = label.getImage();
				if (oldimage != null) {
					label.setImage(null);
					oldimage.dispose();
					oldimage = null;
				}

				// Field lookup: Is the Image already in there?

				long id = DomImpl.getID(datadoc);
				Image curImage = FrameworkPlugin.getThumbnailImage(id);
				// Downloads only when no thumbnail is stored for this document ID. The URL comes
				// from the tooltip, which is empty unless fillout stored one.
				if (curImage == null) {
					String imageURL = label.getToolTipText();
					iBooksPlugin.getDefault().saveThumbnailFile(imageURL,
							DomImpl.getID(datadoc));
				} else {
					curImage.dispose();
				}
			}
		}

		return datadoc;
	}

	/**
	 * Automatically perfect one part of the data
	 * <ul>
	 * <li>1. Connect with Amazon and pick up the WebService information from
	 * Amazon.
	 * <li>2. The information is filled out according to a type element .
	 * <li>3. Image(Thumbnail) is got and it is shown.
	 * </ul>
	 */
	public void fillout() {
		AmazonXmlSAX xs = null;

		Object isbnObj = texthash.get("ISBN");
		if (isbnObj != null) {
			if (isbnObj instanceof Text) {
				Text txt = (Text) isbnObj;
				System.out.println(txt.getText());
				// The .co.jp service is tried first. The .com service is queried when that returns
				// null or no results.
				xs = AmazonXmlSAX.SearchASIN(txt.getText(),
						"http://webservices.amazon.co.jp/",
						null);
				if (xs==null) {
					xs = AmazonXmlSAX.SearchASIN(txt.getText(),
							"http://webservices.amazon.com/",
							null);
				} else if (xs.getList().size()==0) {
					xs = AmazonXmlSAX.SearchASIN(txt.getText(),
							"http://webservices.amazon.com/",
							null);
				} 
			}
		}
		
		if (xs != null && xs.getList().size() > 0) {
			// Only the first result is used.
			BookRegister br = xs.getList().get(0);
			
			Document typedoc = TypeManager.getTypeDocument("Book");
			ArrayList<Element> typeelems = TypeDomImpl.getAllElements(typedoc);
			for (int i = 0; i < typeelems.size(); i++) {
				Element typeelem = typeelems.get(i);
				String itemname = TypeDomImpl.getElementName(typeelem);
				
				// Values are keyed by type element name, and a null leaves the field as typed.
				// Only Text fields are filled, so the URL link is never set here.
				String value = br.get(itemname);
				if (value != null) {
					try {
						Object obj = texthash.get(itemname);
						if (obj != null) {
							if (obj instanceof Text) {
								Text txt = (Text) obj;
								txt.setText(value);
							}
						} 
						
					}catch(Exception e) {
						System.out.print(e.getMessage());
					}
				} 
			}

			// thumbnail only text Label
			Object obj = texthash.get("thumbnail");
			if (obj != null) {
				if (obj instanceof Label) {
					Label label = (Label) obj;
					Image oldimage = label.getImage();
					if (oldimage != null) {
						label.setImage(null);
						oldimage.dispose();
						oldimage = null;
					}
					// Field lookup: Is the Image already in there?

					long id = DomImpl.getID(datadoc);
					Image curImage = FrameworkPlugin.getThumbnailImage(id);
					// If a thumbnail is already stored for this document, that image is disposed
					// and the placeholder is shown with an empty tooltip, so saveDocument
					// downloads nothing.
					if (curImage != null) {
						// Image that a document frame is deleted
						curImage.dispose();
						curImage = null;

						Image image = iBooksPlugin.getDefault()
								.createNoThumbnailImage();
						label.setImage(image);
						label.setToolTipText("");
					} else {
						// Create a new Thumbnail
						Image image = iBooksPlugin.getDefault()
								.createCatchThumbnailImage(br.getIMAGEURL());
						// The image URL is kept in the tooltip below for saveDocument to download.
						label.setImage(image);
						label.setToolTipText(br.getIMAGEURL());
					}
				}
			}
		}
	}

	/**
	 * Returns type
	 * 
	 * @return type
	 */
	public String getType() {
		// Same name as ConciergeAdapter.TYPEDOCNAME.
		return "Book";
	}

	/**
	 * Whether enabled
	 * 
	 * @return yes or no
	 */
	public boolean isEnabled() {
		// Valid only after createDialogArea has set superParent; isDisposed and setEnabled share
		// this rule.
		return superParent.isEnabled();
	}

	/**
	 * Element Dom is searched. The corresponding text domain is displayed on
	 * the screen referring to the parser field
	 * <ul>
	 * <li>It is data acquisition from datadoc or the update process
	 * </ul>
	 */
	public void refresh() {
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(datadoc,
				"Book");
		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			String tagname = DataDomImpl.getTagName(meta);

			// Retrieves the corresponding type from the schema
			Element schemaelem = TypeDomImpl.getElement(schema, tagname);
			// Retrieve parser
			String pluginname = TypeDomImpl.getParser(schemaelem);

			ITypeParser parser = FrameworkPlugin.getParser(pluginname);
			
			if (parser != null) {
				String content = parser.getSingleText(meta);
				// Retrieves the screen item from the texthash
				Object obj = texthash.get(tagname);
				if (obj != null) {
					if (obj instanceof Text) {
						Text txt = (Text) obj;
						// Assign a value to the screen
						txt.setText(content);
					} else if (obj instanceof Link) {
						Link link = (Link) obj;
						// Null or empty content leaves the link text from any earlier document in
						// place.
						if (content != null) {
							if (content.length() > 0) {
								// Reshape it and a hyperlink
								link.setText("<a href=\"" + content + "\">"
										+ content.substring(0, Math.min(48, content.length())) + "..."
										+ "</a>");
							}
						}
					}
				}
			}
		}

		// thumbnail only text Label
		Object obj = texthash.get("thumbnail");
		if (obj != null) {
			if (obj instanceof Label) {
				Label label = (Label) obj;
				Image oldimage = label.getImage();
				if (oldimage != null) {
					label.setImage(null);
					oldimage.dispose();
					oldimage = null;
				}
				
				long id = DomImpl.getID(datadoc);
				// The thumbnail comes from the file stored under the document ID. The tooltip is
				// cleared, dropping any URL left by fillout.
				Image image = iBooksPlugin.getDefault().loadThumbnailFile(id);
				label.setImage(image);
				label.setToolTipText("");
			}
		}
	}

	/**
	 * Data document is received
	 * 
	 * @param datadoc
	 *            data document
	 */
	public void setDocument(Document datadoc) {
		this.datadoc = datadoc;
	}

	/**
	 * Listener is received
	 * 
	 * @param listener
	 *            event listener
	 */
	public void setDocumentChangeListener(IEditorEventListener listener) {
		this.elistener = listener;
	}

	/**
	 * Whether the edit screen is enabled
	 * 
	 * @param enabled
	 *            Whether a screen is usable
	 */
	public void setEnabled(boolean enabled) {
		superParent.setEnabled(enabled); // It does condition ignition of
											// superParent.

		Color color = null;
		if (enabled)
			color = superParent.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		else
			color = superParent.getDisplay().getSystemColor(SWT.COLOR_GRAY);

		// Labels turn black when enabled and gray when disabled; Text and Link colors are not
		// touched.
		allEnabled(superParent, enabled, color);
	}

	public void dispose() {
	}

	public boolean isDisposed() {
		return superParent.isDisposed();
	}

	/**
	 * Enabled status of the item in all screen changes
	 * 
	 * @param parent
	 *            area of screen
	 * @param enabled
	 *            Whether text item is usable
	 * @param color
	 *            FolingBrand color
	 */
	private void allEnabled(Composite parent, boolean enabled, Color color) {
		Control[] controls = parent.getChildren();

		for (int i = 0; i < controls.length; i++) {
			// Composites, Groups included, are searched first, then disabled themselves by the
			// setEnabled below.
			if (controls[i] instanceof Composite) {
				// Nest search
				allEnabled((Composite) controls[i], enabled, color);
			} else if (controls[i] instanceof Text) {
			    Text txt = (Text) controls[i];
			    // Disabling clears field text, and enabling does not bring it back; only refresh
			    // refills the fields.
			    if (enabled == false) {
			        String origin = txt.getText();
			        if (origin.length() > 0)
			            txt.setText("");
			    }
			} else if (controls[i] instanceof Label) {
				controls[i].setForeground(color);
				
				// Disabling also clears each label's tooltip and disposes its image, which drops
				// any thumbnail URL stored by fillout.
				if (enabled==false) {
					Label label = (Label) controls[i];
					label.setToolTipText("");
					Image img = label.getImage();
					if (img != null) {
						label.setImage(null);
						img.dispose();
						img = null;
					}
				}
			}

			controls[i].setEnabled(enabled);
		}
	}
}
