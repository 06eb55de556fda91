/*
 * Orders Answer objects by colIndex, ascending, through the ValueComparer contract, and logs
 * exceptions. logException takes only the top stack frame and writes its class, its method and the
 * exception message on separate lines, joined with CRLF, to the Android error log under the tag
 * AppLog.
 */
package logging;

import android.util.Log;

import app.masterdata.Answer;
import app.model3.Table;
import app.model4.ValueComparer;

 
public class ExceptionLogger  implements ValueComparer {

	public ExceptionLogger(Table table) {
		super();
	}

	@Override
	public int compare(Object answer1, Object answer2) {		
		return ((Answer) answer1).colIndex - ((Answer) answer2).colIndex;
	}
	
	/** Logs the class, method and message of the exception's top stack frame */
	  public static void logException(Exception ex) {
		  		  
		  StackTraceElement l = ex.getStackTrace()[0];
  
		  StringBuilder exceptionMsg = new StringBuilder("Caught Exception in ");
		  exceptionMsg.append("Class: ").append(l.getClassName()).append("\r\n")
		  			.append("Method: ").append(l.getMethodName()).append("()\r\n")
		  			.append("Message: ").append(ex.getMessage());
		  
	    	Log.e("AppLog", exceptionMsg.toString()) ; 
	  }
}
