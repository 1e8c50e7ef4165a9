package interfaz2;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** This class defines a composite that can have many children but only show
    one of them at a time. */
public class MultiViewComposite extends DustComposite {

    /** Let's keep a notion of which view is the actual one. */
    private int actual_view = -1;

    /** Let's define an interface for disposing a control. */
    public class ChildDisposeListener implements DisposeListener {

        /** A child has been disposed, let's update the index of the
          * actual view. */
	public void widgetDisposed( DisposeEvent event ) {

            // Let's get the source and see what is it's value.

            Control child = (Control) event.getSource( );
            // The index starts at -1 and is raised before the comparison, so a match at position k
            // yields k. With no children it stays -1.
            int index = -1;

            // Let's search the child.

            for ( Control control : getChildren( ) ) {
                index++;
                if ( control.equals( child ) )
                    break;
            }

            // Check if we got an index.

            if ( index == -1 )
                throw new RuntimeException( "Tried to dipose a Control " +
                                            "that wasn't inside the " +
                                            "MultiViewComposite.\n" +
                                            "How is this" +
                                            "possible?!" );

            // Check that we weren't showing this child, if this was the
            // case, let's set the actual index as undefined.

            if ( actual_view == index ) {
                // The child being disposed is the shown one: it is hidden and excluded from
                // layout, and no view is current afterwards. If a child before the shown one goes,
                // the current index is moved down by one, because later children shift down a
                // position.
                GridData grid;

                actual_view = -1;

                grid = new GridData( GridData.FILL, GridData.FILL, true,
                                     true  );
                grid.exclude = true;
                child.setLayoutData( grid );
                child.setVisible( false );

                layout( );
            }

            // Lower the value of the actual view.

            if ( index < actual_view )
                actual_view--;
        }
    }

    /** Initializes the composite and leaves the view undetermined. */
    public MultiViewComposite( Composite parent, int style ) {
        super( parent, style );

        // * Setting the layout *

        setLayout( new GridLayout( ) );
    }

    /** Show the the view indicated by the parameter.
      * @param index The index of the view to be shown. */
    public void changeView( int index ) {

        // Verify the index.

        if ( index >= 0 &&
             index < getChildren( ).length ) {

            // Selecting the view already shown does nothing.
            if ( actual_view == index )
                return;

            // Hide the actual view.

            if ( actual_view != -1 ) {
                // The previous view is hidden and excluded, so it takes no space in the layout.
                Control child2hide = getChildren( )[actual_view];
                GridData grid = new GridData( GridData.FILL, GridData.FILL,
                                              true, true );

                grid.exclude = true;

                child2hide.setVisible( false );
                child2hide.setLayoutData( grid );
            }

            // Show the new view.

            Control child2show = getChildren( )[index];

            // A DustComposite shows itself through show(); any other control is made visible and
            // given layout data that is not excluded.
            if ( child2show instanceof DustComposite ) {
                DustComposite dcview = (DustComposite) child2show;
                dcview.show( );
            } else {
                GridData grid = new GridData( GridData.FILL, GridData.FILL,
                                              true, true );

                grid.exclude = false;

                child2show.setVisible( true );
                child2show.setLayoutData( grid );
            }

            // actual_view is updated only after the switch is done.
            layout( );

            // Put the new actual index.

            actual_view = index;
        } else {
            // Any index outside the children, including every index when there are none, is
            // rejected.
            throw new IndexOutOfBoundsException( );
        }
    }
}
