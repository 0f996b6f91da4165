/*
 * Starts the application by reading its launch arguments into shared static fields, then hands
 * control to an ApplicationRunner that serves both as the current display and as the body of a new
 * thread. Resume notifies that runner only while resumed is true.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

public class MainApplication extends IApplication
{
	public static ApplicationRunner runner = null;
	
    public static String sourceUrl = null;
    public static String args[] = null;
    public static String appId = null;
    
    public static int secondArg = 0;
    public static int thirdArg = 0;
    public static int timeout = 0;
    public static String baseUrl = null;
    public static boolean flag = false;
    public static String extra = null;
    
    public static boolean resumed = false;
    
	public void start()
	{
	    sourceUrl = getSourceURL();

        args = getArgs();
        
        // getArgs must supply at least eight entries, or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        appId = args[0];
        
        // Entries 1, 2 and 4 must be decimal integers, or parseInt throws NumberFormatException
        // before the runner is created.
        secondArg = Integer.parseInt(args[1]);
        thirdArg = Integer.parseInt(args[2]);
        
        baseUrl = args[3];
        timeout = Integer.parseInt(args[4]);

        if(args[5].equals("true")) {}

        if(args[6].equals("true")) flag = true;

        extra = args[7]; // 8th argument
        if(args[7].equals("0")) extra = ""; // "0" stands for an empty value
        
        runner = new ApplicationRunner();
        // Set before the thread starts, so owner is already assigned when run begins.
        ApplicationRunner.owner = this;
        System.gc();
		Display.setCurrent(runner);
	    (new Thread(runner)).start();
	}
	
    public void resume()
    {
    	// runner is only created in start, so this path relies on start having run first.
    	if(resumed)
    	{
	        runner.onResume();
	        
	        // device attribute 0, value 1
	        if(PhoneSystem.getAttribute(0) == 1)
	        	PhoneSystem.setAttribute(0, 1);
    	}
    }	
}
