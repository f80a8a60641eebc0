/*
 * Wraps one content directory under the app root and the content.db SQLite file inside it. A
 * failed open is logged and leaves the database null rather than throwing, so isValid() is how
 * callers learn whether the component can be used.
 */
package edu.byu.scriptures.app;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ContentComponent {
  
  protected String path;
  protected String description;
  private static final String DATABASE_NAME = "content.db";
  private SQLiteDatabase database;

  public ContentComponent() {
    this.database = null;
    this.description = null;
    this.path = null;
  }
  
  /**
   * The path argument is appended to the app root directory with no separator added; the database
   * file is then looked up as that stored path plus /content.db.
   */
  public ContentComponent(SciApplication app, String path, String description) {
    // The stored path includes the app root, and the database path below is built from that
    // stored path.
    this.path = app.getAppRootDir() + path;
    this.description = description;
    String fullPath = this.path + "/" + DATABASE_NAME;
    try {
        database = SQLiteDatabase.openDatabase(fullPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);        
    } catch(Exception e) {
        Log.d("SciApplication", "Unable to open database " + fullPath + ": " + e);
        database = null;
    } // end catch
  }
  
  public SQLiteDatabase getDatabase() {
    return database;
  }

  public String getDescription() {
    return description;
  }
  
  public String getPath() {
    return path;
  }
  
  /**
   * False when the constructor's open failed, when the no-argument constructor was used, or once
   * the database has been closed.
   */
  public boolean isValid() {
    return (database == null || !database.isOpen()) ? false : true;
  }  
  

}
