package interfaz2;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** This class provides utility functions to do routine tasks for the
  * interface. */
public final class IfaceUtils {

    /** Builds a single image to place on a button or a tree item.
      * @param fname Name of the file to load the image. */
    static public Image buildImage( final String fname )
        throws FileNotFoundException {

        File fd = new File( fname );

        // Checked here so a missing file surfaces as FileNotFoundException naming the path, not as
        // the SWTException the Image constructor would throw.
        if ( !fd.exists( ) )
            throw new FileNotFoundException( "File " + fname + " doesn't " +
                                             "exists." );

        // The caller owns the returned image and has to dispose it.
        return new Image( Display.getDefault( ), fname );
    }
}
