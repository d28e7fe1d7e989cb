/*
 * Edits the formatting of three heading levels and an indent width in a JFace dialog.
 * createDialogArea builds a five-column grid holding a header row, one row per heading from
 * createHeadingGUI filled from fparameters, and an indent field filled from iparameter. When OK is
 * pressed, buttonPressed parses every number first. Only then does it write the values back into
 * the FormatParameter and IndentParameter objects the caller passed in, which the caller then
 * reads. Any other button closes the dialog without changes.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FormatDialog extends Dialog
{
    /**
     * The caller's own objects, updated in place on OK; at least three entries are needed because
     * every loop indexes 0 to 2.
     */
    public FormatParameter[] fparameters;
    public IndentParameter iparameter;
    /**
     * One control per heading row, indexed like fparameters.
     */
    private Text fontsize[];
    private Combo fontname[];
    private Combo style[];
    private Button underline[];
    private Text itext;
            
    /**
     * Adds exactly five controls in column order, so each call fills one row of the five-column
     * grid: label, font combo, size field, style combo and underline box.
     */
    private void createHeadingGUI(Composite parent, int index, ArrayList flist, ArrayList slist)
    {
        //Heading名
        Label l = new Label(parent, SWT.NULL);
        l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        l.setText("Heading " + String.valueOf(index+1));
        //フォント名のコンボボックス
        fontname[index] = new Combo(parent, SWT.READ_ONLY);
        fontname[index].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        for(int i=0 ; i < flist.size() ; ++i) {
            fontname[index].add((String) flist.get(i));
        }
        // A null name falls back to the first font in the list.
        if(fparameters[index].name !=null)
            fontname[index].setText(fparameters[index].name);
        else
            fontname[index].select(0);
        //フォントサイズのフィールド
        fontsize[index] = new Text(parent, SWT.NULL);
        fontsize[index].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fontsize[index].setText(String.valueOf(fparameters[index].size));
        //フォントスタイルのコンボボックス
        style[index] =  new Combo(parent, SWT.READ_ONLY);
        style[index].setLayoutData(new GridData(SWT.NONE));
        for(int i=0 ; i<slist.size() ; ++i) {
            style[index].add((String)slist.get(i));
        }
        // The label-to-constant mapping is stored on the combo so that buttonPressed can turn the
        // chosen label back into SWT style bits.
        style[index].setData("Normal", new Integer(SWT.NORMAL));
        style[index].setData("Bold", new Integer(SWT.BOLD));
        style[index].setData("Italic", new Integer(SWT.ITALIC));
        // A stored style other than the three single values, such as BOLD combined with ITALIC,
        // leaves the combo unselected; buttonPressed then finds no data for its text and keeps
        // that style.
        switch(fparameters[index].style) {
        case SWT.NORMAL :
            style[index].setText("Normal");
            break;
        case SWT.BOLD :
            style[index].setText("Bold");
            break;
        case SWT.ITALIC :
            style[index].setText("Italic");
            break;
        }
        //アンダーラインのボタン
        underline[index] = new Button(parent, SWT.CHECK);
        GridData gd = new GridData(SWT.NONE);
        gd.horizontalAlignment = GridData.CENTER;
        underline[index].setLayoutData(gd);
        underline[index].setSelection(fparameters[index].underline);
    }
    
    public FormatDialog(Shell parent, int style, FormatParameter[] fp, IndentParameter ip)
    {
        // The dialog is parented directly to the given shell.
        super(parent);
        fparameters = fp;
        iparameter = ip;
    }
    protected Control createDialogArea(Composite parent) 
    {
        Composite comp = new Composite(parent, SWT.NULL);
        GridLayout gl = new GridLayout(5, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.horizontalSpacing = 8;
        gl.verticalSpacing = 8;
        comp.setLayout(gl);
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        
        //フォント名一覧、フォントスタイルを作る
        FontData[] fd = comp.getDisplay().getFontList(null, true);
        ArrayList flist = new ArrayList();
        String last = fd[0].getName();
        flist.add(last);
        for(int i=1 ; i<fd.length ; ++i) {
            String name = fd[i].getName();
            if(name.compareTo(last) !=0 ) {
                last = name;
                flist.add(name);    
            }
        }
        ArrayList slist = new ArrayList();
        slist.add("Normal");
        slist.add("Bold");
        slist.add("Italic");
        
        //ヘッダ行
        Label l;
        // This blank first header cell sits above the heading-name column.
        l = new Label(comp, SWT.NULL);
        l.setLayoutData(new GridData(SWT.NONE));
        l = new Label(comp, SWT.NULL);
        l.setLayoutData(new GridData(SWT.NONE));
        l.setText("Font Name");
        l = new Label(comp, SWT.NULL);
        l.setLayoutData(new GridData(SWT.NONE));
        l.setText("Font Size");
        l = new Label(comp, SWT.NULL);
        l.setLayoutData(new GridData(SWT.NONE));
        l.setText("Font Style");
        l = new Label(comp, SWT.NULL);
        l.setLayoutData(new GridData(SWT.NONE));
        l.setText("Underline");
        
        //フォント情報
        fontname = new Combo[3];
        fontsize = new Text[3];
        style = new Combo[3];
        underline = new Button[3];
        for(int i=0 ; i<3 ; ++i) {
            createHeadingGUI(comp, i, flist, slist);
        }
        
        //インデント幅
        l = new Label(comp, SWT.NULL);
        l.setLayoutData(new GridData(SWT.NONE));
        l.setText("Indent width");
        itext = new Text(comp, SWT.NULL);
        itext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        itext.setText(String.valueOf(iparameter.indent));
        
        return comp;
    }
    
    protected void buttonPressed(int buttonId)
    {
        // The return code is set before validation, so an OK press with bad numbers records OK
        // while the dialog stays open.
        setReturnCode(buttonId);
        if(buttonId == Dialog.OK ) {
            int[] sizes = new int[3];
            int indent;
            // All four numbers are parsed before anything is written, so a parse failure changes
            // no parameter and returns without closing. Any integer that Integer.parseInt accepts
            // is taken, including a negative one.
            try {
                for(int i=0 ; i<3 ; ++i) {
                    sizes[i] = Integer.parseInt(fontsize[i].getText());
                }
                indent = Integer.parseInt(itext.getText());
            } catch(NumberFormatException e) {
                return;
            }
            for(int i=0 ; i<3 ; ++i) {
                fparameters[i].name = fontname[i].getText();
                fparameters[i].size = sizes[i];
                String st = style[i].getText();
                // Maps the chosen label back to its SWT constant; with no mapping, the old style
                // is kept.
                Object sd = style[i].getData(st);
                if(sd != null)
                    fparameters[i].style = ((Integer)sd).intValue();
                fparameters[i].underline = underline[i].getSelection();
            }
            iparameter.indent = indent;
        }
        close();
    }
}
