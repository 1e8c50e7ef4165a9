/*
 * Event carrying a found Item, returned by getItemFound; unlike the transfer events here, its
 * source may be any Object.
 */
package events;

import java.util.EventObject;

import obrevik.Item;

public class FileFoundEvent extends EventObject{

  private static final long serialVersionUID = 1L;
	private Item item_found = null;
	
	public FileFoundEvent(Object source, Item item) {
		super(source);
		item_found = item;
	}
	
	public Item getItemFound() {
		return item_found;
	}

}
