/*
 * Joins the list-item reader with the image reader, adding nothing.
 */
package accessor;

public interface ObjectPrimitiveReader extends PrimitiveReader, ObjectBooleanReader {}
