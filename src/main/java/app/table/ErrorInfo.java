package app.table;

import app.customization.ResultMapper;
import app.customization.ThemeColors;
import app.dispatch.Level;
import app.error.AppException;
import events.Model;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;

import java.util.Vector;

/**
 * Model implementation that carries only error text; every other accessor returns a fixed empty or
 * default value.
 */
public class ErrorInfo implements Model
{
	public String code, detail, message, note;
	public String title ="System Error";
	public Vector messages;
	
	@Override
	public final String getTitle(){return title;}
	/**
	 * Walks the cause chain of AppException, adding each wrapping level as "code:message" to
	 * messages, and records code and detail of the innermost error only.
	 */
	public final Throwable unwrapError( Throwable e )
	{
		if( e instanceof AppException )
		{
			final AppException ex = (AppException)e;
			if( ex.cause == null )
			{	
				code = ""+ex.code;
				detail = ""+e.getMessage();
				e.getClass().toString();
				return e;
			}
			else
			{
				addMessage(""+ex.code+":"+ex.getMessage());
				// Recursion ends at the first AppException without a cause or at any other
				// throwable.
				return unwrapError(ex.cause);			
			}
		}
		else
		{
			// Errors that are not AppException have no code of their own, so "0" is used.
			code = "0";			
			e.getClass().toString();			
			detail = ""+e.getMessage();	
		}		
		return e;
	}
	
	/**
	 * Null messages are ignored; the vector is created on first use.
	 */
	public final void addMessage(String msg)
	{
		if(msg==null)return;
		if(messages==null)messages=new Vector();
		messages.addElement(msg);
	}
	
	/**
	 * The msg argument is not stored.
	 */
	public ErrorInfo( String code, String msg, String detail )
	{
	    this.code = code;
	    this.detail = detail;		    
	}
	
	public ErrorInfo(AppException e)
	{
		unwrapError(e);
	}

	@Override
	public Point2 getKind() {
		return Point2.d;
	}

	@Override
	public ValueProvider getCursor() {
		return new ResultMapper(null, false);
	}

	@Override
	public Point2 getMode() {
		return Point2.d;
	}

	@Override
	public StyleState getReader() {
		return new ThemeColors(null, null, null, false);
	}

	@Override
	public double getScale() {
		return 1.0D;
	}

	@Override
	public Point2 getFlags() {
		return Point2.d;
	}

	@Override
	public Object getValue(int idx) {
		return null;
	}

	@Override
	public Point2 getScope() {
		return Point2.d;
	}

	@Override
	public Level getConfig() {
		return null;
	}

	@Override
	public Point2 getLevel() {
		return Point2.d;
	}

	@Override
	public Point2 getRole() {
		return Point2.d;
	}

	@Override
	public MetricsSource getWriter() {

		return new ThemeColors(null, null, null, false);
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public Point2 getState() {
		return Point2.d;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public byte getType() {
		return 0;
	}

	@Override
	public byte getFormat() {
		return 0;
	}

	@Override
	public byte getSubtype() {
		return 0;
	}

	@Override
	public byte getPriority() {
		return 0;
	}

	@Override
	public byte getVersion() {
		return 0;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public ValueProvider getDefaultCursor() {
		return new ResultMapper(null, false);
	}

	@Override
	public Descriptor getParent() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public Descriptor getChild() {
		return  null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public Object getData() {
		return null;
	}
}
