/*
 * A dialog that asks for a name and one Concierge type chosen from every type document TypeManager
 * returns. getTypes supplies the type names shown for selection, and getType maps the selected
 * index back to its document. Both read the same cached list, so the indexes line up.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.NameAndTypeDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * 
 * dialog to choose a name and a Concierge type
 *
 */
public class NameAndConciergeTypeDialog extends NameAndTypeDialog {
  /**
   * Loaded on first use and kept for the dialog's lifetime, so names and selection always index
   * the same list.
   */
  private ArrayList<Document> typedocs = null;

  protected NameAndConciergeTypeDialog(Shell parentShell) {
    super(parentShell);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    return createDialogArea(parent, "Name and Concierge Type",
        "Concierge Type:");
  }

  public Document getType() {
    ArrayList<Document> docs = getTypeDocuments();
    // typesIndex is inherited. Any index outside the list, including a negative one, gives null.
    if (typesIndex >= 0 && typesIndex < docs.size()) {
      return docs.get(typesIndex);
    }
    return null;
  }

  @Override
  protected String[] getTypes() {
    ArrayList<Document> docs = getTypeDocuments();
    String[] names = new String[docs.size()];
    for (int i = 0; i < docs.size(); i++) {
      Document typedoc = docs.get(i);
      names[i] = TypeDomImpl.getTypeName(typedoc);
    }
    return names;
  }

  protected ArrayList<Document> getTypeDocuments() {
    if (typedocs == null) {
      typedocs = TypeManager.getAllTypeDocuments(true, true, true);
    }
    return typedocs;
  }
}
