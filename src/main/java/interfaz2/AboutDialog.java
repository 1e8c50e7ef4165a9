/*
 * Builds the About window inside the shell supplied by DustDialog: a bordered one-column grid
 * holding a title label with the logo image and a read-only multi-line credits text.
 */
package interfaz2;

import core.Util;

import melrorix.MelroRix;

import java.io.FileNotFoundException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AboutDialog extends DustDialog{

	public AboutDialog(Shell parent) throws FileNotFoundException {
		super(parent);
		shell.setText("About Dust");
		// The returned path is joined directly to the image file name below, so it has to end with
		// a separator.
		String images_path = Util.checkDirectoryPath(MelroRix.getImagesFolder());
		
		Composite comp = new Composite(shell, SWT.BORDER);
		comp.setLayout(new GridLayout(1, true));
		GridData grid = new GridData(SWT.TOP, SWT.LEFT, true, true);
		comp.setLayoutData(grid);
		
		/* Title label */
		Label label = new Label(comp, SWT.CENTER);
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		label.setLayoutData(grid);
		label.setText("Dust");
		label.setImage(IfaceUtils.buildImage(images_path + "logo-i64.png"));
		
		
		/* Credits text */ 
		Text text = new Text(comp, SWT.CENTER | SWT.MULTI);
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		text.setLayoutData(grid);
		text.setEditable(false);
		// Starts from an empty text so every appended line, each ending in CRLF, follows in order.
		text.setText("");
		text.append("http://www.dust-team.example\r\n");
		text.append("\r\n");
		text.append("Authors:\r\n");
		text.append("Luis Ferrer\r\n");
		text.append("Pedro Ibarra\r\n");
		text.append("Carlos Vidal\r\n");
		text.append("Marcos Sanz\r\n");
		text.append("Jorge Navas\r\n");
		text.append("Raul Molina\r\n");
		text.append("\r\n");
		text.append("Suggestions are welcome at dust@dust-team.example");
		
		/* Resize the composite */
		comp.pack();
	}
}
