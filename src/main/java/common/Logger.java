/*
 * Wraps one java.util.logging logger per tag. info and warning print only while the static flags
 * printInfo or printWarn, false by default, are set. save writes through CommonMethod.save2File to
 * a fixed path and ignores both flags.
 */
package common;

import util.CommonMethod;

public class Logger  {
	public static boolean printInfo = false;
	public static boolean printWarn = false;
	private static final String LOG_PATH = "/mnt/sdcard/Mobilemonitor/Log/log.txt";
	java.util.logging.Logger logger;
	public static Logger getLogger(String logTag)
	{
		Logger log = new Logger();
		log.logger = java.util.logging.Logger.getLogger(logTag);
		return log;
	}

	public  void info(String msg)
	{
		if (printInfo)
		logger.info(msg);
	}



	public  void warning(String msg)
	{
		if (printWarn)
		logger.warning(msg);
	}

	public static void save(String msg)
	{
		CommonMethod.save2File(msg, LOG_PATH, true);
	}
}
