/*
 * Blog event carrying a PGP public key that was added, handed to listeners through getPublicKey.
 */
package events;

import core.Blog;

import org.bouncycastle.openpgp.PGPPublicKey;

public class AddedPublicKeyEvent extends BlogEvent {
	private static final long serialVersionUID = 1L;
	private PGPPublicKey key;

	public AddedPublicKeyEvent(Blog source, PGPPublicKey key) {
		super(source);
		this.key = key;
	}
	
	public PGPPublicKey getPublicKey(){
		return key;
	}
}
