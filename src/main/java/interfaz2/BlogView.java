/*
 * Shows one blog's title, owner, channel and update type above two tables: HTTP sources and public
 * keys. The constructor fills both tables from the blog, then registers listeners on the blog so
 * that later additions append rows. It also records its index among the parent DustComposite's
 * children and throws if it is not found there. Right-clicking a row in either table opens a popup
 * whose action removes the row's text from the blog, first as a URL, then as a public key. The row
 * is disposed only if one of those removals succeeds.
 */
package interfaz2;

import core.Blog;

import events.AddedPublicKeyEvent;
import events.AddedPublicKeyListener;
import events.AddedSourceEvent;
import events.AddedSourceListener;
import events.DustMouseListener;

import java.net.URL;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class BlogView extends DustComposite {
	
	/**
	 * Called by the blog for each added source; appends the URL as a row, as addSource does.
	 */
	private class AddedSource2Blog implements AddedSourceListener {
		@Override
		public void handleEvent(AddedSourceEvent event) {
			URL new_url = event.getUrl();
			TableItem titem = new TableItem(http_sources_tbl, SWT.NULL);
			titem.setText(new_url.toString());
		}
	}
	
	/**
	 * Forwards keys added later to addPublicKey, so they get the same two-column row as keys
	 * loaded in the constructor.
	 */
	private class AddedKey2Blog implements AddedPublicKeyListener {
		@Override
		public void handleEvent(AddedPublicKeyEvent event) {
			PGPPublicKey new_key = event.getPublicKey();
			addPublicKey(new_key);
		}
	}
	
	private class DeleteSourceListener extends SelectionAdapter {
		private TableItem item;
		
		public DeleteSourceListener(TableItem item) {
			this.item = item;
		}
		
		@Override
		public void widgetSelected(SelectionEvent event) {
			// TableItem.getText returns column 0: the URL for source rows and the user ID text for
			// key rows. With ||, removePublicKey runs only if removeUrl returns false.
			String src = item.getText();
			Blog blog = BlogView.this.blog;
			
			if(blog.removeUrl(src) || blog.removePublicKey(src)) {
				item.dispose();
			}
		}
	}
	
	/**
	 * Acts only when the right button is released over a row; getItem returns null over empty
	 * space, and then no menu opens.
	 */
	private class KeyMouseListener extends DustMouseListener {
		@Override
		public void mouseUp(MouseEvent event) {
			if(isRightClick(event.button)) {
				if(event.getSource() instanceof Table) {
					Table keys_table = (Table) event.getSource();
					
					Point point = new Point(event.x, event.y);
					TableItem item_selected = keys_table.getItem(point);
					if(item_selected != null) {
						showSourceMenu(item_selected);
					}
				}
			}
		}
	}
	
	/**
	 * Same handling as KeyMouseListener, for the sources table.
	 */
	private class SourceMouseListener extends DustMouseListener {
		@Override
		public void mouseUp(MouseEvent event) {
			if(isRightClick(event.button)) {
				if(event.getSource() instanceof Table) {
					Table sources_table = (Table) event.getSource();
					
					Point point = new Point(event.x, event.y);
					TableItem item_selected = sources_table.getItem(point);
					if(item_selected != null) {
						showSourceMenu(item_selected);
					}
				}
			}
		}
	}
	
	private Blog blog;
	private Label title;
	private Label owner;
	private Label channel;
	private Label via;
	private Table http_sources_tbl;
	private Table publishers_tbl;
	private Menu menu;
	
	/**
	 * Position among the parent's children, taken once in the constructor and returned by
	 * getIndex.
	 */
	private int index_inside_comp;
	
	/**
	 * Column 0 holds the first user ID, or a fixed text if the key has none; column 1 holds the
	 * fingerprint. Masking with 0xFF passes 0..255 to the format, so bytes 0x0A and -1 give
	 * "0AFF".
	 */
	private void addPublicKey(PGPPublicKey key) {
		TableItem titem = new TableItem(publishers_tbl, SWT.NULL);
		
		String pub_column[] = new String[2];
		
		Iterator userids_iter = key.getUserIDs();
		if(userids_iter.hasNext()) {
			pub_column[0] = (String) userids_iter.next();
		}
		else {
			pub_column[0] = "Key without User IDs.";
		}
		
		// Two uppercase hex digits per fingerprint byte
		StringBuffer str_buf = new StringBuffer(
				key.getFingerprint().length * 2);
		for(byte b : key.getFingerprint()) {
			str_buf.append(String.format("%02X", b & 0xFF));
		}
		
		pub_column[1] = str_buf.toString();
		
		titem.setText(pub_column);
	}
	
	private void addSource(URL url) {
		TableItem titem = new TableItem(http_sources_tbl, SWT.NULL);
		titem.setText(url.toString());
	}
	
	/**
	 * Both tables share this one-item menu; the listener keeps the clicked row and decides at
	 * click time what to remove.
	 */
	private void showSourceMenu(TableItem source_item) {
		// The menu shown before is disposed, as it is not shown again.
		if(menu != null) {
			menu.dispose();
		}
		menu = new Menu(getShell());
	
		MenuItem menuitem = new MenuItem(menu, SWT.PUSH);
		menuitem.setText("Delete source");
		menuitem.addSelectionListener(new DeleteSourceListener(source_item));
	
		menu.setVisible(true);
	}
	
	public BlogView(DustComposite comp, Blog blog) {
		super(comp, SWT.NULL);
		
		this.blog = blog;
		
		// super made comp the parent, so the new view is normally found as its last child.
		index_inside_comp = comp.getIndexOf(this);
		if(index_inside_comp == -1) {
			throw new RuntimeException("BlogView is not inside the " +
					"DustComposite.");
		}
		
		setLayout(new GridLayout());
		GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(grid);
		
		//Metadata
		title = new Label(this, SWT.HORIZONTAL);
		title.setText("Title: " + this.blog.getTitle());
		
		owner = new Label(this, SWT.HORIZONTAL);
		owner.setText("Owner: " + this.blog.getOwner());
		
		channel = new Label(this, SWT.HORIZONTAL);
		channel.setText("Channel: " + this.blog.getChannel());
	
		via = new Label(this, SWT.HORIZONTAL);
		via.setText("Last update via: " + this.blog.getUpdateType());
	
		// A vertical FillLayout splits this area evenly, so each table gets half the room below
		// the labels.
		Composite tables_comp = new Composite(this, SWT.NULL);
		tables_comp.setLayout(new FillLayout(SWT.VERTICAL));
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		tables_comp.setLayoutData(grid);
		
		//HTTP Sources
		http_sources_tbl = new Table(tables_comp, SWT.H_SCROLL | SWT.V_SCROLL);
		TableColumn column = new TableColumn(http_sources_tbl, SWT.NULL);
		column.setText("HTTP sources");
		column.pack();
		http_sources_tbl.setHeaderVisible(true);
		
		http_sources_tbl.addMouseListener(new SourceMouseListener());
		
		for(URL http_source : this.blog.getUrls()) {
			addSource(http_source);
		}
		
		//Public keys
		publishers_tbl = new Table(tables_comp, SWT.H_SCROLL | SWT.V_SCROLL);
		column = new TableColumn(publishers_tbl, SWT.NULL);
		column.setText("Public keys User IDs");
		column.pack();
		column = new TableColumn(publishers_tbl, SWT.NULL);
		column.setText("Key fingerprint");
		column.pack();
		publishers_tbl.setHeaderVisible(true);
		
		publishers_tbl.addMouseListener(new KeyMouseListener());
		
		for(PGPPublicKey key : this.blog.getPublicKeys()) {
			addPublicKey(key);
		}
		
		//Listeners
		blog.addAddedPublisherListener(new AddedKey2Blog());
		blog.addAddedSourceListener(new AddedSource2Blog());
	}
	
	public Blog getBlog() {
		return blog;
	}
	
	public int getIndex() {
		return index_inside_comp;
	}
}
