package interfaz2;

import melrorix.MelroRix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class is used to create a view in the main shell that lists the files in the keys folder.
 *
 */
public class PublicationComposite extends DustComposite{
	
	private Table pub_table;
	
	/**
	 * Adds a table entry with the given filename to the table.
	 * 
	 * @param table
	 * 			Table to add key
	 * @param fname
	 * 			Filename to add
	 */
	private void addKeysItem(Table table, String fname){
		String[] pub_info = new String[1];
		// Each call appends one row at the end of the table, so rows follow the sorted order of
		// the caller.
		TableItem item = new TableItem(table, SWT.NONE);
		pub_info[0]=fname;
		item.setText(pub_info);
	}
	
	/**
	 * Constructor class.
	 * 
	 * @param parent
	 * 			Composite that contains the current composite.
	 * @param style 
	 * 			Style of the tab.
	 * @throws FileNotFoundException
	 * 			If a needed file isn't found.
	 */
	public PublicationComposite(Composite parent, int style) throws FileNotFoundException{
		super(parent, style);
		this.setLayout(new GridLayout());
		GridData grid = new GridData(SWT.FILL,SWT.FILL,true,true);
		this.setLayoutData(grid);
		
		Composite buttons_comp = new Composite(this, SWT.NONE);
		buttons_comp.setLayout(new GridLayout());
		
		pub_table = new Table(this,SWT.H_SCROLL | SWT.V_SCROLL);
		grid = new GridData(SWT.FILL,SWT.FILL,true,true);
		pub_table.setLayoutData(grid);
		pub_table.setHeaderVisible(true);
		TableColumn column;
		
		column = new TableColumn(pub_table,SWT.NONE);
		column.setText("Filename");
		column.setWidth(200);
		
		File keys_fd = new File(MelroRix.getKeysFolder());
		// list() returns null when the folder is missing or unreadable: the table stays empty.
		String[] fnames = keys_fd.list();
		if(fnames == null){
			fnames = new String[0];
		}
		// The TreeSet sorts the names and drops duplicates.
		for(String fname : new TreeSet<String>(Arrays.asList(fnames))){
			addKeysItem(pub_table,fname);
		}
	}
}
