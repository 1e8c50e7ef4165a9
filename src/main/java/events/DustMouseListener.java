/*
 * Mouse adapter base giving subclasses helpers that test SWT button numbers: 1 counts as left, 3
 * as right, anything else as neither.
 */
package events;

import org.eclipse.swt.events.MouseAdapter;

public abstract class DustMouseListener extends MouseAdapter {
  
  protected boolean isLeftClick(int button) {
    if( button == 1 )
      return true;
    else
      return false;
  }
  
  protected boolean isRightClick(int button) {
    if( button == 3 )
      return true;
    else 
      return false;
  }

}
