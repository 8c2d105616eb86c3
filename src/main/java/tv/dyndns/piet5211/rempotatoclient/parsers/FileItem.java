package tv.dyndns.piet5211.rempotatoclient.parsers;

/**
 * A file item or folder to display in the file browser.
 * 
 */
public class FileItem
{
	/**
	 * Is true if the item is a folder - false is a file
	 */
	public boolean isDirectory;
	
	/**
	 * If true the item is selected - otherwise just set to false
	 */
	public boolean selected = false;
	
	/**
	 * The name of the file or folder
	 */
	public String name;
	
	/**
	 * The label of the file or folder
	 */
	public String label;

	/**
	 * Copies are taken because the parser reuses one FileItem while it reads the whole result.
	 */
	public FileItem copy()
	{
		FileItem retval = new FileItem();
		retval.isDirectory = this.isDirectory;
		retval.selected = this.selected;
		retval.label = this.label;
		retval.name = this.name;
		
		return retval;
	}

}
