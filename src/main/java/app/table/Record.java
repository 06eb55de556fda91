/*
 * Declares a Span that is also a Model, with input and output types, a label, content and sync
 * fields.
 */
package app.table;

import events.Model;
import app.style.Point2;
import app.sync.SyncMessage;

public interface Record extends Span, Model
{
	Point2 getOutputType();
	Point2 getInputType();
	String getLabel();
	Object getContent() ;
	SyncMessage[] getFields();
}
