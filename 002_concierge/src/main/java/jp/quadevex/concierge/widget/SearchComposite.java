/*
 * Builds a search panel that stacks a keyword editor, a separator and a period editor. The period
 * editor sits either inside a collapsible "Options" twistie section or in a plain composite,
 * depending on the constructor flag. The two editors' XPath fragments are merged into one
 * predicate on /mdata. Loading, saving, refreshing and a single shared update Action are all
 * forwarded to both editors.
 */
package jp.quadevex.concierge.widget;

import jp.quadevex.concierge.plugin.searcher.widget.KeywordComposite;
import jp.quadevex.concierge.plugin.searcher.widget.PeriodComposite;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.w3c.dom.Element;

public class SearchComposite extends Composite {
	
	private PeriodComposite periodComp;
	private KeywordComposite wordComp;
	private Action updateAction;
	
	/**
	 * When expandable is true, the options area is an ExpandableComposite whose client is the
	 * period editor; otherwise it is a plain composite with the period editor laid out directly
	 * inside it.
	 */
	public SearchComposite(Composite parent, int style, boolean expandable) {
		super(parent, style);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		this.setLayout(gl);
		final Composite base = new Composite(this, SWT.NONE);
		base.setLayout(new GridLayout(1, false));
		base.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.wordComp = new KeywordComposite(base, SWT.NONE);
		this.wordComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label seplatorLabel = new Label(base, SWT.SEPARATOR | SWT.HORIZONTAL);
		seplatorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite optionComp = null;
		if (expandable) {
			optionComp = new ExpandableComposite(base, ExpandableComposite.TWISTIE);
			((ExpandableComposite)optionComp).setText("Options");
		}
		else {
			optionComp = new Composite(base, SWT.NONE);
		}
		optionComp.setLayout(new GridLayout(1, false));
		optionComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (expandable) {
			this.periodComp = new PeriodComposite(optionComp);
			ExpandableComposite ec = (ExpandableComposite)optionComp;
			// The update action is run whenever the section is expanded or collapsed; the null
			// check covers toggling before setUpdateAction has been called.
			ec.addExpansionListener(new ExpansionAdapter() {
				public void expansionStateChanged(ExpansionEvent e) {
					if (updateAction != null) updateAction.run();
				}
			});
			// The period editor was created as a child of ec, which setClient requires so the
			// twistie can show and hide it.
			ec.setClient(this.periodComp);
		}
		else {
			this.periodComp = new PeriodComposite(optionComp);
			this.periodComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}
	
	/**
	 * The same Action goes to this panel's expansion listener and to both child editors, so any of
	 * them can trigger one refresh.
	 */
	public void setUpdateAction(Action action) {
		this.updateAction = action;
		this.periodComp.setUpdateAction(action);
		this.wordComp.setUpdateAction(action);
	}
	
	/**
	 * An empty result from both editors yields "" (no filter). Otherwise, with kxp "a" and dxp
	 * "b", the result is "/mdata[(a) and (b)]". The parentheses keep an "or" inside either
	 * fragment from binding across the "and".
	 */
	public String getXPath() {
		String kxp = wordComp.getXPath();
		String dxp = this.periodComp.getXPath();
		if (kxp.length() == 0 && dxp.length() == 0) {
			return "";
		}
		String xpath = "";
		if (kxp.length() == 0) {
			xpath = dxp;
		}
		else if (dxp.length() == 0) {
			xpath = kxp;
		}
		else {
			xpath = "(" + kxp + ") and (" + dxp + ")";
		}
		System.err.println(xpath);
		return "/mdata[" + xpath + "]";
	}
	
	@Override
	public void update() {
		wordComp.update();
		periodComp.update();
	}
	
	/**
	 * Both editors read from the same element before being refreshed, and the parent is then
	 * re-laid out so size changes in the editors take effect.
	 */
	public void load(Element info) {
		wordComp.load(info);
		periodComp.load(info);
		
		wordComp.update();
		periodComp.update();
		
		this.getParent().layout();
	}
	
	/**
	 * Both editors write into the same element, so their saved data shares it.
	 */
	public void save(Element info) {
		wordComp.save(info);
		periodComp.save(info);
		
		wordComp.update();
		periodComp.update();
	}
	
	public KeywordComposite getKeywordComposite() {
		return this.wordComp;
	}

	public PeriodComposite getPeriodComposite() {
		return this.periodComp;
	}

}
