/*
 * Event whose source is a ClientTransfer, carrying the downloaded file's name exactly as given,
 * null included.
 */
package events;

import java.util.EventObject;

import obrevik.ClientTransfer;

public class FileDownloadedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private String fname = null;
	
	public FileDownloadedEvent(ClientTransfer source, String fname) {
		super(source);
		this.fname = fname;
	}
	
	public String getFileName() {
		return fname;
	}

}
