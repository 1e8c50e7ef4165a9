package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Handles a set of post views and shows the content of the selected one
* in a browser. */
public class MVCBrowserComposite extends DustComposite {

    /** The browser used to show the contents of the posts. */
    private Browser browser;

    /** The post viewer. */
    private MultiViewComposite posts_view;

    /** Builds the composite compounded by the posts area and the browsing
      * area. */
    public MVCBrowserComposite( Composite parent, int style ) {
        super( parent, style );

        // Let's initialize the layout of the composite.

        setLayout( new GridLayout( ) );

        // ** Posts area **

        posts_view = new MultiViewComposite( this, SWT.BORDER );

        // The posts area fills the width but takes no extra height; the browser below gets the
        // remaining space.
        GridData grid = new GridData( GridData.FILL, GridData.FILL,
                                      true, false );
        posts_view.setLayoutData( grid );

        // ** Browsing area **

        browser = new Browser( this, SWT.NONE );

        grid = new GridData( GridData.FILL, GridData.FILL, true, true );
        browser.setLayoutData( grid );
    }

    /** Show the the view indicated by the parameter.
      * @param index The index of the view to be shown. */
    public void changeView( int index ) {

        // Let's show if the index is not bogus.

        if ( index < 0 || index >= posts_view.getChildren( ).length )
            throw new IndexOutOfBoundsException( "Asked to show a " +
                                                 "PostView out of bounds." );

        // Change the view of the multiview composite.

        posts_view.changeView( index );

        // Set the browser to the content of the post.

        Control control = posts_view.getChildren( )[index];

        // By this point posts_view has already switched to the child.
        if ( !(control instanceof PostView) )
            throw new RuntimeException( "Asked to show the PostView " +
                                        "of something that isn't a " +
                                        "PostView." );

        // Cast to the necessary object and try to set the text to the
        // browser.

        PostView view = (PostView) control;
        // The post content is handed to the browser as a document to render.
        browser.setText( view.getPost( ).getContent( ) );

        // Lays out again after the view switch and the new browser content.
        layout( );
    }

    /** Returns a reference to the browser. */
    public Browser getBrowser( ) { return browser; }

    /** Returns a reference to the post multiview composite. */
    public MultiViewComposite getMVC( ) { return posts_view; }
}
