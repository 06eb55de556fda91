/*
 * Turns an AppException chain into error fields that can be displayed, and also serves as a Model
 * with fixed defaults, so an error can be shown like any other screen. unwrapError walks the cause
 * chain recursively and fills code and detail from the innermost error. Every other Model read
 * returns a constant, null, the title, or a newly built ResultMapper or ThemeColors.
 */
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

public class ErrorInfo implements Model
{
	public String code, detail, message, note;
	public String title ="System Error";
	public Vector messages;
	
	@Override
	public final String getTitle(){return title;}
	/**
	 * Example: an AppException with code 5 that wraps one with code 7 and no cause adds "5:" plus
	 * the outer message to messages and sets code to "7". If the chain reaches something that is
	 * not an AppException, code becomes "0". The method returns the innermost Throwable it
	 * reached.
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
				return unwrapError(ex.cause);			
			}
		}
		else
		{
			code = "0";			
			e.getClass().toString();			
			detail = ""+e.getMessage();	
		}		
		return e;
	}
	
	public final void addMessage(String msg)
	{
		// Null messages are dropped. The Vector is created only on first use, so messages stays
		// null when nothing has been added.
		if(msg==null)return;
		if(messages==null)messages=new Vector();
		messages.addElement(msg);
	}
	
	public ErrorInfo( String code, String msg, String detail )
	{
	    this.code = code;
	    this.detail = detail;		    
	}
	
	public ErrorInfo(AppException e)
	{
		// Only unwrapError fills fields here, so title keeps "System Error" unless it is set
		// later.
		unwrapError(e);
	}

	@Override
	public Point2 getTitleFont() {
		return Point2.DEFAULT;
	}

	@Override
	public ValueProvider getValueProvider() {
		// Each call builds a new ResultMapper, so callers never share an instance; the other
		// ResultMapper and ThemeColors reads do the same.
		return new ResultMapper(null, false);
	}

	@Override
	public Point2 getOkButtonFont() {
		return Point2.DEFAULT;
	}

	@Override
	public StyleState getStyle() {
		return new ThemeColors(null, null, null, false);
	}

	@Override
	public double getRatio() {
		return 1.0D;
	}

	@Override
	public Point2 getBackButtonFont() {
		return Point2.DEFAULT;
	}

	@Override
	public Object getItem(int idx) {
		return null;
	}

	@Override
	public Point2 getOrigin() {
		return Point2.DEFAULT;
	}

	@Override
	public Level getSound() {
		return null;
	}

	@Override
	public Point2 getOffset() {
		return Point2.DEFAULT;
	}

	@Override
	public Point2 getScale() {
		return Point2.DEFAULT;
	}

	@Override
	public MetricsSource getMetrics() {

		return new ThemeColors(null, null, null, false);
	}

	@Override
	public boolean isVibrate() {
		return false;
	}

	@Override
	public Point2 getBounds() {
		return Point2.DEFAULT;
	}

	@Override
	public boolean isScrollbarVisible() {
		return false;
	}

	@Override
	public byte getHeaderSeparatorStyle() {
		return 0;
	}

	@Override
	public byte getHeaderSeparatorWeight() {
		return 0;
	}

	@Override
	public byte getAlignment() {
		return 0;
	}

	@Override
	public byte getFooterSeparatorStyle() {
		return 0;
	}

	@Override
	public byte getFooterSeparatorWeight() {
		return 0;
	}

	@Override
	public boolean isHeaderSeparatorVisible() {
		return false;
	}

	@Override
	public boolean isFooterSeparatorVisible() {
		return false;
	}

	@Override
	public boolean isAntialiased() {
		return false;
	}

	@Override
	public ValueProvider getImageProvider() {
		return new ResultMapper(null, false);
	}

	@Override
	public Descriptor getShadow() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public Descriptor getTypeface() {
		return  null;
	}

	@Override
	public boolean isDithered() {
		return false;
	}

	@Override
	public Object getScreenTypeIcon() {
		return null;
	}

	@Override
	public String getCaption() {
		// Caption, label and getTitle all return the title field, so changing title changes all
		// three.
		return title;
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public byte getTitleAlignment() {
		return 0;
	}

	@Override
	public ValueProvider getValues() {
		return new ResultMapper(null, false);
	}

	@Override
	public ValueProvider getPaintProvider() {
		return new ResultMapper(null, false);
	}

	@Override
	public StyleState getStyleSettings() {
		return new ThemeColors(null, null, null, false);
	}

	@Override
	public int getFooterSeparatorColor() {
		return 0;
	}

	@Override
	public Object getProperty(int id) {
		return null;
	}

	@Override
	public Object getOrientation(int id) {
		return null;
	}
}
