/*
 * Static log sink forwarding messages to a LogView set through setView; before that, messages are
 * dropped with a warning on stderr.
 */
package pelmenex;

import interfaz2.LogView;

public class LogController {

  private static LogView view = null;
  
  public static void log(String msg) {
    if( view == null ) 
      System.err.println("[WARN]: Module LogController not initialized.");
    else
      view.addLog(msg);
  }
  
  public static void setView(LogView new_view) {
    view = new_view;
  }
}
