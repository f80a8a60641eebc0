package edu.byu.scriptures;

/**
 * This interface allows us to reference activity objects in a class-generic way. 
 */
public interface RestartableActivity {
	/**
	 * Called when a preference change needs the activity rebuilt.
	 */
	void restartActivity();
	String getBackName();
}
