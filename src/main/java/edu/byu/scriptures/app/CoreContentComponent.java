/*
 * Represents the core content, whose validity depends on core.db under the app root's CORE_PATH
 * directory, not on the parent's content.db. Each open attempt also asks the application to reload
 * its scripture book cache, and getDbCore reopens lazily whenever the database is missing or
 * closed.
 */
package edu.byu.scriptures.app;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import edu.byu.scriptures.util.TimingTool;

public class CoreContentComponent extends ContentComponent {
  
  public static final String CORE_PATH = "core";

  private static final String CORE_DB = "core.db";

  private SQLiteDatabase dbCore;

  private SciApplication app;
  
  public CoreContentComponent(SciApplication app, String path, String description) {
    // The implicit no-argument super constructor runs, so the inherited database stays null; app
    // must be set before openCoreDatabases, which reads it.
    this.path = app.getAppRootDir() + path;
    this.description = description;
    this.app = app;
    openCoreDatabases();
  }
  
  /**
   * dbCore is left set after closing, so isValid() turns false and the next getDbCore call reopens
   * it.
   */
  public void closeDatabases() {
      if (dbCore != null && dbCore.isOpen()) {
          dbCore.close();
      } // end if
  } // end method closeDatabases()
  
  @Override
  public boolean isValid() {
    return (dbCore == null || !dbCore.isOpen()) ? false : true;
  }
  
  public SQLiteDatabase getDbCore() {
    if (!isValid()) {
      openCoreDatabases();
    }
    // Can be null when reopening failed.
    return dbCore;
  }
  
  public void openCoreDatabases() {
      
      Log.d("SciApplication", "openCoreDatabases()");
      
      try {
          TimingTool timer = new TimingTool();
        String appRootDir = app.getAppRootDir();
        
          // The database location comes from CORE_PATH, not the constructor's path argument; an
          // already open database is kept, yet the book cache below is still reloaded.
          if (dbCore == null || !dbCore.isOpen()) {
              dbCore = SQLiteDatabase.openDatabase(appRootDir + CORE_PATH + "/" + CORE_DB,
                      null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
          } // end if
        timer.addEvent("Opened citations db");
 
          app.loadScriptureBookCache();
          timer.addEvent("Cached books info");
          Log.d("SciApplication", timer.toString());
      } catch(Exception e) {
          Log.d("SciApplication", "Unable to open database: " + e);
          closeDatabases();
          dbCore = null;
      } // end catch
      
  } // end method openCoreDatabases()
  
}
