package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** This class shows a label that can have different fonts on its chars. */
public class MultiFontLabel extends DustComposite {

    /** Vector with the different chars being shown. */
    private Label[] labels = null;

    /** String being shown. */
    private String text = null;

    /** Construct the composite. */
    public MultiFontLabel( Composite parent ) {
        super( parent, SWT.NONE );
    }

    /** Set as bold the letters marked with '_' in the style pattern. */
    public void setStyle( String style ) {

        // Verify the we have a pattern.

        if ( text == null || text.length( ) != style.length( ) )
            return;

        // Apply the styles.

        for ( int i = 0; i < text.length( ); i++ ) {
            // Reaching here means the text is set and the style has exactly one character per
            // letter; any other style is ignored without error.
            Character symbol = style.charAt( i );

            if ( symbol == '_' ) {
                Label label = labels[i];

                // Change the actual font.

                Font font = label.getFont( );
                // Only the first FontData is changed.
                FontData font_data = font.getFontData( )[0];

                // Change the style.

                font_data.setStyle( SWT.BOLD );
                // Each letter marked bold gets its own new Font built from the changed data.
                font = new Font( getDisplay( ), font_data );
                label.setFont( font );
            }
        }
    }

    /** Sets the text of the label.
      * @param text The text of the label. */
    public void setText( String text ) {

        // Set the layout.

        GridLayout layout = new GridLayout( text.length( ), false );
        // Zero spacing and margins make the one-letter labels sit together like a single label.
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginWidth = 0;

        // The layout has one column per character, so all letters sit on one row.
        setLayout( layout );

        // Drop the letters of the text set before.

        if ( labels != null )
            for ( Label label : labels )
                label.dispose( );

        // Set the letters.

        labels = new Label[text.length( )];

        // Labels are rebuilt from scratch, so a style applied earlier is lost and setStyle has to
        // be called again.
        for ( int i = 0; i < text.length( ); i++ ) {
            Character letter = text.charAt( i );

            labels[i] = new Label( this, SWT.NONE );
            labels[i].setText( letter.toString( ) );
        }

        // Save the text.

        this.text = text;
    }
}
